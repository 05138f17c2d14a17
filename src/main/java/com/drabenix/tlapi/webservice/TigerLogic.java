package com.drabenix.tlapi.webservice;

import com.drabenix.tlapi.xql.Connection;
import com.drabenix.tlapi.xql.DataSourceFactory;
import com.drabenix.tlapi.xql.DataSourceProperties;
import com.drabenix.tlapi.xql.ResultSet;
import com.drabenix.tlapi.xql.Statement;
import com.drabenix.tlapi.xql.XQLConnectionException;
import com.drabenix.tlapi.xql.XQLException;
import com.drabenix.util.io.StreamHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;

import org.apache.axis.components.logger.LogFactory;
import org.apache.commons.logging.Log;

/**
  This class
  <ul>
  <li>implements a Java orientated API around the TigerLogic XQL connection API whilst
  <li>simultaneously handling session management, associating each session id
  with its own connection
  <li>times out sessions which have been idle for longer than the configured
  session timeout
  </ul>
*/
public final class TigerLogic
{
  //--------------------------------------------------------------------------------
  // private constants
  //--------------------------------------------------------------------------------
  private static final String DEFAULT_REMOTE_HOST = "localhost";
  private static final String DEFAULT_REMOTE_PORT = "3408";
  private static final String DEFAULT_LISTEN_PORT = "3420";
  private static final String DEFAULT_TIMEOUT = "20";

  private static final String WEBSERVICE_PROPERTIES_FILE =
    "webservice_properties.txt";
  private static final String SERVER_NAME = "webservice.server.name";
  private static final String SERVER_LISTEN_PORT =
    "webservice.server.listen.port";
  private static final String CLIENT_LISTEN_PORT =
    "webservice.client.listen.port";
  private static final String SESSION_TIMEOUT = "webservice.session.timeout";

  private static final long SWEEP_INTERVAL = 1000 * 60; //ms * sec

  //--------------------------------------------------------------------------------
  // private static properties
  //--------------------------------------------------------------------------------
  // maps session ids to TimestampedConnections; every access synchronizes on
  // the map itself
  private static HashMap sessionsToConnections = new HashMap();
  private static Log log;

  //------------------------------------------------------------------------
  // Static initializers
  //------------------------------------------------------------------------
  // start idle connection sweeping daemon
  static
  {
    Thread t = new Thread("SessionTimeout")
      {
        public void run()
        {
          boolean interrupted = false;

          while (!interrupted && (!isInterrupted()))
          {
            try
            {
              sleep(SWEEP_INTERVAL);

              if (log.isDebugEnabled())
              {
                trace("run", "Sweeping sessions.");
              }

              //hold the map's lock while sweeping.  Connections currently in
              //use are removed from the map, so they are never swept.
              synchronized(sessionsToConnections)
              {
                //use current time in ms
                long now = System.currentTimeMillis();
                //copy the session ids to a local array
                Set set = sessionsToConnections.keySet();
                String[] connectionTokens =
                  (String[]) set.toArray(new String[set.size()]);

                for (int i = 0; i < connectionTokens.length; i++)
                {
                  String token = connectionTokens[i];
                  TimestampedConnection tsc =
                    (TimestampedConnection) sessionsToConnections.get(token);

                  if ((tsc.m_timestamp + m_sessionTimeout) < now)
                  {
                    if (log.isDebugEnabled())
                    {
                      trace(
                        "run",
                        "Timing out session " + token + " as " +
                          tsc.m_timestamp + " + " + m_sessionTimeout + " > " +
                          now + ".");
                    }

                    sessionsToConnections.remove(token);

                    try
                    {
                      try
                      {
                        tsc.m_connection.logoff();
                      }
                      finally
                      {
                        //close even when logging off fails
                        tsc.m_connection.close();
                      }
                    }
                    catch (XQLException e)
                    {
                      log.debug(
                        "[" + DateFormat.getInstance().format(new Date()) + "]" +
                          "Exception logging off or closing abandoned session.",
                        e);
                    }
                  } //if
                } //for
              } //synchronized

              if (log.isDebugEnabled())
              {
                trace("run", "Finished sweeping sessions.");
              }
            }
            catch (InterruptedException ex)
            {
              interrupted = true;
            }
            catch (Throwable e)
            {
              log.debug(
                "[" + DateFormat.getInstance().format(new Date()) + "]" +
                  "Exception in session monitor.",
                e);
            }
          } //while ((...
        } //run
      }; //created thread t

    t.setDaemon(true);
    t.start();

    //------------------------------------------------------------------------
    //set up logging
    //------------------------------------------------------------------------
    try
    {
      log = LogFactory.getLog(TigerLogic.class.getName());
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    } //catch

  } //static initializer

