/*
 * Stand-in for the XQL client API, which can't be had here: opens the sessions of the
 * in-process stand-in server and finds an open one by its id. Sign-in is a stand-in too: any
 * user name and password is accepted.
 */
package com.drabenix.tlapi.xql;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataSource
{
	/** The open sessions by id, shared by every data source. */
	private static final Map<String, Connection> SESSIONS = new ConcurrentHashMap<>();

	DataSource()
	{
	}

	public Connection getConnection()
	{
		return getConnection(null, null, null);
	}

	public Connection getConnection(String userName, String password, String defaultDatabaseURI)
	{
		Connection connection = new Connection(defaultDatabaseURI);
		SESSIONS.put(connection.getSessionID(), connection);
		return connection;
	}

	/**
	 * Returns the open session with this id, or for a null id a new connection that no id finds,
	 * since nothing closes it.
	 */
	public Connection getConnection(String sessionID) throws XQLConnectionException
	{
		if (sessionID == null)
		{
			return new Connection(null);
		}
		Connection connection = SESSIONS.get(sessionID);
		if (connection == null)
		{
			throw new XQLConnectionException(new IllegalArgumentException("Unknown session: " + sessionID));
		}
		return connection;
	}

	static void endSession(String sessionID)
	{
		SESSIONS.remove(sessionID);
	}
}
