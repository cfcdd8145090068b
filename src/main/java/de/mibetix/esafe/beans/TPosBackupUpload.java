package de.mibetix.esafe.beans;

import java.sql.Connection;
import java.util.Date;

import net.taldatec.transaction.TransactException;
import net.taldatec.transaction.Transaction;

// a backup file handed to the eSafe server; the file's bytes follow it in the upload
public class TPosBackupUpload extends Transaction {

  private EsafeStation esafeStation = new EsafeStation();
  private String esafeContextCd;
  private String esafeContextNm;
  private String fileCd;
  private String fileName;
  private Date fileTs;

  public Object execute(Connection c) throws Exception {
    throw new TransactException(new UnsupportedOperationException("an upload is stored by the eSafe server"));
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