  private static long m_sessionTimeout = -1l; //not yet set

  private static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

  private static final String SESSIONID_ERROR =
    "Error: The parameter 'sessionId' must not be NULL or empty.";
  private static final String DATA_ERROR =
    "Error: The parameter 'data' must not be NULL or empty.";
  private static final String XQUERY_ERROR =
    "Error: The parameter 'xQuery' must not be NULL or empty.";
  private static final DataSourceProperties DATASOURCE_PROPERTIES =
    DataSourceFactory.getDataSourceProperties();
  private static final String CLASS_NAME = TigerLogic.class.getName();

  //------------------------------------------------------------------------
  // Constructors
  //------------------------------------------------------------------------
  /**
    Constructs a TigerLogic object, and as such sets up any parameters and
    sources (eg DataBases) needed to supply such functionality.
  */
  public TigerLogic()
  {
     
    //Reading the property file.
    InputStream is = null;
    String timeoutValue = null;

    //read the property file containing the locations of the Server, DataBase,
    // etc...
    try
    {
      is = TigerLogic.class.getResourceAsStream(WEBSERVICE_PROPERTIES_FILE);

      Properties p = new Properties();
      p.load(is);

      //Set the values from the properties file.
      DATASOURCE_PROPERTIES.getProperty("remoteHost").setValue(
        p.getProperty(SERVER_NAME));

      DATASOURCE_PROPERTIES.getProperty("remotePort").setValue(
        p.getProperty(SERVER_LISTEN_PORT));

      DATASOURCE_PROPERTIES.getProperty("port").setValue(
        p.getProperty(CLIENT_LISTEN_PORT));

      timeoutValue = p.getProperty(SESSION_TIMEOUT);
    }
    catch (Exception e)
    {
      System.out.println(
        "Error: Unable to locate the property file: " +
          WEBSERVICE_PROPERTIES_FILE);
      System.out.println(
        "Using defaults: REMOTE_HOST = localhost, REMOTE_PORT = 3408, " +
          "LISTEN_PORT = 3420, SESSION_TIMEOUT = 20");
      DATASOURCE_PROPERTIES.getProperty("remoteHost").setValue(DEFAULT_REMOTE_HOST);
      DATASOURCE_PROPERTIES.getProperty("remotePort").setValue(DEFAULT_REMOTE_PORT);
      DATASOURCE_PROPERTIES.getProperty("port").setValue(DEFAULT_LISTEN_PORT);
    }
    finally
    {
      if (is != null)
      {
        try
        {
          is.close();
          is = null;
        }
        catch (Exception e2)
        {
          //ah well.
        }
      }
    }

    if (m_sessionTimeout == -1)
    {
      if (timeoutValue == null)
      {
        timeoutValue = DEFAULT_TIMEOUT;
      }

      //work in a local, so that the shared timeout is only ever set to its
      //final value in ms
      long timeout;

      try
      {
        timeout = Integer.parseInt(timeoutValue);

        if (timeout <= 0)
        {
          throw(new NumberFormatException());
        }
      }
      catch (NumberFormatException e)
      {
        timeout = Integer.parseInt(DEFAULT_TIMEOUT);
      }

      //timeout is specified in minutes, but our time is in ms
      m_sessionTimeout = timeout * 1000 * 60;

      if (log.isDebugEnabled())
      {
        trace(
          "[" + DateFormat.getInstance().format(new Date()) + "]" + "<init>",
          "m_sessionTimeout == " + m_sessionTimeout);
      }
    } //if
  } //Constructor

