/*
 * Stand-in for the XQL client API, which can't be had here: the failure of a call to the
 * XQL server.
 */
package com.drabenix.tlapi.xql;

public class XQLException extends Exception
{
	public XQLException(String message)
	{
		super(message);
	}

	public XQLException(Throwable cause)
	{
		super(cause);
	}
}
