/*
 * Transaction that stores the invoice inside a VrSalesInv by running a TInsert on the same
 * connection, so the insert is committed or rolled back together with the caller's transaction.
 */
package de.mibetix.pos.db.replication;

import java.sql.Connection;

import de.mibetix.pos.beans.VrSalesInv;
import net.taldatec.transaction.*;

public class RepStoreVRSalesInv extends Transaction {

  private VrSalesInv vrSalesInv;

  public RepStoreVRSalesInv(VrSalesInv vrSalesInv) {
    this.vrSalesInv = vrSalesInv;
  }

  public VrSalesInv getVrSalesInv() {
    return vrSalesInv;
  }

  public Object execute(Connection c) throws Exception {
    return new TInsert(vrSalesInv.getSalesInv()).execute(c);
  }
}
