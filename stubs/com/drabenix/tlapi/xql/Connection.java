/*
 * Stand-in for the XQL client API, which can't be had here: a session of the in-process
 * stand-in server. Its queries run in this process with Saxon.
 */
package com.drabenix.tlapi.xql;

import java.util.UUID;

public class Connection
{
	private final String m_sessionID = UUID.randomUUID().toString();
	/** The static base URI of this session's queries, or null. */
	final String m_defaultDatabaseURI;
	boolean m_closed = false;
	private boolean m_autoCommit = true;
	private int m_transactionIsolation = 0;

	Connection(String defaultDatabaseURI)
	{
		m_defaultDatabaseURI = defaultDatabaseURI;
	}

	public String getSessionID()
	{
		return m_sessionID;
	}

	/** Ends the session: its id no longer resolves. */
	public void logoff() throws XQLException
	{
		DataSource.endSession(m_sessionID);
	}

	/** Releases the connection: its statements no longer run. */
	public void close() throws XQLException
	{
		logoff();
		m_closed = true;
	}

	public void setAutoCommit(boolean autoCommit)
	{
		m_autoCommit = autoCommit;
	}

	public boolean getAutoCommit()
	{
		return m_autoCommit;
	}

	public void setTransactionIsolation(int transactionIsolation)
	{
		m_transactionIsolation = transactionIsolation;
	}

	public int getTransactionIsolation()
	{
		return m_transactionIsolation;
	}

	/** Ends the transaction in progress; there is none in auto-commit mode. */
	public void commit() throws XQLException
	{
		checkTransaction();
	}

	/** Ends the transaction in progress; there is none in auto-commit mode. */
	public void rollback() throws XQLException
	{
		checkTransaction();
	}

	public Statement createStatement()
	{
		return new Statement(this);
	}

	public PreparedStatement createPreparedStatement(String xQuery)
	{
		return new PreparedStatement(this, xQuery);
	}

	public CallableStatement createCallableStatement(String name) throws XQLException
	{
		return new CallableStatement(this, name);
	}

	private void checkTransaction() throws XQLException
	{
		if (m_autoCommit)
		{
			throw new XQLException("No transaction is in progress: auto-commit is on.");
		}
	}
}
