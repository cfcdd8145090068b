/*
 * Deletes the rows of the key bean's table whose columns equal the key's non-null fields, and
 * returns the update count.
 */
package net.taldatec.transaction;

import java.io.Serializable;
import java.sql.Connection;
import java.util.LinkedHashMap;

public class TDelete extends Transaction {

  private Serializable key;

  public TDelete(Serializable key) {
    this.key = key;
  }

  public Serializable getKey() {
    return key;
  }

  public Object execute(Connection c) throws Exception {
    LinkedHashMap<String, Object> where = columns(key, true);
    // Values bind in the same map order as the column names.
    return executeUpdate(c, "delete from " + tableName(key) + " where " + assignments(where.keySet(), " and "), where.values().toArray());
  }
}
