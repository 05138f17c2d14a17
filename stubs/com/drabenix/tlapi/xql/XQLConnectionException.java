/*
 * Stand-in for the XQL client API, which can't be had here: a connection or session that
 * can't be had.
 */
package com.drabenix.tlapi.xql;

public class XQLConnectionException extends XQLException
{
	public XQLConnectionException(Throwable cause)
	{
		super(cause);
	}
}
