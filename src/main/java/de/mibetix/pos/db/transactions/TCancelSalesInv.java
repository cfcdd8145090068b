/*
 * Transaction that marks one sales invoice cancelled by setting cancelled_flg to 1 for the given
 * invoice number, and returns the update's result.
 */
package de.mibetix.pos.db.transactions;

import java.sql.Connection;

import net.taldatec.transaction.Transaction;

public class TCancelSalesInv extends Transaction {

  private Integer salesInvNo;

  public TCancelSalesInv(Integer salesInvNo) {
    this.salesInvNo = salesInvNo;
  }

  public Object execute(Connection c) throws Exception {
    return executeUpdate(c, "update sales_invs set cancelled_flg=1 where sales_inv_no=?", salesInvNo);
  }
}
