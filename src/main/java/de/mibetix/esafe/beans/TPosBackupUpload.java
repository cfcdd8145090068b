/*
 * Transaction bean describing an uploaded backup file: the station it came from, a context code
 * and name, and the file code, name and timestamp. It only carries data, since its execute always
 * throws UnsupportedOperationException.
 */
package de.mibetix.esafe.beans;

import java.sql.Connection;
import java.util.Date;

import net.taldatec.transaction.*;

public class TPosBackupUpload extends Transaction {

  /**
   * Created with the object and never reassigned, so callers fill the station through
   * getEsafeStation and never see null.
   */
  private EsafeStation esafeStation = new EsafeStation();
  private String esafeContextCd;
  private String esafeContextNm;
  private String fileCd;
  private String fileName;
  private Date fileTs;

  public Object execute(Connection c) throws Exception {
    throw new UnsupportedOperationException();
  }

  public EsafeStation getEsafeStation() {
    return esafeStation;
  }

  public void setEsafeContextCd(String esafeContextCd) {
    this.esafeContextCd = esafeContextCd;
  }

  public void setEsafeContextNm(String esafeContextNm) {
    this.esafeContextNm = esafeContextNm;
  }

  public void setFileCd(String fileCd) {
    this.fileCd = fileCd;
  }

  public String getFileName() {
    return fileName;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public void setFileTs(Date fileTs) {
    this.fileTs = fileTs;
  }
}
