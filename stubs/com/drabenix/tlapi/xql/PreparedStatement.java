/*
 * Stand-in for the XQL client API, which can't be had here: a query kept to be run as often
 * as called.
 */
package com.drabenix.tlapi.xql;

import java.io.InputStream;

public class PreparedStatement extends Statement
{
	private final String m_xQuery;

	PreparedStatement(Connection connection, String xQuery)
	{
		super(connection);
		m_xQuery = xQuery;
	}

	public ResultSet execute() throws XQLException
	{
		return execute(m_xQuery);
	}

	public ResultSet execute(InputStream[] data) throws XQLException
	{
		return execute(m_xQuery, data);
	}
}
