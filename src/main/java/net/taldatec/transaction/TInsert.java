/*
 * Inserts one row, built from every non-static field of a bean with nulls included, into the table
 * named after its class.
 */
package net.taldatec.transaction;

import java.io.Serializable;
import java.sql.Connection;
import java.util.*;

public class TInsert extends Transaction {

  private Serializable row;

  public TInsert(Serializable row) {
    this.row = row;
  }

  public Serializable getRow() {
    return row;
  }

  public Object execute(Connection c) throws Exception {
    LinkedHashMap<String, Object> columns = columns(row, false);
    // One ? per column, so three columns give "?, ?, ?".
    String marks = String.join(", ", Collections.nCopies(columns.size(), "?"));
    return executeUpdate(c, "insert into " + tableName(row) + " (" + String.join(", ", columns.keySet()) + ") values (" + marks + ")",
        columns.values().toArray());
  }
}
