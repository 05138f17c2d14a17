/*
 * Calls the TigerLogic service statelessly. Each call goes through a new Axis Service, so only the
 * session id that login returns ties one call to the next, and it is passed as the first argument.
 * Results of execute come back as byte arrays read as UTF-8.
 */
package com.drabenix.tlapi.webservice;

import static org.junit.Assert.assertEquals;

import org.apache.axis.client.Service;
import org.junit.Test;

/**
 * The TigerLogic service, which hands the caller a session id to send back on every call.
 */
public class TigerLogicTest
{
	private static final String DATA = "<order><item price='2'/><item price='5'/></order>";
	/**
	 * Sums the price attributes of DATA: 2 + 5 = 7.
	 */
	private static final String SUM = "declare variable $data external; sum($data//item/@price)";

	private static Object call(String operation, Object... args) throws Exception
	{
		return Services.invoke("TigerLogic", operation, args);
	}

	private static String login() throws Exception
	{
		return (String) call("login", "user", "secret");
	}

	@Test
	public void echo() throws Exception
	{
		assertEquals("hello", call("echo", "hello"));
	}

	@Test
	public void loginByDataSourceUri() throws Exception
	{
		String session = (String) call("login", "xql:rdtaxql://localhost:3408");
		assertEquals("3", Services.text(call("execute", session, "1 + 2")));
	}

	@Test
	public void loginByUserAndPasswordWithAndWithoutDefaultDatabase() throws Exception
	{
		assertEquals("3", Services.text(call("execute", login(), "1 + 2")));
		// The third argument sets the session's default database URI, which Statement uses as the
		// base URI when no BASE_URI option is given, so doc('books.xml') is read from the test
		// data folder.
		String session = (String) call("login", "user", "secret", Services.DB_URI);
		assertEquals("Data on the Web", Services.text(call("execute", session, "string(doc('books.xml')//book[@year = 2000]/title)")));
	}

	@Test
	public void logoutRefusesTheSessionAfterwards() throws Exception
	{
		String session = login();
		call("logout", session);
		// Logout removes the id from the open sessions, so any later call with it faults.
		Services.assertFault("Nonexistent session: " + session, new Service(), "TigerLogic", "getAutoCommit", session);
	}

	@Test
	public void autoCommitIsKept() throws Exception
	{
		String session = login();
		assertEquals(Boolean.TRUE, call("getAutoCommit", session));
		call("setAutoCommit", session, Boolean.FALSE);
		assertEquals(Boolean.FALSE, call("getAutoCommit", session));
	}

	@Test
	public void transactionIsolationIsKept() throws Exception
	{
		String session = login();
		call("setTransactionIsolation", session, 8);
		assertEquals(8, call("getTransactionIsolation", session));
	}

	@Test
	public void commitAndRollbackNeedAutoCommitOff() throws Exception
	{
		String session = login();
		Services.assertFault("auto-commit is on", new Service(), "TigerLogic", "commit", session);
		call("setAutoCommit", session, Boolean.FALSE);
		call("commit", session);
		call("rollback", session);
	}

	@Test
	public void executeOnSessionWithAndWithoutData() throws Exception
	{
		String session = login();
		assertEquals("<a>2</a>", Services.text(call("execute", session, "<a>{1 + 1}</a>")));
		// A byte[] third argument is parsed as the one document bound to $data.
		assertEquals("7", Services.text(call("execute", session, SUM, DATA.getBytes("UTF-8"))));
	}

	@Test
	public void detachedExecuteWithAndWithoutData() throws Exception
	{
		assertEquals("abc", Services.text(call("execute", "concat('a', 'b', 'c')")));
		// Without a session id, the two-argument calls are told apart by the type of the second
		// argument: a query string in one case, a data byte array in the other.
		assertEquals("7", Services.text(call("execute", SUM, DATA.getBytes("UTF-8"))));
	}

	@Test
	public void emptyArgumentsAreRefused() throws Exception
	{
		// An empty session id and an empty data array are each refused with a fault naming the
		// argument.
		Services.assertFault("'sessionId' must not be NULL or empty", new Service(), "TigerLogic", "execute", "", "1");
		Services.assertFault("'data' must not be NULL or empty", new Service(), "TigerLogic", "execute", "1", new byte[0]);
	}
}
