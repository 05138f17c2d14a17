/*
 * Wraps one connection, opened in the constructor, and keeps at most one open statement and one
 * result set on it. Asking again for a prepared or callable statement with the same name and kind
 * reuses the open statement. Asking for a different name or kind closes the old result set and
 * statement first. Removing the object from an HTTP session, or finalizing it, closes everything
 * and logs off, leaving the connection null.
 */
package com.drabenix.tlapi.webservice;

import com.drabenix.tlapi.xql.CallableStatement;
import com.drabenix.tlapi.xql.Connection;
import com.drabenix.tlapi.xql.DataSourceFactory;
import com.drabenix.tlapi.xql.PreparedStatement;
import com.drabenix.tlapi.xql.ResultSet;
import com.drabenix.tlapi.xql.Statement;
import com.drabenix.tlapi.xql.XQLException;

import java.util.Properties;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

public class BoundConnection implements HttpSessionBindingListener
{
	private Connection m_connection = null;
	private Statement m_statement = null;
	private String m_savedStatementName = null;
	private ResultSet m_resultSet = null;

	/**
	 * No extra properties are passed, so any credentials must come from the connection string
	 * itself.
	 */
	BoundConnection(String connectionString) throws XQLException
	{
		m_connection = DataSourceFactory.getDataSource(connectionString, null).getConnection();
	}

	/**
	 * The user name and password go in as properties on the connection string that TigerLogicWS
	 * supplies.
	 */
	BoundConnection(String userName, String password) throws XQLException
	{
		Properties properties = new Properties();
		properties.put(DataSourceFactory.USER_NAME, userName);
		properties.put(DataSourceFactory.USER_PASSWORD, password);
		m_connection = DataSourceFactory.getDataSource(TigerLogicWS.getConnectionString(), properties).getConnection();
	}

	public Connection getConnection()
	{
		return m_connection;
	}

	public Statement createStatement() throws XQLException
	{
		clear();
		m_statement = m_connection.createStatement();
		return m_statement;
	}

	public PreparedStatement createPreparedStatement(String statementName) throws XQLException
	{
		// Reuse needs both the same name and the same kind. For example,
		// createPreparedStatement("q") twice only closes the first result set, while a following
		// createStoredProcedure("q") rebuilds the statement. statementName must not be null,
		// because equals is called on it.
		if (!statementName.equals(m_savedStatementName) || (!(m_statement instanceof PreparedStatement)))
		{
			clear();
			m_savedStatementName = statementName;
			m_statement = m_connection.createPreparedStatement(m_savedStatementName);
		}
		else
		{
			clearResultSet();
		}
		return (PreparedStatement) m_statement;
	}

	public CallableStatement createStoredProcedure(String statementName) throws XQLException
	{
		if (!statementName.equals(m_savedStatementName) || (!(m_statement instanceof CallableStatement)))
		{
			clear();
			m_savedStatementName = statementName;
			m_statement = m_connection.createCallableStatement(m_savedStatementName);
		}
		else
		{
			clearResultSet();
		}
		return (CallableStatement) m_statement;
	}

	public void setResultSet(ResultSet rs) throws XQLException
	{
		if (m_resultSet != null)
		{
			// Close the previous result set before replacing it.
			m_resultSet.close();
		}
		m_resultSet = rs;
	}

	public ResultSet getResultSet()
	{
		return m_resultSet;
	}

	/**
	 * The result set is closed before the statement it came from.
	 */
	void clear() throws XQLException
	{
		m_savedStatementName = null;
		clearResultSet();
		clearStatement();
	}

	/* HttpSessionBindingListener methods */

	public void valueBound(HttpSessionBindingEvent event)
	{
		// Binding only logs; the connection is already open.
		System.out.println("BoundConnection::valueBound(): event == " + event.toString());
	}

	public void valueUnbound(HttpSessionBindingEvent event)
	{
		System.out.println("BoundConnection::valueUnbound(): event == " + event.toString());
		logoff();
	}

	/* Object methods */

	protected void finalize() throws Throwable
	{
		// This is a fallback for objects that are never unbound; logoff returns at once if
		// unbinding already ran.
		super.finalize();
		logoff();
	}

	/* Private methods */

	private void clearResultSet() throws XQLException
	{
		if (m_resultSet != null)
		{
			m_resultSet.close();
			m_resultSet = null;
		}
	}

	private void clearStatement() throws XQLException
	{
		if (m_statement != null)
		{
			m_statement.close();
			m_statement = null;
		}

		// Forget the saved name so the next create call builds a new statement.
		m_savedStatementName = null;
	}

	private void logoff()
	{
		// Unbinding and then finalizing both log off; the second finds no connection.
		if (m_connection == null)
		{
			return;
		}
		try
		{
			try
			{
				clear();
				m_connection.logoff();
			}
			finally
			{
				// Release the connection even when clearing or logging off fails.
				m_connection.close();
			}
		}
		catch (XQLException e)
		{
			e.printStackTrace(System.err);
		}
		finally
		{
			// The field is cleared even after an exception, so later logoff calls return early.
			m_connection = null;
		}
	}
}
