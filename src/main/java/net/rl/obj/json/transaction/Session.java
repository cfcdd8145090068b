/*
 * Serializable login session of the JSON protocol, which serviceSession stores in the HTTP
 * session. The six-argument constructor keeps employeeNo, and the remaining fields are set through
 * setters. TCheckPermissions reads getEmployeeNo, which stays null after the four-argument
 * constructor.
 */
package net.rl.obj.json.transaction;

import java.io.Serializable;

public class Session implements Serializable {

  private Integer employeeNo;
  private String employeeNm;
  private Integer companyNo;
  private String terminalCd;
  private Integer drawerNo;
  private String planetWsUri;

  public Session(Integer userId, String userNm, String loginNm, String password) {
  }

  public Session(Integer userId, String userNm, String loginNm, String password, Integer employeeNo, String pin) {
    this.employeeNo = employeeNo;
  }

  public Integer getEmployeeNo() {
    return employeeNo;
  }

  public void setEmployeeNm(String employeeNm) {
    this.employeeNm = employeeNm;
  }

  public void setCompanyNo(Integer companyNo) {
    this.companyNo = companyNo;
  }

  public void setTerminalCd(String terminalCd) {
    this.terminalCd = terminalCd;
  }

  public void setDrawerNo(Integer drawerNo) {
    this.drawerNo = drawerNo;
  }

  public void setPlanetWsUri(String planetWsUri) {
    this.planetWsUri = planetWsUri;
  }
}
