/*
 * Holds SQL statements grouped under a kind string, filled through add, and replays one group for
 * each public create or drop method. Each statement is printed to the writer and, unless printOnly
 * is set, executed on the connection. Statements within a group run in the order add received
 * them, and each method runs only its own group, so the caller decides the order of the groups.
 */
package de.mibetix.catalog;

import java.io.PrintWriter;
import java.sql.*;
import java.util.*;

public class Catalog {

  String schema;
  List<String> tableNames = new ArrayList<String>();
  /**
   * Maps a kind such as "createTables" to its list of statements; run looks groups up by the same
   * literal keys that the public methods pass.
   */
  HashMap<String, List<String>> statements = new HashMap<String, List<String>>();

  void add(String kind, String sql) {
    statements.computeIfAbsent(kind, k -> new ArrayList<String>()).add(sql);
  }

  public String getSchema() {
    return schema;
  }

  public List<String> getTableNames() {
    return tableNames;
  }

  public void createTables(Connection c, int dialect, boolean printOnly, PrintWriter w) throws SQLException {
    run(c, printOnly, w, "createTables");
  }

  public void createIndices(Connection c, int dialect, boolean printOnly, PrintWriter w) throws SQLException {
    run(c, printOnly, w, "createIndices");
  }

  public void createForeignKeys(Connection c, int dialect, boolean printOnly, PrintWriter w) throws SQLException {
    run(c, printOnly, w, "createForeignKeys");
  }

  public void dropViews(Connection c, int dialect, boolean printOnly, PrintWriter w) throws SQLException {
    run(c, printOnly, w, "dropViews");
  }

  public void dropIndices(Connection c, int dialect, boolean printOnly, PrintWriter w) throws SQLException {
    run(c, printOnly, w, "dropIndices");
  }

  public void dropForeignKeys(Connection c, int dialect, boolean printOnly, PrintWriter w) throws SQLException {
    run(c, printOnly, w, "dropForeignKeys");
  }

  public void dropTables(Connection c, int dialect, boolean printOnly, PrintWriter w) throws SQLException {
    run(c, printOnly, w, "dropTables");
  }

  private void run(Connection c, boolean printOnly, PrintWriter w, String kind) throws SQLException {
    // A kind that was never added yields an empty view of tableNames, so the loop runs zero times
    // and nothing is printed or executed.
    for (String sql : statements.getOrDefault(kind, tableNames.subList(0, 0))) {
      w.println(sql);
      if (!printOnly) {
        // Printing comes before execution, so with printOnly the writer gets the same script that
        // would otherwise run; a statement that fails throws and stops the rest of its group.
        c.createStatement().execute(sql);
      }
    }
  }
}
