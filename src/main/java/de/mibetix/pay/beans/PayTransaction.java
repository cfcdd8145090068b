/*
 * Serializable payment-transaction bean. Tenant, POS code and transaction id have setters.
 * TUpdateEcashTransaction reads the transaction id, terminal code and transaction type to store a
 * row in ecash_transactions.
 */
package de.mibetix.pay.beans;

import java.io.Serializable;

public class PayTransaction implements Serializable {

  private Integer tenantNo;
  private String posCd;
  private String transactionId;
  private String terminalCd;
  private Integer transactionType;

  public void setTenantNo(Integer tenantNo) {
    this.tenantNo = tenantNo;
  }

  public void setPosCd(String posCd) {
    this.posCd = posCd;
  }

  public String getTransactionId() {
    return transactionId;
  }

  public void setTransactionId(String transactionId) {
    this.transactionId = transactionId;
  }

  public String getTerminalCd() {
    return terminalCd;
  }

  public Integer getTransactionType() {
    return transactionType;
  }
}