  //--------------------------------------------------------------------------------
  // public methods
  //--------------------------------------------------------------------------------
  /**
    If certain methods are invoked before the connection is established with a
    specific database, a data source URI MUST be supplied to the login method so
    that it may then make a connection to this or another database and associate
    this with the sessionId, to be used subsequently in order to effect
    interaction with the supplied data source.
    <p>
    WARNING: Do not use this method (nor any of the other Java orientated
    methods within this API), in order to solve problems where connectivity to
    specific data sources are required for document dereferencing, etc....
    Rather, use the JDBC-like methods where a particular sessionId is offered and
    the host/catalog is encompassed within that session.
    
    @param dataSourceURI the URI of the underlying database
  */
  public String login(String dataSourceURI)
    throws Exception
  {
    if (log.isDebugEnabled())
    {
      trace(
        "[" + DateFormat.getInstance().format(new Date()) + "] " + "login(String)",
        "url == " + dataSourceURI);
    }

    //check that we've supplied parameters
    if ((dataSourceURI == null) || (dataSourceURI.length() == 0))
    {
      throw (new IllegalArgumentException(
          "Error: The parameter 'url' should not be NULL or empty."));
    }

    Connection conn =
      DataSourceFactory.getDataSource(dataSourceURI, null).getConnection();

    //set up a kind of cookie that is this session...
    String session = conn.getSessionID();

    //... and package this sessionId up with the Connection as we'll need to
    // access it every time subsequently.
    synchronized (sessionsToConnections)
    {
      sessionsToConnections.put(session, new TimestampedConnection(conn));
    }
    //and return its value...
    return session;
  } //login(String)

  /**
    Signs on a particular user to a database.
    <p>
    WARNING: This method need not be used (nor any of the other Java orientated
    methods within this API), in order to solve problems where connectivity to
    specific data sources are required for document dereferencing, etc....
    Rather, use the JDBC-like methods where a particular sessionId is offered and
    the host/catalog is encompassed within that session.
    
    @param userName the user name
    @param password the user's password
    
    @return a unique identifier for the session
    
    @exception Exception if anything goes wrong whilst establishing connectivity
  */
  public String login(String userName, String password)
    throws Exception
  {
    return (login(userName, password, null));
  } //login(String,String)

  /**
    Signs on a particular user to a database, using a default one for ensuing
    requests.
    <p>
    WARNING: This method need not be used (nor any of the other Java orientated
    methods within this API), in order to solve problems where connectivity to
    specific data sources are required for document dereferencing, etc....
    Rather, use the JDBC-like methods where a particular sessionId is offered and
    the host/catalog is encompassed within that session.
    
    @param userName the user name
    @param password the user's password
    @param defaultDatabaseURI the URI of a default database, which will be used
    for all this session's interactions, unless/until it is over ridden
    
    @return a unique identifier for the session
    
    @exception Exception if anything goes wrong whilst establishing connectivity
  */
  public String login(String userName, String password, String defaultDatabaseURI)
    throws Exception
  {
    if (log.isDebugEnabled())
    {
      trace(
        "login(String,String,String)",
        "userName == " + userName + ", password == ****" +
          ", defaultDatabaseURI == " + defaultDatabaseURI);
    }

    //precond checking
    if ((userName == null) || (userName.length() == 0))
    {
      throw (new IllegalArgumentException(
          "Error: The parameter 'userName' should not be NULL or empty."));
    }

    if ((password == null) || (password.length() == 0))
    {
      throw (new IllegalArgumentException(
          "Error: The parameter 'password' should not be NULL or empty."));
    }

    //maintain a connection...
    Connection conn =
      DataSourceFactory
      .getDataSource(DATASOURCE_PROPERTIES)
      .getConnection(userName, password, defaultDatabaseURI);

    //set up a kind of cookie that is this session...
    String session = conn.getSessionID();

    //... and package this sessionId up with the Connection as we'll need to
    // access it every time subsequently.
    synchronized (sessionsToConnections)
    {
      sessionsToConnections.put(session, new TimestampedConnection(conn));
    }

    if (log.isDebugEnabled())
    {
      trace("login(String,String,String)", "sessionId == " + session);
    }

    return (session);
  } //login(String,String,String)

