/*
 * Stand-in for the XQL client API, which can't be had here: a stored procedure, the query in
 * the file NAME.xq in the folder named by the system property xql.procedures.
 */
package com.drabenix.tlapi.xql;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class CallableStatement extends PreparedStatement
{
	CallableStatement(Connection connection, String name) throws XQLException
	{
		super(connection, readProcedure(name));
	}

	private static String readProcedure(String name) throws XQLException
	{
		String folder = System.getProperty("xql.procedures");
		try
		{
			if (folder != null)
			{
				return Files.readString(Paths.get(folder, name + ".xq"));
			}
		}
		catch (IOException e)
		{
			// an unknown name, reported below
		}
		throw new XQLException("Unknown stored procedure: " + name);
	}
}
