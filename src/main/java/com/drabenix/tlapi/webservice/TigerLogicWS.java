package com.drabenix.tlapi.webservice;

import com.drabenix.tlapi.xql.CallableStatement;
import com.drabenix.tlapi.xql.PreparedStatement;
import com.drabenix.tlapi.xql.QueryOption;
import com.drabenix.tlapi.xql.ResultSet;
import com.drabenix.tlapi.xql.Statement;
import com.drabenix.tlapi.xql.XQLException;
import com.drabenix.tlapi.xql.XQLWarning;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.io.StreamHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

import javax.xml.soap.Name;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFactory;
import javax.xml.soap.SOAPHeaderElement;

import org.apache.axis.MessageContext;
import org.apache.axis.components.logger.LogFactory;
import org.apache.commons.logging.Log;

/**
 * Axis web service giving access to TigerLogic XQuery execution through a
 * connection bound to the current session.
 */
public final class TigerLogicWS
{
   // Constants.
   public static final String
      DEFAULT_REMOTE_HOST = "localhost",
      DEFAULT_REMOTE_PORT = "3408",
      PROPERTIES_FILE = "webservice_properties.txt",
      CONNECTION_STRING = "webservice.connection.string",
      SERVER_NAME = "webservice.server.name",
      SERVER_LISTEN_PORT = "webservice.server.listen.port";
   public static final Properties DEFAULT_PROPERTIES;
   public static final String
      QO_CHAR_ENCODING = "CHAR_ENCODING",
      QO_BINARY_ENCODING = "BINARY_ENCODING",
      QO_VALIDATION_VERSION = "VALIDATION_VERSION",
      QO_ERROR_LEVEL = "ERROR_LEVEL",
      QO_XML_SPACE = "XML_SPACE",
      QO_XQUERY_FLAGGER = "XQUERY_FLAGGER",
      QO_DECIMAL_SCALE = "DECIMAL_SCALE",
      QO_INBOUND_XFORMATION = "INBOUND_XFORMATION",
      QO_OUTBOUND_XFORMATION = "OUTBOUND_XFORMATION",
      QO_LOGGING_LEVEL = "LOGGING_LEVEL",
      QO_VALIDATION_MODE = "VALIDATION_MODE",
      QO_BASE_URI = "BASE_URI",
      QO_NO_RESULT = "NO_RESULT";
   private static final String
      CONNECTION_KEY = "CONNECTION",
      CLASS_NAME = TigerLogicWS.class.getName();
   private static final Name WARNINGS_NAME;
   /**
    * Zero-length arrays hold nothing that can change, so one instance of each is shared by all
    * empty returns.
    */
   private static final byte[][] EMPTY_BYTE_2D_ARRAY = new byte[0][0];
   private static final byte[] EMPTY_BYTE_ARRAY = new byte[0];
   private static final String[] EMPTY_STRING_ARRAY = new String[0];

   // Query option names mapped to their query options.
   private static final HashMap QUERY_OPTIONS;

   // Initialization block.
   static
   {
      // Create warnings SOAP name.
      Name name = null;
      try
      {
         name = SOAPFactory.newInstance().createName("warnings", "tig",
            "http://www.rainingdata.com/TigerLogic/namespaces/tig");
      }
      catch (SOAPException ex)
      {
         ex.printStackTrace();
      }
      // The name stays null if the SOAP factory could not be created. It is used only when a
      // result set carries warnings.
      WARNINGS_NAME = name;

      // Prime default properties.
      (DEFAULT_PROPERTIES = new Properties()).setProperty(SERVER_NAME, DEFAULT_REMOTE_HOST);
      DEFAULT_PROPERTIES.setProperty(SERVER_LISTEN_PORT, DEFAULT_REMOTE_PORT);

      // Build the query option lookup.
      QUERY_OPTIONS = new HashMap();
      // Each key a client may send in "options" must be registered here.
      // setQueryOptionsOnStatement rejects anything else.
      QUERY_OPTIONS.put(QO_CHAR_ENCODING, QueryOption.CHARACTER_ENCODING);
      QUERY_OPTIONS.put(QO_BINARY_ENCODING, QueryOption.BINARY_ENCODING);
      QUERY_OPTIONS.put(QO_VALIDATION_VERSION, QueryOption.VALIDATION_VERSION);
      QUERY_OPTIONS.put(QO_ERROR_LEVEL, QueryOption.ERROR_REPORT_LEVEL);
      QUERY_OPTIONS.put(QO_XML_SPACE, QueryOption.XMLSPACE);
      QUERY_OPTIONS.put(QO_XQUERY_FLAGGER, QueryOption.XQUERY_FLAGGER);
      QUERY_OPTIONS.put(QO_DECIMAL_SCALE, QueryOption.DECIMAL_SCALE);
      QUERY_OPTIONS.put(QO_INBOUND_XFORMATION, QueryOption.INBOUND_TRANSFORMATION);
      QUERY_OPTIONS.put(QO_OUTBOUND_XFORMATION, QueryOption.OUTBOUND_TRANSFORMATION);
      QUERY_OPTIONS.put(QO_LOGGING_LEVEL, QueryOption.LOGGING_LEVEL);
      QUERY_OPTIONS.put(QO_VALIDATION_MODE, QueryOption.VALIDATION_MODE);
      QUERY_OPTIONS.put(QO_BASE_URI, QueryOption.BASE_URI);
      QUERY_OPTIONS.put(QO_NO_RESULT, QueryOption.NO_RESULT);

      // Obtain the Axis logger.
      try
      {
         m_log = LogFactory.getLog(CLASS_NAME);
      }
      catch (Throwable ex)
      {
         ex.printStackTrace();
      }
   }

