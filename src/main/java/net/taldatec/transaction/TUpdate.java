/*
 * Updates the row bean's table: every non-static field of row is set, and only rows matching the
 * key's non-null fields change.
 */
package net.taldatec.transaction;

import java.io.Serializable;
import java.sql.Connection;
import java.util.*;

public class TUpdate extends Transaction {

  private Serializable row;
  private Serializable key;

  public TUpdate(Serializable row, Serializable key) {
    this.row = row;
    this.key = key;
  }

  public Serializable getRow() {
    return row;
  }

  public Object execute(Connection c) throws Exception {
    LinkedHashMap<String, Object> set = columns(row, false);
    LinkedHashMap<String, Object> where = columns(key, true);
    // Set values bind before the where values, which matches the placeholder order in the SQL.
    List<Object> values = new ArrayList<Object>(set.values());
    values.addAll(where.values());
    return executeUpdate(c, "update " + tableName(row) + " set " + assignments(set.keySet(), ", ") + " where " + assignments(where.keySet(), " and "),
        values.toArray());
  }
}
