/*
 * Transaction that reads url, saloon number, user id and password from the first crs_settings row
 * into its own fields and returns itself. getSettings runs it through the servlet's executeAgent,
 * so the responder it receives must be an AbstractHttpObjJsonServletResponder.
 */
package de.mibetix.pos.db.transactions;

import java.sql.*;

import net.rl.obj.json.transaction.IResponder;
import net.taldatec.service.HttpJsonObjCacheServlet.AbstractHttpObjJsonServletResponder;
import net.taldatec.transaction.*;

public class CRSSettings extends Transaction {

  private String url;
  private Integer saloonNo;
  private String userId;
  private String password;

  public void getSettings(IResponder responder) throws TransactException {
    ((AbstractHttpObjJsonServletResponder) responder).executeAgent(this);
  }

  public Object execute(Connection c) throws Exception {
    ResultSet r = executeQuery(c, "select url, saloon_no, user_id, password from crs_settings");
    // An empty table throws here, which executeAgent turns into a rollback and a
    // TransactException.
    if (!r.next()) {
      throw new SQLException("no crs_settings row");
    }
    url = r.getString(1);
    // getInt returns 0, not null, when saloon_no is SQL NULL.
    saloonNo = r.getInt(2);
    userId = r.getString(3);
    password = r.getString(4);
    return this;
  }

  public String getURL() {
    return url;
  }

  public Integer getSaloonNo() {
    return saloonNo;
  }

  public String getUser_id() {
    return userId;
  }

  public String getPassword() {
    return password;
  }
}