   // Internal constants.
   private static final String DATA_ERROR =
      "Error: The parameter 'data' must not be NULL or empty.",
      XQUERY_ERROR =
      "Error: The parameter 'xQuery' must not be NULL or empty.",
      SP_ERROR =
      "Error: The parameter 'spName' must not be NULL or empty.",
      COUNT_ERROR =
      "Error: The parameter 'count' must be greater than zero.";

   private static String m_connectionString;
   /**
    * This field must keep no initializer. The static block above assigns it first, and static
    * initializers run in textual order, so a "= null" here would run afterwards and throw the
    * logger away. Every use checks it for null because the lookup in the static block may fail.
    */
   private static Log m_log;

   /**
    * Loads the connection settings from the properties file, falling back
    * to the defaults.
    */
   public TigerLogicWS()
   {
      // Load configuration properties file.
      InputStream stream = null;
      Properties properties = null;
      try
      {
         stream = TigerLogicWS.class.getResourceAsStream(PROPERTIES_FILE);
         // DEFAULT_PROPERTIES is passed as the defaults, so any key missing from the file falls
         // back to the default host and port. A missing resource gives a null stream, which load()
         // rejects. The catch then uses the defaults alone.
         properties = new Properties(DEFAULT_PROPERTIES);
         properties.load(stream);
      }
      catch (Exception ex)
      {
         System.out.println("Unable to load Properties File: [" +
            PROPERTIES_FILE + "].");
         trace("TigerLogicWS()", "Unable to load Properties File: [" +
            PROPERTIES_FILE + "].");
         properties = new Properties(DEFAULT_PROPERTIES);
      }
      finally
      {
         // Close the stream.
         if (stream != null)
         {
            try { stream.close(); }
            catch (IOException ex) { }
         }
      }

      // Set connection string.
      m_connectionString = properties.getProperty(CONNECTION_STRING);
      if (m_connectionString == null)
      {
         // The connection string is static, so constructing any instance rewrites the value seen
         // by every caller of getConnectionString().
         m_connectionString = "xql:rdtaxql://" +
            properties.getProperty(SERVER_NAME) +
            ":" + properties.getProperty(SERVER_LISTEN_PORT);
      }
   }

   /**
    * Returns the current connection string.
    * @return Connection string.
    */
   public static String getConnectionString() {
      return m_connectionString;
   }

   /**
    * Login to TigerLogic.
    * @param username Username.
    * @param password Password.
    * @throws Exception
    */
   public void login( String username, String password ) throws Exception
   {
      try
      {
         // Both checks run before BoundConnection is built, so invalid arguments never open a
         // connection.
         if (username == null)
            throw new IllegalArgumentException(
               "Error: The parameter 'username' must not be NULL.");
         if (password == null)
            throw new IllegalArgumentException(
               "Error: The parameter 'password' must not be NULL.");

         // Create bound connection and store against session.
         storeConnectionInSession(new BoundConnection(username, password));
      }
      catch (Exception ex)
      {
         if (m_log != null)
            m_log.error( "login( String,String )", ex );
         throw ex;
      }
   }

   /**
    * Logout from TigerLogic.
    * @throws Exception
    */
   public void logout() throws Exception
   {
      try
      {
         closeSession();
      }
      catch (Exception ex)
      {
         if (m_log != null)
            m_log.error( "logout()", ex );
         throw ex;
      }
   }

   /**
    * Sets the auto commit mode for the session's connection to the
    * datastore.
    * @param autocommit Whether it is in autocommit mode.
    * @throws Exception
    */
   public void setAutoCommit( boolean autocommit ) throws Exception
   {
      try
      {
         // Throws when the session holds no connection, so login must come first. The same holds
         // for all the connection methods below.
         retrieveBoundConnectionFromSession().getConnection().setAutoCommit(
            autocommit );
      }
      catch (Exception ex)
      {
         if (m_log != null)
            m_log.error( "setAutoCommit( boolean )", ex );
         throw ex;
      }
   }

   /**
    * Indicates if auto commit mode for connections to the datastore is on.
    * @return true if auto commit mode is enabled, false if auto commit mode
    * is disabled.
    * @throws Exception
    */
   public boolean getAutoCommit() throws Exception
   {
      try
      {
         return retrieveBoundConnectionFromSession().getConnection().getAutoCommit();
      }
      catch (Exception ex)
      {
         if (m_log != null)
            m_log.error( "getAutoCommit()", ex );
         throw ex;
      }
   }
   /**
    * Sets the transaction isolation level for the transactions on connections
    * with the datastore.
    * @param isolation A transaction isolation level (i.e.,
    * TRANSACTION_NONE). If called during a transaction on the datastore, the
    * transaction isolation level is changed for the remainder of the
    * transaction.
    * @throws Exception
    */
   public void setTransactionIsolation( int isolation ) throws Exception
   {
      try
      {
         retrieveBoundConnectionFromSession().getConnection().setTransactionIsolation(
            isolation );
      }
      catch (Exception ex)
      {
         if (m_log != null)
            m_log.error( "setTransactionIsolation( int )", ex );
         throw ex;
      }
   }

