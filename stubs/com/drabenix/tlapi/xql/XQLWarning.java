/*
 * Stand-in for the XQL client API, which can't be had here: one warning of a query, chained
 * to the next.
 */
package com.drabenix.tlapi.xql;

public class XQLWarning extends XQLException
{
	private final XQLWarning m_nextWarning;

	XQLWarning(String message, XQLWarning nextWarning)
	{
		super(message);
		m_nextWarning = nextWarning;
	}

	public XQLWarning getNextWarning()
	{
		return m_nextWarning;
	}
}
