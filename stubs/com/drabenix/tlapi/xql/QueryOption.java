/*
 * Stand-in for the XQL client API, which can't be had here: the options that a statement
 * takes with setQueryOption.
 */
package com.drabenix.tlapi.xql;

public enum QueryOption
{
	CHARACTER_ENCODING,
	BINARY_ENCODING,
	VALIDATION_VERSION,
	ERROR_REPORT_LEVEL,
	XMLSPACE,
	XQUERY_FLAGGER,
	DECIMAL_SCALE,
	INBOUND_TRANSFORMATION,
	OUTBOUND_TRANSFORMATION,
	LOGGING_LEVEL,
	VALIDATION_MODE,
	BASE_URI,
	NO_RESULT
}