   /**
    * Indicates the transaction isolation level used in connections with
    * the datastore.
    * @return A transaction isolation level (i.e., TRANSACTION_NONE).
    * @throws Exception
    */
   public int getTransactionIsolation() throws Exception
   {
      try
      {
         return retrieveBoundConnectionFromSession().getConnection().getTransactionIsolation();
      }
      catch (Exception ex)
      {
         if (m_log != null)
            m_log.error( "getTransactionIsolation()", ex );
         throw ex;
      }
   }

   /**
    * Commits any pending transaction to the datastore and ends the
    * transaction in progress. May throw an exception if the datastore is in
    * auto commit mode.
    * @throws Exception
    */
   public void commit() throws Exception
   {
      trace("commit()", "Entry");
      try
      {
         retrieveBoundConnectionFromSession().getConnection().commit();
      }
      catch (Exception ex)
      {
         if (m_log != null)
            m_log.error( "getTransactionIsolation()", ex );
         throw ex;
      }
   }

   /**
    * Rolls back any pending transaction to the datastore and ends the
    * transaction in progress. May throw an exception if the datastore
    * is in auto commit mode.
    * @throws Exception
    */
   public void rollback() throws Exception
   {
      trace("rollback()", "Entry");
      try
      {
         retrieveBoundConnectionFromSession().getConnection().rollback();
      }
      catch (Exception ex)
      {
         if (m_log != null)
            m_log.error( "getTransactionIsolation()", ex );
         throw ex;
      }
   }

   /*
    * ********************************************************************
    * ********** THE 'XQUERY' DATA SERVICE (i.e iterator) REGION **********
    * ********************************************************************
    */

   /**
    * Execute an XQuery statement and return its first result. If
    * the result set is empty, an empty array is returned.
    * @param xQuery The XQuery statement.
    * @param options Set of query options in the format
    * &quot;&lt;option&gt;=&lt;value&gt;&quot;.
    * @param variables - Set of variables in the format
    * &quot;&lt;type&gt; &lt;name&gt;=&lt;values&gt;&quot;. The (optional)
    * type defaults to &quot;xs:string&quot;. If multiple values are
    * assigned to a single instance of a variable them its type becomes
    * an array.
    * @param data - Optional array of input streams.
    * @return Resulting byte stream from the iterator. An empty array is
    * returned if there are no results.
    * @throws Exception
    */
   public byte[] execute(
      String xQuery,
      String[] options,
      String[] variables,
      byte[][] data ) throws Exception
   {
      try
      {
         trace("execute(String,String[],String[],byte[][])", "Entry");
         byte[] bytes = buildReturnValue(
            execute(
               retrieveBoundConnectionFromSession(), xQuery, options,
               variables, data ) );
         trace("execute(String,String[],String[],byte[][])", "Exit");
         return bytes;
      }
      catch (Exception ex)
      {
         if (m_log != null)
            m_log.error( "execute(String,String[],String[],byte[][])", ex );
         throw ex;
      }
   }

   /**
    * Execute an XQuery statement. Note that the iterator position
    * is placed before the first object of the result set. If the
    * result set is empty or unassigned, there is no error.
    * @param xQuery The XQuery statement.
    * @param options Set of query options in the format
    * &quot;&lt;option&gt;=&lt;value&gt;&quot;.
    * @param variables - Set of variables in the format
    * &quot;&lt;type&gt; &lt;name&gt;=&lt;values&gt;&quot;. The (optional)
    * type defaults to &quot;xs:string&quot;. If multiple values are
    * assigned to a single instance of a variable them its type becomes
    * an array.
    * @param data - Optional array of input streams.
    * @throws Exception
    */
   public void executeIterate(
      String xQuery,
      String[] options,
      String[] variables,
      byte[][] data ) throws Exception
   {
      try
      {
         trace("executeIterate(String,String[],String[],byte[][])", "Entry");
         if (xQuery == null || xQuery.length() == 0)
            throw new IllegalArgumentException(XQUERY_ERROR);
         execute( retrieveBoundConnectionFromSession(), xQuery, options,
            variables, data );
         trace("executeIterate(String,String[],String[],byte[][])", "Exit");
      }
      catch (Exception ex)
      {
         if (m_log != null)
            m_log.error( "executeIterate(String,String[],String[],byte[][])",
               ex );
         throw ex;
      }
   }

