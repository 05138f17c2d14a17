/*
 * Calls the TigerLogicWS service, which keeps the logged-in connection in the HTTP session instead
 * of handing out an id. Each test gets a fresh client that keeps its HTTP session and logs in
 * first, so no two tests share a connection.
 */
package com.drabenix.tlapi.webservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.drabenix.tlapi.xql.QueryOption;

import java.lang.reflect.Field;
import java.util.Map;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.message.MessageElement;
import org.apache.axis.message.SOAPHeaderElement;
import org.junit.Before;
import org.junit.Test;

/**
 * The TigerLogicWS service, which keeps its connection in the caller's HTTP session.
 */
public class TigerLogicWSTest
{
	private Service m_client;

	@Before
	public void login() throws Exception
	{
		m_client = new Service();
		// Without this, each call would start a new HTTP session and lose the connection that
		// login bound.
		m_client.setMaintainSession(true);
		call("login", "user", "secret");
	}

	private Object call(String operation, Object... args) throws Exception
	{
		return Services.invoke(m_client, "TigerLogicWS", operation, args);
	}

	private void assertFault(String text, String operation, Object... args) throws Exception
	{
		Services.assertFault(text, m_client, "TigerLogicWS", operation, args);
	}

	@Test
	public void echo() throws Exception
	{
		assertEquals("hello", call("echo", "hello"));
	}

	@Test
	public void callsNeedALogin() throws Exception
	{
		call("logout");
		// After logout, calls fail until the next login. A new Connection starts with auto-commit
		// on.
		assertFault("Session did not contain a bound connection", "getAutoCommit");
		call("login", "user", "secret");
		assertEquals(Boolean.TRUE, call("getAutoCommit"));
	}

	@Test
	public void autoCommitAndIsolationAreKept() throws Exception
	{
		call("setAutoCommit", Boolean.FALSE);
		call("setTransactionIsolation", 4);
		assertEquals(Boolean.FALSE, call("getAutoCommit"));
		assertEquals(4, call("getTransactionIsolation"));
	}

	@Test
	public void commitAndRollbackNeedAutoCommitOff() throws Exception
	{
		assertFault("auto-commit is on", "commit");
		call("setAutoCommit", Boolean.FALSE);
		call("commit");
		call("rollback");
	}

	@Test
	public void executeWithOptionsVariablesAndData() throws Exception
	{
		// BASE_URI makes doc('books.xml') resolve in the test data folder, n is bound as xs:int 3,
		// and the two byte arrays become the two documents of $data, so the result is 3 * 2 = 6
		// followed by the first title.
		Object result = call("execute",
				"declare variable $data external; declare variable $n external; "
						+ "<r>{$n * count($data)}{string(doc('books.xml')//book[1]/title)}</r>",
				new String[] { "BASE_URI=" + Services.DB_URI }, new String[] { "xs:int n=3" },
				new byte[][] { "<a/>".getBytes("UTF-8"), "<b/>".getBytes("UTF-8") });
		assertEquals("<r>6TCP/IP Illustrated</r>", Services.text(result));
	}

	@Test
	public void executeIterateThenGetNext() throws Exception
	{
		// The result set stays in the session. Each getNext call takes up to count items from
		// where the last call stopped: 1 and 2, then 3 and 4, then only 5, then none.
		call("executeIterate", "1 to 5", null, null, null);
		Object[] first = (Object[]) call("getNext", 2);
		assertEquals("1", Services.text(first[0]));
		assertEquals("2", Services.text(first[1]));
		assertArrayEquals(new String[] { "3", "4" }, (Object[]) call("getNextString", 2));
		assertArrayEquals(new String[] { "5" }, (Object[]) call("getNextString", 2));
		assertEquals(0, ((Object[]) call("getNext", 1)).length);
	}

	@Test
	public void preparedStatementAndItsIterate() throws Exception
	{
		String query = "declare variable $x external; $x * 2";
		assertEquals("8", Services.text(call("executePreparedStatement", query, null, new String[] { "xs:int x=4" }, null)));
		call("executePreparedStatementIterate", query, null, new String[] { "xs:int x=5" }, null);
		assertArrayEquals(new String[] { "10" }, (Object[]) call("getNextString", 1));
	}

