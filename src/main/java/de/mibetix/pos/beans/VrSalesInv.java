package de.mibetix.pos.beans;

import java.io.Serializable;

// an invoice as a terminal replicates it
public class VrSalesInv implements Serializable {

  private SalesInv salesInv;

  public VrSalesInv(SalesInv salesInv) {
    this.salesInv = salesInv;
  }

  public SalesInv getSalesInv() {
    return salesInv;
  }
}
