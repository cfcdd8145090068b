/*
 * Serializable login result carrying a user id and name, which only its two setters assign.
 */
package net.taldatec.service;

import java.io.Serializable;

public class LoginInfo implements Serializable {

  private Integer userId;
  private String userNm;

  public void setUserId(Integer userId) {
    this.userId = userId;
  }

  public void setUserNm(String userNm) {
    this.userNm = userNm;
  }
}
