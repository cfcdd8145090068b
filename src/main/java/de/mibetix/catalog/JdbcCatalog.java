package de.mibetix.catalog;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

// reads a schema's catalog from the database's metadata
public class JdbcCatalog {

  public Catalog load(Connection c, int dialect, String schema) throws SQLException {
    DatabaseMetaData m = c.getMetaData();
    Catalog catalog = new Catalog();
    String s = catalog.schema = schema.toUpperCase();
    ResultSet t = m.getTables(null, s, null, new String[] {"TABLE", "VIEW"});
    while (t.next()) {
      String table = s + "." + t.getString(3);
      if (t.getString(4).equals("VIEW")) {
        catalog.dropViews.add("drop view " + table);
        continue;
      }
      catalog.tableNames.add(t.getString(3));
      catalog.dropTables.add("drop table " + table);
      List<String> columns = new ArrayList<String>();
      ResultSet r = m.getColumns(null, s, t.getString(3), null);
      while (r.next()) {
        String type = r.getString(6);
        columns.add(r.getString(4) + " " + type + (type.contains("CHAR") ? "(" + r.getInt(7) + ")" : "") + (r.getInt(11) == 0 ? " not null" : ""));
      }
      List<String> key = new ArrayList<String>();
      r = m.getPrimaryKeys(null, s, t.getString(3));
      while (r.next()) {
        key.add(r.getString(4));
      }
      if (!key.isEmpty()) {
        columns.add("primary key (" + String.join(", ", key) + ")");
      }
      catalog.createTables.add("create table " + table + " (" + String.join(", ", columns) + ")");
      r = m.getIndexInfo(null, s, t.getString(3), false, false);
      while (r.next()) {
        if (r.getString(6) != null && r.getBoolean(4) && !r.getString(6).startsWith("SQL")) {
          catalog.createIndices.add("create index " + s + "." + r.getString(6) + " on " + table + " (" + r.getString(9) + ")");
          catalog.dropIndices.add("drop index " + s + "." + r.getString(6));
        }
      }
      r = m.getImportedKeys(null, s, t.getString(3));
      while (r.next()) {
        catalog.createForeignKeys.add("alter table " + table + " add constraint " + r.getString(12) + " foreign key (" + r.getString(8)
            + ") references " + s + "." + r.getString(3) + " (" + r.getString(4) + ")");
        catalog.dropForeignKeys.add("alter table " + table + " drop constraint " + r.getString(12));
      }
    }
    return catalog;
  }
}