  /**
    This method signs off the user and closes the associated connection to
    the databse - if indeed it is still open.
    
    @param sessionId a String representing the current session (ie a kind of
    cookie)
    
    @exception Exception if any problems are encountered during this operation
  */
  public void logout(String sessionId)
    throws Exception
  {
    if (log.isDebugEnabled())
    {
      trace("logout(String)", "sessionId == " + sessionId);
    }

    //precond checking
    if ((sessionId == null) || (sessionId.length() == 0))
    {
      throw (new IllegalArgumentException(SESSIONID_ERROR));
    }

    TimestampedConnection tsc = null;

    try
    {
      tsc = getConnection(sessionId);
      tsc.m_connection.logoff();
    }
    finally
    {
      //close the connection down...
      if (tsc != null)
      {
        tsc.m_connection.close();
      }
    }
  } //logout(String)

  /**
    This method sets the session's autoCommit mode to the offered value.
  */
  public void setAutoCommit(String sessionId, boolean autoCommit)
    throws Exception
  {
    if (log.isDebugEnabled())
    {
      trace(
        "setAutoCommit(String,boolean)",
        "sessionId == " + sessionId + ", autoCommit == " + autoCommit);
    }

    //precond checking
    if ((sessionId == null) || (sessionId.length() == 0))
    {
      throw (new IllegalArgumentException(SESSIONID_ERROR));
    }

    TimestampedConnection tsc = null;

    try
    {
      tsc = getConnection(sessionId);
      tsc.m_connection.setAutoCommit(autoCommit);
    }
    finally
    {
      //replace the connection for later use
      if (tsc != null)
      {
        retainConnection(sessionId, tsc);
      }
    }
  } //setAutoCommit(String,boolean)

  /**
    This method gets the session's autoCommit mode
    
    @return the autoCommit mode
  */
  public boolean getAutoCommit(String sessionId)
    throws Exception
  {
    //precond checking
    if ((sessionId == null) || (sessionId.length() == 0))
    {
      throw (new IllegalArgumentException(SESSIONID_ERROR));
    }

    TimestampedConnection tsc = null;

    try
    {
      tsc = getConnection(sessionId);

      return (tsc.m_connection.getAutoCommit());
    }
    finally
    {
      //replace the connection for later use
      if (tsc != null)
      {
        retainConnection(sessionId, tsc);
      }
    }
  } //getAutoCommit(String)

  public void setTransactionIsolation(String sessionId, int txIsolation)
    throws Exception
  {
    if (log.isDebugEnabled())
    {
      trace(
        "setTransactionIsolation(String,int)",
        "sessionId == " + sessionId + ", txIsolation == " + txIsolation);
    }

    //precond checking
    if ((sessionId == null) || (sessionId.length() == 0))
    {
      throw (new IllegalArgumentException(SESSIONID_ERROR));
    }

    TimestampedConnection tsc = null;

    try
    {
      tsc = getConnection(sessionId);
      tsc.m_connection.setTransactionIsolation(txIsolation);
    }
    finally
    {
      //replace the connection for later use
      if (tsc != null)
      {
        retainConnection(sessionId, tsc);
      }
    }
  } //setTransactionIsolation(String,int)

  /**
    This method gets the session's transaction isolation level
    
    @return the transaction isolation level
  */
  public int getTransactionIsolation(String sessionId)
    throws Exception
  {
    //precond checking
    if ((sessionId == null) || (sessionId.length() == 0))
    {
      throw (new IllegalArgumentException(SESSIONID_ERROR));
    }

    TimestampedConnection tsc = null;

    try
    {
      tsc = getConnection(sessionId);

      return (tsc.m_connection.getTransactionIsolation());
    }
    finally
    {
      //replace the connection for later use
      if (tsc != null)
      {
        retainConnection(sessionId, tsc);
      }
    }
  } //getTransactionIsolation(String)

  /**
    This method effects a commit on a database connection for the ensuing
    sessionId when in transaction mode
    
    @param sessionId a String representing the current session (ie a kind of
    cookie)
    
    @exception Exception if any problems are encountered during this operation
  */
  public void commit(String sessionId)
    throws Exception
  {
    if (log.isDebugEnabled())
    {
      trace("commit(String)", "sessionId == " + sessionId);
    }

    //precond checking
    if ((sessionId == null) || (sessionId.length() == 0))
    {
      throw (new IllegalArgumentException(SESSIONID_ERROR));
    }

    TimestampedConnection tsc = null;

    try
    {
      tsc = getConnection(sessionId);
      tsc.m_connection.commit();
    }
    finally
    {
      //replace the connection for later use
      if (tsc != null)
      {
        retainConnection(sessionId, tsc);
      }
    }
  } //commit(String)

