/*
 * Transaction that stores a PayTransaction in ecash_transactions, keyed by transaction id, and
 * returns the same bean.
 */
package de.mibetix.pos.db.transactions;

import java.sql.Connection;

import de.mibetix.pay.beans.PayTransaction;
import net.taldatec.transaction.Transaction;

public class TUpdateEcashTransaction extends Transaction {

  private PayTransaction payTransaction;

  public PayTransaction getPayTransaction() {
    return payTransaction;
  }

  public void setPayTransaction(PayTransaction payTransaction) {
    this.payTransaction = payTransaction;
  }

  public Object execute(Connection c) throws Exception {
    PayTransaction t = payTransaction;
    // The update runs first; only when it returns 0 is the row inserted. So a second call for the
    // same id overwrites terminal code and type instead of adding a second row.
    if (executeUpdate(c, "update ecash_transactions set terminal_cd=?, transaction_type=? where transaction_id=?", t.getTerminalCd(),
        t.getTransactionType(), t.getTransactionId()) == 0) {
      executeUpdate(c, "insert into ecash_transactions (transaction_id, terminal_cd, transaction_type) values (?, ?, ?)", t.getTransactionId(),
          t.getTerminalCd(), t.getTransactionType());
    }
    return t;
  }
}