   /**
    * Executes an XQuery statement with a user-defined variable whose
    * value is supplied externally through streams, and returns its first
    * result. If the result set is empty, an empty array is returned.
    * @param xQuery The XQuery statement.
    * @param options Set of query options in the format
    * &quot;&lt;option&gt;=&lt;value&gt;&quot;.
    * @param variables - Set of variables in the format
    * &quot;&lt;type&gt; &lt;name&gt;=&lt;values&gt;&quot;. The (optional)
    * type defaults to &quot;xs:string&quot;. If multiple values are
    * assigned to a single instance of a variable them its type becomes
    * an array.
    * @param data - Optional array of input streams.
    * @return Resulting byte stream from the iterator. An empty array is
    * returned if there are no results.
    * @throws Exception
    */
   public byte[] executePreparedStatement(
      String xQuery,
      String[] options,
      String[] variables,
      byte[][] data ) throws Exception
   {
      try
      {
         trace("executePreparedStatement(String,String[],String[],byte[][])",
            "spName == [" + xQuery + "], data == " + byteArraysToString(data));
         if (xQuery == null || xQuery.length() == 0)
            throw new IllegalArgumentException(XQUERY_ERROR);
         return buildReturnValue(
            executePreparedStatement(
               retrieveBoundConnectionFromSession(), xQuery,
               options, variables, data ) );
      }
      catch (Exception ex)
      {
         if (m_log != null)
            m_log.error( "executeStoredProcedure(String,String[],String[],byte[][])",
               ex );
         throw ex;
      }
   }

   /**
    * Executes an XQuery statement with a user-defined variable whose
    * value is supplied externally through streams. Note that the iterator
    * position is placed before the first object of the result set.
    * @param xQuery The XQuery statement.
    * @param options Set of query options in the format
    * &quot;&lt;option&gt;=&lt;value&gt;&quot;.
    * @param variables - Set of variables in the format
    * &quot;&lt;type&gt; &lt;name&gt;=&lt;values&gt;&quot;. The (optional)
    * type defaults to &quot;xs:string&quot;. If multiple values are
    * assigned to a single instance of a variable them its type becomes
    * an array.
    * @param data - Optional array of input streams.
    * @throws Exception
    */
   public void executePreparedStatementIterate(
      String xQuery,
      String[] options,
      String[] variables,
      byte[][] data ) throws Exception
   {
      try
      {
         trace("executePreparedStatementIterate(String,String[],String[],byte[][])",
            "query == [" + xQuery + "], data == " + byteArraysToString(data));
         if (xQuery == null || xQuery.length() == 0)
            throw new IllegalArgumentException(XQUERY_ERROR);
         executePreparedStatement(
            retrieveBoundConnectionFromSession(), xQuery, options,
            variables, data );
      }
      catch (Exception ex)
      {
         if (m_log != null)
            m_log.error("executeStoredProcedureIterate(String,String[],String[],byte[][])", ex);
         throw ex;
      }
   }

   /**
    * Executes a stored procedure and returns a byte array representing
    * the first value returned from it. If the procedure does not return
    * any values then an empty array is returned.
    * @param spName The stored procedure name.
    * @param options Set of query options in the format
    * &quot;&lt;option&gt;=&lt;value&gt;&quot;.
    * @param variables - Set of variables in the format
    * &quot;&lt;type&gt; &lt;name&gt;=&lt;values&gt;&quot;. The (optional)
    * type defaults to &quot;xs:string&quot;. If multiple values are
    * assigned to a single instance of a variable them its type becomes
    * an array.
    * @param data - Optional array of input streams.
    * @return Resulting byte stream from the iterator. An empty array is
    * returned if there are no results.
    * @throws Exception
    */
   public byte[] executeStoredProcedure(
      String spName,
      String[] options,
      String[] variables,
      byte[][] data ) throws Exception
   {
      try
      {
         trace("executeStoredProcedure(String,String[],String[],byte[][])",
            "spName == " + spName + ", data == " + byteArraysToString(data));
         if (spName == null || spName.length() == 0)
            throw new IllegalArgumentException(SP_ERROR);
         return buildReturnValue(
            executeStoredProcedure( retrieveBoundConnectionFromSession(),
               spName, options, variables, data ) );
      }
      catch (Exception ex)
      {
         if (m_log != null)
            m_log.error( "executeStoredProcedure(String,String[],String[],byte[][])",
               ex );
         throw ex;
      }
   }

   /**
    * Executes a stored procedure. Note that the iterator postion is
    * placed before the first object of the result set.
    * @param spName The stored procedure name.
    * @param options Set of query options in the format
    * &quot;&lt;option&gt;=&lt;value&gt;&quot;.
    * @param variables - Set of variables in the format
    * &quot;&lt;type&gt; &lt;name&gt;=&lt;values&gt;&quot;. The (optional)
    * type defaults to &quot;xs:string&quot;. If multiple values are
    * assigned to a single instance of a variable them its type becomes
    * an array.
    * @param data - Optional array of input streams.
    * @throws Exception
    */
   public void executeStoredProcedureIterate(
      String spName,
      String[] options,
      String[] variables,
      byte[][] data ) throws Exception
   {
      try
      {
         trace("executeStoredProcedure(String,String[],String[],byte[][])",
            "spName == " + spName + ", data == " + byteArraysToString(data));
         if (spName == null || spName.length() == 0)
            throw new IllegalArgumentException(SP_ERROR);
         executeStoredProcedure( retrieveBoundConnectionFromSession(),
            spName, options, variables, data );
      }
      catch (Exception ex)
      {
         if (m_log != null)
            m_log.error( "executeStoredProcedureIterate(String,String[],String[],byte[][])",
               ex );
         throw ex;
      }
   }

