/*
 * Pairs a session's connection with the time it was last stored, so the idle sweep closes it once
 * that time plus the session timeout has passed.
 */
package com.drabenix.tlapi.webservice;

import com.drabenix.tlapi.xql.Connection;

class TimestampedConnection
{
  //--------------------------------------------------------------------------------
  // properties
  //--------------------------------------------------------------------------------
  Connection m_connection;
  /**
   * Milliseconds; stored at 1,000,000 with a 20-minute timeout (1,200,000 ms), it is swept after
   * 2,200,000.
   */
  long m_timestamp;

  //--------------------------------------------------------------------------------
  // constructors
  //--------------------------------------------------------------------------------
  TimestampedConnection(Connection conn)
  {
    m_connection = conn;
    m_timestamp = System.currentTimeMillis();
  } //constructor(Connection)

  //--------------------------------------------------------------------------------
  // methods
  //--------------------------------------------------------------------------------
  void touch()
  {
    // Called before the connection is put back, so idle time counts from its last use.
    m_timestamp = System.currentTimeMillis();
  } //void touch()
} //class TimestampedConnection
