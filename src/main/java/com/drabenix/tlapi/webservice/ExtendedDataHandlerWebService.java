package com.drabenix.tlapi.webservice;

import com.drabenix.tlapi.xql.DataSourceFactory;
import com.drabenix.tlapi.xql.ResultSet;
import com.drabenix.tlapi.xql.Statement;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.activation.DataHandler;

public final class ExtendedDataHandlerWebService
{
	//
	// Private static data
	//

	/** The content type for all DataHandler parameters and results */
	private static final String DATAHANDLER_CONTENT_TYPE = "application/octet-stream";

	/**
	 * Execute the specified XQuery query
	 * 
	 * @param xQuery	The query to execute.
	 * 
	 * @return DataHandler the result of the query
	 * 
	 * @throws Exception
	 */
	public static final DataHandler execute(String xQuery)
			throws Exception
	{
		// Validate arguments
		if (xQuery == null || xQuery.length() == 0)
		{
			throw new IllegalArgumentException("Error: The parameter 'xQuery' must not be NULL or empty.");
		}

		return processExecute(null, xQuery, null);
	}

	/**
	 * Execute the given XQuery query
	 * 
	 * @param xQuery							The query to run.
	 * 
	 * @param multipleData				An array of DataHandlers to be used as external variables by the query.
	 * 
	 * @return DataHandler				The result of the query.
	 * 
	 * @throws Exception
	 */
	public static final DataHandler execute(
			String xQuery, DataHandler[] multipleData)
			throws Exception
	{
		// Validate arguments
		if (xQuery == null || xQuery.length() == 0)
		{
			throw new IllegalArgumentException("Error: The parameter 'xQuery' must not be NULL or empty.");
		}
		else if (validateDataHandlerArray(multipleData))
		{
			throw new IllegalArgumentException(
					"Error: The parameter 'multipleData' must not be NULL or contain any empty.");
		}

		return processExecute(null, xQuery, multipleData);
	}

	/**
	 * Execute the specified XQuery query.
	 * 
	 * @param sessionID			The ID of an active connection.
	 * 
	 * @param xQuery				The query to run.
	 * 
	 * @param multipleData	An array of DataHandlers to be used as external variables by the query.
	 * 
	 * @return DataHandler	The result of the query.
	 * 
	 * @throws Exception
	 */
	public static final DataHandler execute(String sessionID, String xQuery, DataHandler multipleData[])
			throws Exception
	{
		// Validate arguments
		if (sessionID == null || sessionID.length() == 0)
		{
			throw new IllegalArgumentException("Error: The parameter 'sessionID' must not be NULL or empty.");
		}
		else if (xQuery == null || xQuery.length() == 0)
		{
			throw new IllegalArgumentException("Error: The parameter 'xQuery' must not be NULL or empty.");
		}
		else if (validateDataHandlerArray(multipleData))
		{
			throw new IllegalArgumentException(
					"Error: The parameter 'multipleData' must not be NULL or contain any empty.");
		}

		return processExecute(sessionID, xQuery, multipleData);
	}

	/**
	 * Returns the given string unchanged.
	 * 
	 * @param data						The string to be echoed.
	 * 
	 * @return String 				The received string.
	 * 
	 * @throws Exception
	 */
	public static final String echo(String data) throws Exception
	{
		// Validate arguments
		if (data == null || data.length() == 0)
		{
			throw new IllegalArgumentException("Error: The parameter 'data' must not be NULL or empty.");
		}
		
		return data;
	}

	public static final DataHandler echo(DataHandler data) throws Exception
	{
		// Validate arguments
		if (data == null)
		{
			throw new IllegalArgumentException("Error: The parameter 'data' must not be NULL.");
		}
		
		return data;
	}
	
	/**
	 * Validate that data is in the DataHandler array.
	 * 
	 * @param dataArray	The DataHandler array to validate.
	 * 
	 * @return boolean	Returns true if the dataArray fails validation; thus indicating an error.
	 */
	private static final boolean validateDataHandlerArray(DataHandler[] dataArray)
	{
		boolean isError = true;

		// Validate the data array...
		if (dataArray != null)
		{
			int len = dataArray.length;
			if (len > 0)
			{
				isError = false;
				for (int i = 0; i < len; i++)
				{
					if (dataArray[i] == null)
					{
						isError = true;
						break;
					}
				}
			}
		}

		return isError;
	}

	/**
	 * Runs the query on the connection for the given session ID and returns the
	 * first result as a DataHandler.
	 * 
	 * @param sessionID				The ID of an active connection.
	 * 
	 * @param xQuery					The query to be executed.
	 * 
	 * @param multipleData	The array of data for query parameters.
	 * 
	 * @return DataHandler	The DataHandler to be returned to the client.
	 * 
	 * @throws Exception
	 */
	private static final DataHandler processExecute(
			String sessionID, String xQuery, DataHandler[] multipleData)
		throws Exception
	{
		Statement stmt = 
				DataSourceFactory.getDataSource().getConnection(sessionID).createStatement();

		// Run the query with/without multiple data components.
		ResultSet rs = null;
		if ((multipleData != null) && (multipleData.length > 0))
		{
			rs = stmt.execute(xQuery, convertToInputStreams(multipleData));
		}
		else
		{
			rs = stmt.execute(xQuery);
		}

		// Wrap the first result's binary stream in a DataHandler.
		DataHandler result = null;
		if (rs.next())
		{
			InputStream dataHandlerStream = rs.getBinaryStream();
			result = new DataHandler(new InputStreamDataSource(dataHandlerStream,
					DATAHANDLER_CONTENT_TYPE));
		}
		else
		{
			result = new DataHandler(new InputStreamDataSource(new ByteArrayInputStream(new byte[0]),
					DATAHANDLER_CONTENT_TYPE));
		}

		return result;
	}

	/**
	 * Converts DataHandlers to Streams
	 * 
	 * @param multipleData
	 * @return an array of Stream objects
	 * @throws IOException
	 */
	private static final InputStream[] convertToInputStreams(DataHandler[] multipleData)
			throws IOException
	{
		int len = multipleData.length;
		InputStream[] dataStreams = new InputStream[len];
		for (int i = 0; i < len; i++)
		{
			dataStreams[i] = multipleData[i].getInputStream();
		}
		return dataStreams;
	}
}