   /**
    * Fetches the next available result from the iterator in the form of
    * an array of byte streams. If there are no more results then an
    * empty array is returned.
    * @param count The number of items required.
    * @return Array of byte streams.
    * @throws Exception
    */
   public byte[][] getNext( int count ) throws Exception
   {
      // Parameter assertion.
      if (count <= 0)
         throw new IllegalArgumentException(COUNT_ERROR);

      try
      {
         ResultSet resultSet = retrieveResultSetFromSession();
         if (resultSet == null)
            throw new Exception("No result set.");

         // Iterate through results adding to stream array list.
         int i = 0;
         ArrayList streams = new ArrayList();
         // The count test comes before next() on purpose. Once "count" items are taken, the loop
         // stops without advancing the result set, so the next call resumes at the first unread
         // item. The list is copied into an array of exactly i slots, and the shared empty
         // constant is returned when nothing was read.
         for (; i < count && resultSet.next(); i++)
            streams.add( processInputStream2ByteArray( resultSet.getStream() ) );

         // Finally convert array list into array of streams.
         return (i == 0) ? EMPTY_BYTE_2D_ARRAY : (byte[][]) streams.toArray( new byte[i][] );
      }
      catch (Exception ex)
      {
         if (m_log != null)
            m_log.error( "getNext(int)", ex );
         throw ex;
      }
   }

   /**
    * Fetches the next available result(s) from the iterator explicitly
    * in string format. If there are no more results then a zero sized
    * array is returned.
    * @param count The number of items required.
    * @return Array of strings.
    * @throws Exception
    */
   public String[] getNextString( int count ) throws Exception
   {
      // Parameter assertion.
      if (count <= 0)
         throw new IllegalArgumentException(COUNT_ERROR);

      try
      {
         ResultSet resultSet = retrieveResultSetFromSession();
         if (resultSet == null)
            throw new Exception("No result set.");

         // Iterate through results adding to string array list.
         int i = 0;
         ArrayList stringList = new ArrayList();
         // As in getNext, "i < count" is checked before next() so no item is consumed and lost
         // past the requested count.
         for (; i < count && resultSet.next(); i++)
            stringList.add( resultSet.getString() );

         // Finally convert array list into array of strings.
         return (i == 0) ? EMPTY_STRING_ARRAY : (String[]) stringList.toArray( new String[ i ] );
      }
      catch (Exception ex)
      {
         if (m_log != null)
            m_log.error( "getNextString(int)", ex );
         throw ex;
      }
   }

   /**
    * Returns any warnings on the result set.
    * @return The warnings.
    * @throws Exception
    */
   public String[] getWarnings() throws Exception
   {
      try
      {
         ResultSet resultSet = retrieveResultSetFromSession();
         if (resultSet == null)
            throw new Exception("No result set.");

         // Iterate through warnings adding to string array list.
         XQLWarning xqlWarning = resultSet.getWarnings();
         ArrayList stringList = null;
         // With no warnings the shared empty array is returned; otherwise the first warning and
         // every chained one follow, in order.
         if (xqlWarning != null)
         {
            stringList = new ArrayList();
            stringList.add(xqlWarning.toString());
            while ((xqlWarning = xqlWarning.getNextWarning()) != null)
               stringList.add(xqlWarning.toString());
         }

         // Finally convert array list into array of strings.
         return (stringList == null) ? EMPTY_STRING_ARRAY :
            (String[]) stringList.toArray( new String[ stringList.size() ] );
      }
      catch (Exception ex)
      {
         if (m_log != null)
            m_log.error( "getWarnings()", ex );
         throw ex;
      }
   }

   /*
    * *********************************************************************
    * ****************** THE 'UTILITY METHODS' REGION **********************
    * *********************************************************************
    */

   /**
    * Returns the given data unchanged.
    * @param data Some data.
    * @return The same data as passed, simple bounced back.
    * @throws IllegalArgumentException Is thrown if 'data' is NULL or empty.
    */
   public static final String echo( String data )
   {
      trace("echo(String)", "data == " + data);
      // Both null and "" are rejected. Any other string is returned unchanged.
      if (data == null || data.length() == 0)
         throw new IllegalArgumentException(DATA_ERROR);
      return data;
   }

   static String byteArraysToString( byte[][] data )
   {
      UnsyncStringBuffer buf = new UnsyncStringBuffer();
      int len = (data == null) ? 0 : data.length;
      for (int i = 0; i < len; i++)
      {
         if (i > 0)
            buf.append( ", " );
         // new String(byte[]) decodes with the platform default charset. This text is used only
         // for trace output, for example two entries "ab" and "c" become "ab", "c" with quotes.
         // Null data gives an empty string.
         buf.append( "\"").append( new String(data[i]) ).append( "\"" );
      }
      return buf.toString();
   }

