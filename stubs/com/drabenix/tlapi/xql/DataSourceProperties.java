/*
 * Stand-in for the XQL client API, which can't be had here: the address settings of a data
 * source. The in-process stand-in server keeps them but needs none.
 */
package com.drabenix.tlapi.xql;

import java.util.HashMap;

public class DataSourceProperties
{
	private final HashMap<String, Property> m_properties = new HashMap<>();

	DataSourceProperties()
	{
		for (String name : new String[] { "remoteHost", "remotePort", "port" })
		{
			m_properties.put(name, new Property());
		}
	}

	public Property getProperty(String name)
	{
		return m_properties.get(name);
	}

	public static class Property
	{
		private String m_value;

		public void setValue(String value)
		{
			m_value = value;
		}
	}
}
