/*
 * Transaction that decides whether the session's employee may open a page. It sets allowed on the
 * supplied PageConfig and returns that same object. pageConfig and jsSession must be set before
 * execute, because both are dereferenced there.
 */
package de.mibetix.pos.db.transactions;

import java.sql.Connection;

import net.ixvavel.common.beans.PageConfig;
import net.rl.obj.json.transaction.Session;
import net.taldatec.transaction.Transaction;

public class TCheckPermissions extends Transaction {

  private Session jsSession;
  private PageConfig pageConfig;
  private String pageName;
  private Integer tenantNo;
  private Integer companyNo;
  private String posCd;

  public Object execute(Connection c) throws Exception {
    // Only existence counts: next() is true when at least one row matches tenant, company, POS
    // code, employee and page name, and false otherwise; the selected value is never read.
    pageConfig.setAllowed(executeQuery(c, "select 1 from employee_permissions where tenant_no=? and company_no=? and pos_cd=? and employee_no=? and page_nm=?",
        tenantNo, companyNo, posCd, jsSession.getEmployeeNo(), pageName).next());
    return pageConfig;
  }

  public void setJsSession(Session jsSession) {
    this.jsSession = jsSession;
  }

  public void setPageConfig(PageConfig pageConfig) {
    this.pageConfig = pageConfig;
  }

  public void setPageName(String pageName) {
    this.pageName = pageName;
  }

  public void setTenantNo(Integer tenantNo) {
    this.tenantNo = tenantNo;
  }

  public void setCompanyNo(Integer companyNo) {
    this.companyNo = companyNo;
  }

  public void setPosCd(String posCd) {
    this.posCd = posCd;
  }
}