   /**
    * Logs a debug message tagged with the current time and the method.
    * @param methodName The method name/signature.
    * @param message The message to log.
    */
   static void trace( String methodName, String message )
   {
      // Nothing is written unless debug is enabled. The line has the form "[time]<class
      // name>::<method>: <message>".
      if (m_log != null && m_log.isDebugEnabled())
         m_log.debug( "[" + DateFormat.getInstance().format(new Date()) + "]" +
            CLASS_NAME + "::" + methodName + ": " + message );
   }

   /**
    * Splits "<type> <name>=<v1>,<v2>,..." into a list of type, name and then each value. "xs:int
    * n=1,2" gives [xs:int, n, 1, 2], and "n=a\,b" gives [xs:string, n, a,b]. The list always has
    * at least three entries, so get(2) in the caller is always present. A missing '=' throws even
    * though the message speaks of options.
    */
   static ArrayList parseVariable( String variable )
   {
      // Retrieve option between equal sign.
      int pos = variable.indexOf('=');
      if (pos == -1)
         throw new IllegalArgumentException("Options must be in " +
            "the format <option>=<value>: \"" + variable + "\".");

      // Create array list of option components.
      ArrayList comps = new ArrayList();

      // Retrieve type and name.
      String typeName = variable.substring(0, pos);
      // Only the first space splits type from name. With no space the whole left side is the name
      // and the type defaults to xs:string.
      int pos2 = typeName.indexOf(' ');
      comps.add((pos2 == -1) ? "xs:string" : typeName.substring(0, pos2));
      comps.add((pos2 == -1) ? typeName : typeName.substring(pos2 + 1));

      // Retrieve all array elements; a backslash escapes a comma.
      UnsyncStringBuffer variableValues =
         new UnsyncStringBuffer(variable.substring(pos + 1));
      int lastPos = 0;
      int commaPos = variableValues.indexOf(',', 0);
      while (commaPos != -1)
      {
         // A comma preceded by a backslash is literal. The backslash is deleted, which shifts that
         // comma to commaPos-1, so searching again from commaPos skips it and finds the next
         // comma.
         while (commaPos > 0 && variableValues.charAt(commaPos-1) == '\\')
         {
            variableValues.deleteCharAt(commaPos-1);
            commaPos = variableValues.indexOf(',', commaPos);
         }
         // The escape loop may have run out of commas. In that case the remaining text is added
         // once below.
         if (commaPos != -1)
         {
            comps.add(variableValues.substring(lastPos, commaPos));
            lastPos = commaPos+1;
            commaPos = variableValues.indexOf(',', lastPos);
         }
      }
      // The text after the last unescaped comma is always added. "n=a," therefore yields an empty
      // last value, and "n=" yields one empty value.
      comps.add(variableValues.substring(lastPos));
      // More than three entries means more than one value. Only an untyped variable is turned into
      // a sequence type. An explicit type is kept as given, even for several values.
      if (pos2 == -1 && comps.size() > 3)
         comps.set(0, "xs:string*");
      return comps;
   }

   /*
    * *********************** INTERNAL METHODS *************************
    */

   private static ResultSet execute(
      BoundConnection connection,
      String xQuery,
      String[] options,
      String[] variables,
      byte[][] data ) throws Exception
   {
      if (m_log != null && m_log.isDebugEnabled()) {
         trace(
            "execute(BoundConnection,String,String[],String[],byte[][])",
            "xQuery == " + xQuery +
            ", options == " + ((options == null) ? "<null>" : Arrays.asList(options).toString()) +
            ", variables == " + ((variables == null) ? "<null>" : Arrays.asList(variables).toString()) +
            ", data == " + byteArraysToString( data ) );
      }

      ResultSet resultSet = null;
      Statement statement = null;
      try
      {
         // Create base statement and set options and then execute.
         statement = connection.createStatement();
         setQueryOptionsOnStatement( options, statement );
         setVariablesOnStatement( variables, statement );
         // A null data array selects the overload without streams. An empty, non-null array still
         // goes through the stream overload.
         if (data == null)
            resultSet = statement.execute( xQuery );
         else
            resultSet = statement.execute( xQuery, createArrayOfStreams(data) );

         // Store in the connection the result set, and on the soap header
         // any warnings.
         connection.setResultSet(resultSet);
         addWarningsToSoapHeader( resultSet );

         // Return results.
         return resultSet;
      }
      catch (Exception ex)
      {
         if (m_log != null)
            m_log.error( "Execution error!", ex );
         // On any failure the connection is cleared before the exception is rethrown, so no
         // partially prepared state is left for later getNext calls.
         connection.clear();
         throw ex;
      }
   }

