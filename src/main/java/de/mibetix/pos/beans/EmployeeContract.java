/*
 * Serializable holder of an employee number, a contract number and a start date, set only through
 * the constructor.
 */
package de.mibetix.pos.beans;

import java.io.Serializable;
import java.util.Date;

public class EmployeeContract implements Serializable {

  private Integer employeeNo;
  private Integer contractNo;
  private Date startDt;

  public EmployeeContract(Integer employeeNo, Integer contractNo, Date startDt) {
    this.employeeNo = employeeNo;
    this.contractNo = contractNo;
    this.startDt = startDt;
  }
}
