/*
 * Transaction that writes a payment level onto one sales invoice row and returns the update's
 * result; getLevel exposes the level it writes.
 */
package de.mibetix.pos.db.transactions;

import java.sql.Connection;

import net.taldatec.transaction.Transaction;

public class TSalesPaymentProcess extends Transaction {

  private Integer salesInvNo;
  private Integer level;

  public TSalesPaymentProcess(Integer salesInvNo, Integer level) {
    this.salesInvNo = salesInvNo;
    this.level = level;
  }

  public Integer getLevel() {
    return level;
  }

  public Object execute(Connection c) throws Exception {
    return executeUpdate(c, "update sales_invs set payment_level=? where sales_inv_no=?", level, salesInvNo);
  }
}
