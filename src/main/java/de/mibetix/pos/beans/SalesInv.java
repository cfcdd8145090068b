/*
 * Serializable sales invoice with its number and timestamp, both set in the constructor; only the
 * timestamp has a getter.
 */
package de.mibetix.pos.beans;

import java.io.Serializable;
import java.util.Date;

public class SalesInv implements Serializable {

  private Integer salesInvNo;
  private Date salesInvTs;

  public SalesInv(Integer salesInvNo, Date salesInvTs) {
    this.salesInvNo = salesInvNo;
    this.salesInvTs = salesInvTs;
  }

  public Date getSalesInvTs() {
    return salesInvTs;
  }
}
