/*
 * Base for serializable database operations that map a bean to SQL by reflection. The table is the
 * simple class name in snake case plus s, and the columns are the snake-case field names, kept
 * paired with their values in a LinkedHashMap. Subclasses build statements from these helpers and
 * run them through executeUpdate or executeQuery.
 */
package net.taldatec.transaction;

import java.io.Serializable;
import java.lang.reflect.*;
import java.sql.*;
import java.util.Date;
import java.util.LinkedHashMap;

public abstract class Transaction implements Serializable {

  public abstract Object execute(Connection c) throws Exception;

  // a bean's table is its class name in snake case, plural: EmployeeContract -> employee_contracts
  protected static String tableName(Object bean) {
    return snakeCase(bean.getClass().getSimpleName()) + "s";
  }

  private static String snakeCase(String name) {
    // Puts an underscore before each capital that follows a lowercase letter or digit, then
    // lowercases the result, so salesInvNo becomes sales_inv_no.
    return name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase();
  }

  protected static LinkedHashMap<String, Object> columns(Object bean, boolean onlySet) throws IllegalAccessException {
    LinkedHashMap<String, Object> columns = new LinkedHashMap<String, Object>();
    for (Field f : bean.getClass().getDeclaredFields()) {
      f.setAccessible(true);
      Object v = f.get(bean);
      // Static fields are never columns; with onlySet, null values are dropped as well.
      if (!Modifier.isStatic(f.getModifiers()) && (!onlySet || v != null)) {
        columns.put(snakeCase(f.getName()), v instanceof Date ? new Timestamp(((Date) v).getTime()) : v);
      }
    }
    return columns;
  }

  protected static String assignments(Iterable<String> columns, String separator) {
    // The columns a and b with " and " give "a=? and b=?"; an empty list gives "=?".
    return String.join("=?" + separator, columns) + "=?";
  }

  private static PreparedStatement prepare(Connection c, String sql, Object... values) throws Exception {
    PreparedStatement ps = c.prepareStatement(sql);
    for (int i = 0; i < values.length; i++) {
      ps.setObject(i + 1, values[i]);
    }
    return ps;
  }

  protected static int executeUpdate(Connection c, String sql, Object... values) throws Exception {
    return prepare(c, sql, values).executeUpdate();
  }

  protected static ResultSet executeQuery(Connection c, String sql, Object... values) throws Exception {
    return prepare(c, sql, values).executeQuery();
  }
}
