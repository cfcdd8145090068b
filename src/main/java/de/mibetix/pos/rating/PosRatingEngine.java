package de.mibetix.pos.rating;

// the rating engine of this pos: a thread that lives from the servlet's start to its end
public class PosRatingEngine extends Thread {

  private volatile boolean stop;

  public PosRatingEngine(IServletProvider servletProvider, Integer tenantNo, String posCd, Integer companyNo, Integer departmentNo,
      Integer businessunitNo) {
    super("PosRatingEngine " + tenantNo + "_" + posCd + "_" + companyNo + "_" + departmentNo + "_" + businessunitNo);
  }

  public synchronized void run() {
    while (!stop) {
      try {
        wait();
      }
      catch (InterruptedException e) {
      }
    }
  }

  public void shutDown() {
    synchronized (this) {
      stop = true;
      notifyAll();
    }
    try {
      join();
    }
    catch (InterruptedException e) {
    }
  }
}
