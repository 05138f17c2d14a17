/*
 * Stand-in for the XQL client API, which can't be had here: hands out the data source of the
 * one XQL server there is, the in-process stand-in that runs the queries with Saxon, whatever
 * the address or properties asked for.
 */
package com.drabenix.tlapi.xql;

import java.util.Properties;

public final class DataSourceFactory
{
	/** The keys of the user's credentials in the Properties given to getDataSource. */
	public static final String USER_NAME = "user", USER_PASSWORD = "password";

	private static final DataSource DATA_SOURCE = new DataSource();

	private DataSourceFactory()
	{
	}

	public static DataSourceProperties getDataSourceProperties()
	{
		return new DataSourceProperties();
	}

	public static DataSource getDataSource()
	{
		return DATA_SOURCE;
	}

	public static DataSource getDataSource(String uri, Properties properties)
	{
		return DATA_SOURCE;
	}

	public static DataSource getDataSource(DataSourceProperties properties)
	{
		return DATA_SOURCE;
	}
}