  /**
    This method performs a rollback() on the current connection
    
    @param sessionId a String representing the current session (ie a kind of
    cookie)
    
    @exception Exception if any problems are encountered during this operation
  */
  public void rollback(String sessionId)
    throws Exception
  {
    if (log.isDebugEnabled())
    {
      trace("rollback(String)", "sessionId == " + sessionId);
    }

    //precond checking
    if ((sessionId == null) || (sessionId.length() == 0))
    {
      throw (new IllegalArgumentException(SESSIONID_ERROR));
    }

    TimestampedConnection tsc = null;

    try
    {
      tsc = getConnection(sessionId);
      tsc.m_connection.rollback();
    }
    finally
    {
      //replace the connection for later use
      if (tsc != null)
      {
        retainConnection(sessionId, tsc);
      }
    }
  } //rollback(String)

  /**
    This method executes the supplied query against the underlying database
    using the specified sessionId.
    
    @param sessionId a String representing the current session (ie a kind of
    cookie)
    @param xQuery the query to execute upon the data
    
    @return the results of processing
    
    @exception Exception if anything goes wrong whilst establishing connectivity
  */
  public byte[] execute(String sessionId, String xQuery)
    throws Exception
  {
    if (log.isDebugEnabled())
    {
      trace(
        "execute(String,String)",
        "sessionId == " + sessionId + ", xQuery == " + xQuery);
    }

    //precond checking
    if ((sessionId == null) || (sessionId.length() == 0))
    {
      throw (new IllegalArgumentException(SESSIONID_ERROR));
    }

    if ((xQuery == null) || (xQuery.length() == 0))
    {
      throw (new IllegalArgumentException(XQUERY_ERROR));
    }

    TimestampedConnection tsc = null;

    try
    {
      //get a connection based on the sessionId
      tsc = getConnection(sessionId);

      return (execute(tsc.m_connection, xQuery, null));
    }
    finally
    {
      //replace the connection for later use
      if (tsc != null)
      {
        retainConnection(sessionId, tsc);
      }
    }
  } //execute(String,String)

  /**
    This method executes the supplied query against a particular data source using
    a single 'detached' connection, one which does not have a sessionId.  As 
    such certain tasks such as process cleanup or commit/rollback operations are
    not possible except to close the connection having processed this particular
    interaction.
    
    @param xQuery the query to execute upon the data
    
    @return the results of processing
    
    @exception Exception By default, if any problems in terms of connectivity etc
    are encountered during the operation
  */
  public byte[] execute(String xQuery)
    throws Exception
  {
    if (log.isDebugEnabled())
    {
      trace("execute(String)", "xQuery == " + xQuery);
    }

    //precondition checking
    if ((xQuery == null) || (xQuery.length() == 0))
    {
      throw (new IllegalArgumentException(XQUERY_ERROR));
    }

    Connection conn = null;

    try
    {
      //get a connection based on the supplied properties obtained whilst
      // instantiating the instance of the webservice
      conn = DataSourceFactory.getDataSource(DATASOURCE_PROPERTIES).getConnection();

      return (execute(conn, xQuery, null));
    }
    finally
    {
      //close the detached connection
      if (conn != null)
      {
        conn.close();
      }
    }
  } //execute(String)

