/*
 * Answers a page-access check for a session by returning a PageConfig.
 */
package net.ixvavel.common.beans;

import net.rl.obj.json.transaction.Session;
import net.taldatec.transaction.TransactException;

public interface ICheckRights {

  PageConfig checkRights(String pageName, PageConfig pageConfig, Session jsSession) throws TransactException;
}
