package de.mibetix.catalog;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

// the tables of one schema, with the SQL that creates or drops them, their views, indices and foreign keys
public class Catalog {

  String schema;
  List<String> tableNames = new ArrayList<String>();
  List<String> createTables = new ArrayList<String>(), createIndices = new ArrayList<String>(), createForeignKeys = new ArrayList<String>();
  List<String> dropViews = new ArrayList<String>(), dropIndices = new ArrayList<String>(), dropForeignKeys = new ArrayList<String>();
  List<String> dropTables = new ArrayList<String>();

  public String getSchema() {
    return schema;
  }

  public List<String> getTableNames() {
    return tableNames;
  }

  public void createTables(Connection c, int dialect, boolean printOnly, PrintWriter w) throws SQLException {
    run(c, printOnly, w, createTables);
  }

  public void createIndices(Connection c, int dialect, boolean printOnly, PrintWriter w) throws SQLException {
    run(c, printOnly, w, createIndices);
  }

  public void createForeignKeys(Connection c, int dialect, boolean printOnly, PrintWriter w) throws SQLException {
    run(c, printOnly, w, createForeignKeys);
  }

  public void dropViews(Connection c, int dialect, boolean printOnly, PrintWriter w) throws SQLException {
    run(c, printOnly, w, dropViews);
  }

  public void dropIndices(Connection c, int dialect, boolean printOnly, PrintWriter w) throws SQLException {
    run(c, printOnly, w, dropIndices);
  }

  public void dropForeignKeys(Connection c, int dialect, boolean printOnly, PrintWriter w) throws SQLException {
    run(c, printOnly, w, dropForeignKeys);
  }

  public void dropTables(Connection c, int dialect, boolean printOnly, PrintWriter w) throws SQLException {
    run(c, printOnly, w, dropTables);
  }

  private void run(Connection c, boolean printOnly, PrintWriter w, List<String> statements) throws SQLException {
    for (String sql : statements) {
      w.println(sql);
      if (!printOnly) {
        c.createStatement().execute(sql);
      }
    }
  }
}
