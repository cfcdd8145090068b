/*
 * Thread named after tenant and POS code whose run only waits until it is interrupted. shutDown
 * interrupts it and then joins, so shutDown returns once run has ended.
 */
package de.mibetix.pos.rating;

public class PosRatingEngine extends Thread {

  public PosRatingEngine(IServletProvider servletProvider, Integer tenantNo, String posCd, Integer companyNo, Integer departmentNo,
      Integer businessunitNo) {
    super("PosRatingEngine " + tenantNo + "_" + posCd);
  }

  public synchronized void run() {
    try {
      while (true) {
        // wait releases the monitor taken by the synchronized run; wake-ups without an interrupt
        // just loop, and only InterruptedException ends the loop.
        wait();
      }
    }
    catch (InterruptedException e) {
    }
  }

  public void shutDown() {
    interrupt();
    try {
      join();
    }
    catch (InterruptedException e) {
    }
  }
}
