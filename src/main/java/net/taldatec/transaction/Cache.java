package net.taldatec.transaction;

import java.sql.Connection;
import java.sql.SQLException;

// what the servlet keeps in memory of its database, loaded once at start
public abstract class Cache {

  public abstract void load(Connection c) throws SQLException;
}
