/*
 * Serializable bean holding a station's tenant number and its owner, site and station codes; the
 * class exposes setters only.
 */
package de.mibetix.esafe.beans;

import java.io.Serializable;

public class EsafeStation implements Serializable {

  private Integer tenantNo;
  private String ownerCd;
  private String siteCd;
  private String stationCd;

  public void setTenantNo(Integer tenantNo) {
    this.tenantNo = tenantNo;
  }

  public void setOwnerCd(String ownerCd) {
    this.ownerCd = ownerCd;
  }

  public void setSiteCd(String siteCd) {
    this.siteCd = siteCd;
  }

  public void setStationCd(String stationCd) {
    this.stationCd = stationCd;
  }
}
