/*
 * Serializable wrapper around one SalesInv, which RepStoreVRSalesInv unwraps and passes to
 * TInsert.
 */
package de.mibetix.pos.beans;

import java.io.Serializable;

public class VrSalesInv implements Serializable {

  private SalesInv salesInv;

  public VrSalesInv(SalesInv salesInv) {
    this.salesInv = salesInv;
  }

  public SalesInv getSalesInv() {
    return salesInv;
  }
}
