package net.rl.obj.json.transaction;

import java.io.Serializable;

public class Session implements Serializable {

  private Integer userId;
  private String userNm;
  private String loginNm;
  private String password;
  private Integer employeeNo;
  private String pin;
  private String employeeNm;
  private Integer companyNo;
  private String terminalCd;
  private Integer drawerNo;
  private String planetWsUri;

  public Session(Integer userId, String userNm, String loginNm, String password) {
    this.userId = userId;
    this.userNm = userNm;
    this.loginNm = loginNm;
    this.password = password;
  }

  public Session(Integer userId, String userNm, String loginNm, String password, Integer employeeNo, String pin) {
    this(userId, userNm, loginNm, password);
    this.employeeNo = employeeNo;
    this.pin = pin;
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
