/*
 * Drives the ExtendedDataHandlerWebService over SOAP through Services, sending XML data as
 * DataHandler attachments and reading each attachment result back as UTF-8 text. Queries that
 * declare $data get the attachments, in order, as that variable's documents. One test reuses a
 * session id from the TigerLogic service; this works because DataSource keeps open sessions in one
 * static map shared by every data source.
 */
package com.drabenix.tlapi.webservice;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;

import javax.activation.DataHandler;
import javax.mail.util.ByteArrayDataSource;

import org.apache.axis.client.Service;
import org.junit.Test;

/**
 * The ExtendedDataHandlerWebService service, whose data and results are attachments.
 */
public class ExtendedDataHandlerWebServiceTest
{
	/**
	 * Sums the n elements over all data documents: with numbers() that is 4 + 5 = 9.
	 */
	private static final String SUM = "declare variable $data external; sum($data/n)";

	private static Object call(String operation, Object... args) throws Exception
	{
		return Services.invoke("ExtendedDataHandlerWebService", operation, args);
	}

	private static DataHandler attachment(String text) throws Exception
	{
		return new DataHandler(new ByteArrayDataSource(text.getBytes("UTF-8"), "application/octet-stream"));
	}

	private static String text(Object dataHandler) throws Exception
	{
		try (InputStream in = ((DataHandler) dataHandler).getInputStream())
		{
			return Services.text(in.readAllBytes());
		}
	}

	private static DataHandler[] numbers() throws Exception
	{
		return new DataHandler[] { attachment("<n>4</n>"), attachment("<n>5</n>") };
	}

	@Test
	public void execute() throws Exception
	{
		assertEquals("<a>3</a>", text(call("execute", "<a>{1 + 2}</a>")));
		assertEquals("", text(call("execute", "()")));
	}

	@Test
	public void executeWithData() throws Exception
	{
		assertEquals("9", text(call("execute", SUM, numbers())));
	}

	@Test
	public void executeOnATigerLogicSession() throws Exception
	{
		String session = (String) Services.invoke("TigerLogic", "login", "user", "secret", Services.DB_URI);
		assertEquals("TCP/IP Illustrated",
				text(call("execute", session, "declare variable $data external; string((doc('books.xml')//title)[1])", numbers())));
		// An id that no open session has makes DataSource.getConnection fail with exactly this
		// message.
		Services.assertFault("Unknown session: none", new Service(), "ExtendedDataHandlerWebService", "execute", "none", SUM, numbers());
	}

	@Test
	public void echoOfAStringAndOfADataHandler() throws Exception
	{
		// A string must reach echo(String) and not a DataHandler overload;
		// DataHandlerLastRPCProvider moves those overloads last, so Axis tries the string one
		// first.
		assertEquals("hello", call("echo", "hello"));
		assertEquals("<x/>", text(call("echo", attachment("<x/>"))));
	}

	@Test
	public void dataMustHoldNoNull() throws Exception
	{
		Services.assertFault("'multipleData' must not be NULL", new Service(), "ExtendedDataHandlerWebService", "execute",
				SUM, new DataHandler[] { attachment("<n>1</n>"), null });
	}
}
