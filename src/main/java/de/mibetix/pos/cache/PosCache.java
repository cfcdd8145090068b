/*
 * Cache that, when loaded, reads the pos_db schema through JdbcCatalog and keeps the resulting
 * Catalog; getCatalog returns null until load has run.
 */
package de.mibetix.pos.cache;

import java.sql.*;

import de.mibetix.catalog.*;
import net.taldatec.transaction.Cache;

public class PosCache extends Cache {

  private Catalog catalog;

  public void load(Connection c) throws SQLException {
    this.catalog = new JdbcCatalog().load(c, 2, "pos_db");
  }

  public Catalog getCatalog() {
    return catalog;
  }
}
