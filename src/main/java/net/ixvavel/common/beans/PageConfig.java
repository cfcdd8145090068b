/*
 * Serializable flag bean that records whether a page may be opened; allowed starts as false.
 */
package net.ixvavel.common.beans;

import java.io.Serializable;

public class PageConfig implements Serializable {

  private boolean allowed;

  public boolean isAllowed() {
    return allowed;
  }

  public void setAllowed(boolean allowed) {
    this.allowed = allowed;
  }
}