   private static ResultSet executePreparedStatement(
      BoundConnection connection,
      String spName,
      String[] options,
      String[] variables,
      byte[][] data ) throws Exception
   {
      if (m_log != null && m_log.isDebugEnabled()) {
         trace(
            "executePreparedStatement(BoundConnection,String,String[],String[],byte[][])",
            "spName == " + spName +
            ", options == " + ((options == null) ? "<null>" : Arrays.asList(options).toString()) +
            ", variables == " + ((variables == null) ? "<null>" : Arrays.asList(variables).toString()) +
            ", data == " + byteArraysToString( data ) );
      }

      ResultSet resultSet = null;
      PreparedStatement preparedStatement = null;
      try
      {
         // Create base statement and set options and then execute.
         preparedStatement = connection.createPreparedStatement( spName );
         setQueryOptionsOnStatement( options, preparedStatement );
         setVariablesOnStatement( variables, preparedStatement );
         if (data == null)
            resultSet = preparedStatement.execute();
         else
            resultSet = preparedStatement.execute( createArrayOfStreams(data) );

         // Store in the connection the result set, and on the soap header
         // any warnings.
         connection.setResultSet(resultSet);
         addWarningsToSoapHeader( resultSet );

         // Return results.
         return resultSet;
      }
      catch (Exception ex)
      {
         if (m_log != null)
            m_log.error( "Execution error!", ex );
         connection.clear();
         throw ex;
      }
   }

   private static ResultSet executeStoredProcedure(
      BoundConnection connection,
      String spName,
      String[] options,
      String[] variables,
      byte[][] data ) throws Exception
   {
      if (m_log != null && m_log.isDebugEnabled()) {
         trace(
            "executeStoredProcedure(BoundConnection,String,String[],String[],byte[][])",
            "spName == " + spName +
            ", options == " + ((options == null) ? "<null>" : Arrays.asList(options).toString()) +
            ", variables == " + ((variables == null) ? "<null>" : Arrays.asList(variables).toString()) +
            ", data == " + byteArraysToString( data ) );
      }

      ResultSet resultSet = null;
      CallableStatement storedProcedure = null;
      try
      {
         // Create base callable statement, set options and then query.
         storedProcedure = connection.createStoredProcedure( spName );
         setQueryOptionsOnStatement( options, storedProcedure );
         setVariablesOnStatement( variables, storedProcedure );
         if (data == null)
            resultSet = storedProcedure.execute();
         else
            resultSet = storedProcedure.execute( createArrayOfStreams(data) );

         // Store in the connection the result set, and on the soap header
         // any warnings.
         connection.setResultSet(resultSet);
         addWarningsToSoapHeader( resultSet );

         // Return results.
         return resultSet;
      }
      catch (Exception ex)
      {
         if (m_log != null)
            m_log.error( "Execution error!", ex );
         connection.clear();
         throw ex;
      }
   }

   private static void setQueryOptionsOnStatement(
      String[] options,
      Statement statement ) throws XQLException
   {
      if (options != null && options.length != 0) {
         QueryOption queryOption;
         String option, key, value;
         int pos = 0, len = options.length;
         for (int i = 0; i < len; i++)
         {
            // Retrieve option between equal sign.
            option = options[i];
            // Only the first '=' separates the key, so a value may itself contain '='. For
            // example, "BASE_URI=a=b" sets BASE_URI to "a=b".
            pos = option.indexOf('=');
            if (pos == -1)
               throw new IllegalArgumentException("Options must be in " +
                  "the format <option>=<value>: \"" + option + "\".");
            key = option.substring(0, pos);
            // Keys must match a QO_ constant exactly, including case. An unknown key throws, and
            // options earlier in the array have already been applied to the statement by then.
            queryOption = (QueryOption) QUERY_OPTIONS.get(key);
            if (queryOption == null)
               throw new IllegalArgumentException(
                  "Invalid query option: \"" + key + "\".");
            value = option.substring(pos + 1);
            statement.setQueryOption( queryOption, value );
         }
      }
   }

   private static void setVariablesOnStatement(
      String[] variables,
      Statement statement ) throws XQLException
   {
      if (variables != null && variables.length != 0) {
         String variable, variableType, variableName;
         ArrayList variableComps;
         for (int i = 0; i < variables.length; i++)
         {
            variable = variables[i];
            variableComps = parseVariable(variable);
            variableType = (String) variableComps.get(0);
            variableName = (String) variableComps.get(1);
            // Several values are bound one at a time with addVariable, in the order given. A
            // single value is bound with setVariable.
            if (variableComps.size() > 3)
            {
               for (int i2 = 2; i2 < variableComps.size(); i2++)
                  statement.addVariable(
                     variableName, variableType, variableComps.get(i2) );
            }
            else
            {
               statement.setVariable(
                  variableName, variableType, variableComps.get(2) );
            }
         }
      }
   }

   private static InputStream[] createArrayOfStreams( byte[][] data )
   {
      // Each ByteArrayInputStream reads the caller's array directly, without copying it.
      InputStream[] streams = new InputStream[ data.length ];
      for (int i = 0; i < data.length; i++)
         streams[i] = new ByteArrayInputStream(data[i]);
      return streams;
   }

   private static void addWarningsToSoapHeader( ResultSet resultSet )
      throws XQLException, SOAPException
   {
      // Collect any warnings and add to the SOAP header.
      XQLWarning xqlWarning = resultSet.getWarnings();
      // The tig:warnings header element is created only when there is at least one warning. It
      // gets one "warning" child per chained warning, in chain order.
      if (xqlWarning != null)
      {
         // This needs a current Axis request with a response message, so it can run only while a
         // service call is in progress.
         MessageContext msgContext = MessageContext.getCurrentContext();
         SOAPHeaderElement warningsElement =
            msgContext.getResponseMessage().
            getSOAPHeader().addHeaderElement(WARNINGS_NAME);
         while (xqlWarning != null)
         {
            if (m_log != null && m_log.isDebugEnabled())
               trace("execute(BoundConnection,String,String[],String[],byte[][])",
                  "xqlWarning == " + xqlWarning);
            warningsElement.addChildElement("warning").
               addTextNode(xqlWarning.toString());
            xqlWarning = xqlWarning.getNextWarning();
         }
      }
   }

