/*
 * Base for data that a subclass loads from a JDBC connection.
 */
package net.taldatec.transaction;

import java.sql.*;

public abstract class Cache {

  public abstract void load(Connection c) throws SQLException;
}