  /**
    This method executes the supplied query against the underlying database using
    the specified sessionId...
    
    @param sessionId a String representing the current session (ie a kind of
    cookie)
    @param xQuery the query to execute upon the data
    @param data any data offered to the xQuery
    
    @return the results of processing
    
    @exception Exception a top-level fault/exception which mirrors the reason
    why something has not succeeded as expected
  */
  public byte[] execute(String sessionId, String xQuery, byte[] data)
    throws Exception
  {
    if (log.isDebugEnabled())
    {
      trace(
        "execute(String,String,byte[])",
        "sessionId == " + sessionId + ", xQuery == " + xQuery + ", data == " +
          (new String((data == null) ? new byte[0] : data)));
    }

    //precond checking
    if ((sessionId == null) || (sessionId.length() == 0))
    {
      throw (new IllegalArgumentException(SESSIONID_ERROR));
    }

    if ((xQuery == null) || (xQuery.length() == 0))
    {
      throw (new IllegalArgumentException(XQUERY_ERROR));
    }

    if ((data == null) || (data.length == 0))
    {
      throw (new IllegalArgumentException(DATA_ERROR));
    }

    TimestampedConnection tsc = null;

    try
    {
      tsc = getConnection(sessionId);

      return (execute(tsc.m_connection, xQuery, data));
    }
    finally
    {
      //replace the connection for later use
      if (tsc != null)
      {
        retainConnection(sessionId, tsc);
      }
    }
  } //execute(String,String,byte[])

  /**
    This method executes the supplied query against a particular data source
    using a single 'detached' connection, one which does not have a sessionId.
    As such certain tasks such as process cleanup or commit/rollback operations
    are not possible except to close the connection having processed this
    particular interaction.
    
    @param xQuery the query to execute upon the data
    @param data any data offered to the xQuery
    
    @return the results of processing
    
    @exception Exception a top-level fault/exception which mirrors the reason
    why something has not succeeded as expected
  */
  public byte[] execute(String xQuery, byte[] data)
    throws Exception
  {
    if (log.isDebugEnabled())
    {
      trace(
        "execute(String,byte[])",
        "xQuery == " + xQuery + ", data == " +
          (new String((data == null) ? new byte[0] : data)));
    }

    //Validation
    if ((xQuery == null) || (xQuery.length() == 0))
    {
      throw (new IllegalArgumentException(XQUERY_ERROR));
    }

    if ((data == null) || (data.length == 0))
    {
      throw (new IllegalArgumentException(DATA_ERROR));
    }

    Connection conn = null;

    try
    {
      conn = DataSourceFactory.getDataSource(DATASOURCE_PROPERTIES).getConnection();

      return (execute(conn, xQuery, data));
    }
    finally
    {
      if (conn != null)
      {
        conn.close();
      }
    }
  } //execute(String,byte[])

  /**
    This method lets you ensure that the web service is working.
    
    @param data a String that is going to be echoed back to caller
    
    @return the passed input
    
    @exception IllegalArgumentException if the input is null or empty
  */
  public static final String echo(String data)
  {
    if (log.isDebugEnabled())
    {
      trace("echo(String)", "data == " + data);
    }

    //precond checking
    if ((data == null) || (data.length() == 0))
    {
      throw (new IllegalArgumentException(
          "Error: The parameter 'data' must not be NULL or empty."));
    }

    return (data);
  } //echo (String)

  //--------------------------------------------------------------------------------
  //static helper methods
  //--------------------------------------------------------------------------------
  /**
    Trace output of a transient nature!
    
    @param where a String representing from where the output was generated
    @param output the output itself
  */
  static void trace(String where, String output)
  {
    StringBuffer sb = new StringBuffer();
    sb.append("[" + DateFormat.getInstance().format(new Date()) + "]");
    sb.append(CLASS_NAME);
    sb.append("::").append(where);
    sb.append(": ");
    sb.append(output);
    log.debug(sb.toString());
  } //trace(String,String)

  //--------------------------------------------------------------------------------
  //private methods
  //--------------------------------------------------------------------------------
  /**
    grab the connection from the HashMap, synchronously, to ensure it is removed
    atomically from the HashMap.
  */
  private TimestampedConnection getConnection(String sessionId)
    throws XQLConnectionException
  {
    TimestampedConnection tsc = null;

    synchronized (sessionsToConnections)
    {
      tsc = (TimestampedConnection) sessionsToConnections.remove(sessionId);
    }

    //No entry means the session is unknown, timed out or currently in use;
    //log an error with the session id and throw it.
    if (tsc == null)
    {
      if (log.isDebugEnabled())
      {
        synchronized (sessionsToConnections)
        {
          trace(
            "getConnection",
            "get of " + sessionId + " failed. m_sessionsToConnections == " +
              sessionsToConnections);
        }
      }

      XQLConnectionException e =
        new XQLConnectionException(
          new IllegalArgumentException("Nonexistent session: " + sessionId));

      log.error(
        "[" + DateFormat.getInstance().format(new Date()) + "] Nonexistent session: " +
          sessionId,
        e);
      throw (e);
    }

    return (tsc);
  } //getConnection(String)