   /**
    * Extracts the first result of the result set. If the result set
    * is empty an empty array is returned.
    * @param resultSet The result set.
    * @return Result from binary stream. An empty array is returned if there is not a result.
    * @throws Exception
    */
   private static final byte[] buildReturnValue( ResultSet resultSet )
      throws Exception
   {
      // Retrieve first result and follow through.
      byte[] bytes;
      // This advances the result set that was stored on the bound connection. After execute() or
      // its siblings, getNext and getNextString therefore continue from the second result, not the
      // first.
      if (resultSet.next())
      {
         InputStream inputStream = null;
         try
         {
            // The first item is read as binary, and the stream is closed in the finally block even
            // if copying fails.
            inputStream = resultSet.getBinaryStream();
            bytes = processInputStream2ByteArray(inputStream);
         }
         finally
         {
            // Close the stream in the normal way or in an exception hanldler.
            try { if (inputStream != null) inputStream.close(); }
            catch (Exception ex2) { }
         }
      }
      else
         bytes = EMPTY_BYTE_ARRAY;
      return bytes;
   }

   /**
    * Extract an array of bytes from the input stream data object.
    * It should be noted that 'available' on an inputstream can return
    * a 0, so we cannot use that value as our byte array target
    * size.
    * @param inputStream Input stream data object.
    * @return Array of bytes, or an empty array if there is nothing,
    * but never a NULL.
    * @throws Exception
    */
   private static final byte[] processInputStream2ByteArray(
      InputStream inputStream ) throws Exception
   {
      // Load memory stream with binary stream.
      ByteArrayOutputStream byteArrayOutputStream =
         new ByteArrayOutputStream();
      try
      {
         // The full stream is copied in 512-byte chunks instead of sizing a buffer from
         // available(). The input stream is not closed here, so that is left to the caller.
         StreamHelper.copy(
            inputStream, byteArrayOutputStream, 512 );
      }
      finally
      {
         // Close the stream in the normal way or in an exception handler.
         try { byteArrayOutputStream.close(); }
         catch (Exception ex2) { }
      }

      // Return an array of bytes.
      return byteArrayOutputStream.toByteArray();
   }

   private void storeConnectionInSession( BoundConnection connection )
   {
      BoundConnection boundConnection = null;
      MessageContext msgContext = MessageContext.getCurrentContext();
      org.apache.axis.session.Session session = msgContext.getSession();
      if (m_log != null && m_log.isDebugEnabled())
         trace("storeConnectionInSession()",
            "session == " + session + ", connection == " + connection);
      // A repeated login in the same session closes the earlier connection before replacing it. A
      // failure to close is only logged, and the new connection is stored regardless.
      if ( (boundConnection =
            (BoundConnection) session.get(CONNECTION_KEY) ) != null)
         try { boundConnection.getConnection().close(); }
         catch (XQLException ex) {
            if (m_log != null)
              m_log.warn("Exception on close of connection", ex);
         }
      session.set(CONNECTION_KEY, connection);
   }

   private static BoundConnection retrieveBoundConnectionFromSession()
      throws XQLException
   {
      // Retrieve the bound connection from the current session.
      MessageContext msgContext = MessageContext.getCurrentContext();
      org.apache.axis.session.Session session = msgContext.getSession();
      // No stored connection means login has not been called in this session. The null-pointer
      // cause is wrapped so callers only see the declared XQLException.
      BoundConnection boundConnection =
         (BoundConnection) session.get(CONNECTION_KEY);

      // The connection is null - throw an exception about the user not logged in.
      if (boundConnection == null)
         throw new XQLException(new NullPointerException(
            "Session did not contain a bound connection."));

      // Log the bound connection.
      if (m_log != null && m_log.isDebugEnabled())
         trace("retrieveConnectionFromSession()",
            "boundConnection == " + boundConnection);

      // Return the bound connection.
      return boundConnection;
   }

   private static ResultSet retrieveResultSetFromSession()
      throws XQLException
   {
      // May return null when nothing has been executed on this connection yet. The callers turn
      // that into a "No result set." error.
      return retrieveBoundConnectionFromSession().getResultSet();
   }

   private void closeSession() {

      if (m_log != null && m_log.isDebugEnabled())
         trace("closeSession()", "Entry");

      // Now retrieve the session and invalidate it.
      MessageContext msgContext = MessageContext.getCurrentContext();
      org.apache.axis.session.Session session = msgContext.getSession();
      int origTimeout = session.getTimeout();
      // After this the session no longer serves the stored connection, so each later call needs a
      // new login.
      session.invalidate();

      if (m_log != null && m_log.isDebugEnabled())
         trace("closeSession()", "Exit");

   }

}
