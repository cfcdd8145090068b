/*
 * Builds a Catalog from the JDBC metadata of one schema. A view gets only a drop statement. A
 * table gets its name in tableNames, a drop statement, and a create statement rebuilt from column
 * and primary-key metadata.
 */
package de.mibetix.catalog;

import java.sql.*;

public class JdbcCatalog {

  public Catalog load(Connection c, int dialect, String schema) throws SQLException {
    DatabaseMetaData m = c.getMetaData();
    Catalog catalog = new Catalog();
    // The schema is upper-cased for the metadata lookups, so "pos_db" is searched as "POS_DB", and
    // the catalog stores it that way too.
    String s = catalog.schema = schema.toUpperCase();
    for (ResultSet t = m.getTables(null, s, null, new String[] {"TABLE", "VIEW"}); t.next();) {
      String name = t.getString(3);
      String table = s + "." + name;
      if (t.getString(4).equals("VIEW")) {
        catalog.add("dropViews", "drop view " + table);
        continue;
      }
      catalog.tableNames.add(name);
      catalog.add("dropTables", "drop table " + table);
      String columns = "";
      for (ResultSet r = m.getColumns(null, s, name, null); r.next();) {
        String type = r.getString(6);
        // Example: a column NAME of type VARCHAR, size 40, with NULLABLE (column 11) equal to 0
        // gives ", NAME VARCHAR(40) not null"; only types containing CHAR get a size.
        columns += ", " + r.getString(4) + " " + type + (type.contains("CHAR") ? "(" + r.getInt(7) + ")" : "") + (r.getInt(11) == 0 ? " not null" : "");
      }
      String key = "";
      for (ResultSet r = m.getPrimaryKeys(null, s, name); r.next();) {
        key += (key.isEmpty() ? ", primary key (" : ", ") + r.getString(4);
      }
      // substring(2) drops the ", " before the first column; when keys exist, the extra
      // parenthesis closes the primary key list.
      catalog.add("createTables", "create table " + table + " (" + columns.substring(2) + key + (key.isEmpty() ? ")" : "))"));
    }
    return catalog;
  }
}
