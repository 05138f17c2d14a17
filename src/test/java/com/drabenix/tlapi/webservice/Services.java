package com.drabenix.tlapi.webservice;

import java.io.File;
import java.net.InetSocketAddress;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Serves the war's web.xml and server-config.wsdd from src/main/webapp on a free loopback
 * port, once for all the tests, and calls the services as a SOAP client does.
 */
final class Services
{
	/** The folder of the test data that a default database URI or BASE_URI points at. */
	static final String DB_URI = new File("src/test/resources/db").toURI().toString();

	private static String s_address;

	private Services()
	{
	}

	static synchronized String address() throws Exception
	{
		if (s_address == null)
		{
			System.setProperty("xql.procedures", "src/test/resources/procedures");
			Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
			WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
			webapp.setParentLoaderPriority(true);
			server.setHandler(webapp);
			server.start();
			s_address = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/services/";
		}
		return s_address;
	}

	/** A call of the service's operation; calls from the same Service share an HTTP session. */
	static Call call(Service client, String service, String operation) throws Exception
	{
		Call call = (Call) client.createCall();
		call.setTargetEndpointAddress(address() + service);
		call.setOperationName(operation);
		return call;
	}

	static Object invoke(Service client, String service, String operation, Object... args) throws Exception
	{
		return call(client, service, operation).invoke(args);
	}

	static Object invoke(String service, String operation, Object... args) throws Exception
	{
		return invoke(new Service(), service, operation, args);
	}

	/** A byte[] result as UTF-8 text. */
	static String text(Object bytes) throws Exception
	{
		return new String((byte[]) bytes, "UTF-8");
	}

	/** Asserts that the call faults with a message that holds the text. */
	static void assertFault(String text, Service client, String service, String operation, Object... args)
			throws Exception
	{
		try
		{
			invoke(client, service, operation, args);
			fail(operation + " did not fault");
		}
		catch (AxisFault fault)
		{
			assertTrue(fault.getFaultString(), fault.getFaultString().contains(text));
		}
	}
}