  /**
    put the connection back into the HashMap, under the map's lock, so that
    it can be used again (or swept once idle)
    */
  private void retainConnection(String sessionId, TimestampedConnection tsc)
  {
    //refresh the timestamp so the sweeper measures idle time from now
    tsc.touch();

    synchronized (sessionsToConnections)
    {
      sessionsToConnections.put(sessionId, tsc);
    }
  } //retainConnection(String,TimestampedConnection)

  /**
    Perform an execution on the supplied connection using the given query and
    (optionally) data the query may use.  The method returns the binary content
    of the first result, if any.
    
    @param conn a connection to make use of
    @param xQuery a query to execute
    @param data any data to couple into the xQuery
    
    @return the data collected from the first result
    
    @exception Exception by default, should some system fault be encountered!
  */
  private static byte[] execute(Connection conn, String xQuery, byte[] data)
    throws Exception
  {
    //Statement stuff has to go here, as it's thread specific
    Statement stmt = null;
    ResultSet rs = null;

    try
    {
      //wrap the data, if any, so it can be passed with the xQuery
      ByteArrayInputStream bais =
        (data == null) ? null : (new ByteArrayInputStream(data));

      //prepare the statement...
      stmt = conn.createStatement();

      //run the statement...
      rs =
        (bais == null) ? stmt.execute(xQuery) : stmt.execute(xQuery, bais);

      //collect the first result and return anything found there
      return (buildReturnValue(rs));
    }
    catch (Throwable t)
    {
      log.error(
        "[" + DateFormat.getInstance().format(new Date()) + "] Execution error!",
        t);
      if (t instanceof Error)
      {
        throw ((Error) t);
      }
      throw ((Exception) t);
    }
    finally
    {
      //close the result set
      if (rs != null)
      {
        rs.close();
      }

      //close the statement
      if (stmt != null)
      {
        stmt.close();
      }
    }
  } //execute(Connection,String,byte[])

  /**
    Read the binary stream of the first row of the result set into a byte
    array.
    
    @param r the result set to read
    
    @return the bytes of the first row, or an empty array if there is none
    
    @exception Exception should there be a problem reading the result set
  */
  private static final byte[] buildReturnValue(ResultSet r)
    throws Exception
  {
    byte[] returning = null; //default for null data

    //only collect anything if the query has returned anything...
    if (r.next())
    {
      InputStream dataStream = null;

      //collect the contents of the stream representing the returned data
      try
      {
        dataStream = r.getBinaryStream();
        
        //build it up elsewhere for legibility
        returning = processInputStream2ByteArray(dataStream);
      }
      finally
      {
        try
        {
          if (dataStream != null)
          {
            dataStream.close();
            dataStream = null;
          }
        }
        catch (Exception e1)
        { //there's not much we can do about this, but it's not fatal
        }
      } //finally
    } //if
    else
    {
      returning = EMPTY_BYTE_ARRAY;
    } //else

    //...and output it!
    return (returning);
  } //buildReturnValue(ResultSet)

  /**
    This method reads the input stream and stores it in a byte array
    which will be returned to the calling method.
    
    @param is an InputStream that the method will read and store in a byte[]
    
    @return the resultant byte array
    
    @exception Exception by default, should some system fault be encountered!
  */
  private static final byte[] processInputStream2ByteArray(InputStream is)
    throws Exception
  {
    ByteArrayOutputStream os = new ByteArrayOutputStream();

    //Copy the bytes of data from the input stream to the os byte array,
    //using StreamHelper with a buffer size of 512.
    try
    {
      StreamHelper.copy(is, os, 512);
    }
    finally
    {
      try
      {
        os.close();
      }
      catch (Exception e1)
      {
      }
    }

    return (os.toByteArray());
  } //processInputStream2ByteArray(InputStream)
} //class TigerLogic