	@Test
	public void storedProcedureAndItsIterate() throws Exception
	{
		// The procedure total is read from total.xq in the folder set by the xql.procedures
		// property. The value n=1,2,3 binds three ints, whose sum is 6.
		assertEquals("<sum>6</sum>",
				Services.text(call("executeStoredProcedure", "total", null, new String[] { "xs:int n=1,2,3" }, null)));
		call("executeStoredProcedureIterate", "total", null, new String[] { "xs:int n=4" }, null);
		assertArrayEquals(new String[] { "<sum>4</sum>" }, (Object[]) call("getNextString", 1));
		assertFault("Unknown stored procedure: none", "executeStoredProcedure", "none", null, null, null);
	}

	@Test
	public void warningsAreReturnedAndPutInTheSoapHeader() throws Exception
	{
		// The Call is made directly so that its response envelope can be read for the warnings
		// header.
		Call execute = Services.call(m_client, "TigerLogicWS", "execute");
		execute.invoke(new Object[] {
				"declare namespace saxon = 'http://saxon.sf.net/'; declare option saxon:unknown 'y'; 1",
				null, null, null });
		SOAPHeaderElement header = execute.getResponseMessage().getSOAPEnvelope()
				.getHeaderByName("http://www.rainingdata.com/TigerLogic/namespaces/tig", "warnings");
		String[] warnings = (String[]) call("getWarnings");
		assertEquals(1, warnings.length);
		assertTrue(warnings[0], warnings[0].contains("saxon:unknown"));
		assertEquals(warnings[0], ((MessageElement) header.getChildElements().next()).getValue());
	}

	@Test
	public void optionsNeedAnEqualsSignAndAKnownName() throws Exception
	{
		// An option without '=' is refused, the name is matched only as the QueryOption constant
		// is spelt, and NO_RESULT=true empties the result so that zero bytes come back.
		assertFault("Options must be in the format", "execute", "1", new String[] { "NO_RESULT" }, null, null);
		assertFault("Invalid query option: \"no_result\"", "execute", "1", new String[] { "no_result=true" }, null, null);
		assertEquals(0, ((byte[]) call("execute", "1", new String[] { "NO_RESULT=true" }, null, null)).length);
	}

	@Test
	public void inboundTransformationOptionIsTheInboundOne() throws Exception
	{
		// The private static map of option names is read by reflection.
		Field field = TigerLogicWS.class.getDeclaredField("QUERY_OPTIONS");
		field.setAccessible(true);
		assertSame(QueryOption.INBOUND_TRANSFORMATION, ((Map) field.get(null)).get(TigerLogicWS.QO_INBOUND_XFORMATION));
	}

	@Test
	public void variablesTakeEscapedCommasTypedAndUntypedLists() throws Exception
	{
		// The backslash keeps its comma inside one value, so e is "a,b". A type makes t the ints 1
		// and 2, which sum to 3. Without a type, u still splits into two items, which gives
		// a,b|3|2.
		Object result = call("execute",
				"declare variable $e external; declare variable $t external; declare variable $u external; "
						+ "string-join(($e, string(sum($t)), string(count($u))), '|')",
				null, new String[] { "e=a\\,b", "xs:int t=1,2", "u=x,y" }, null);
		assertEquals("a,b|3|2", Services.text(result));
	}

	@Test
	public void getNextNeedsAResultSetAndACount() throws Exception
	{
		// No iterate call has run since login, so there is no result set, and a count of zero is
		// refused.
		assertFault("No result set.", "getNextString", 1);
		assertFault("'count' must be greater than zero", "getNext", 0);
	}

	@Test
	public void emptyArgumentsAreRefused() throws Exception
	{
		assertFault("'username' must not be NULL", "login", null, "secret");
		assertFault("'xQuery' must not be NULL or empty", "executeIterate", "", null, null, null);
	}
}
