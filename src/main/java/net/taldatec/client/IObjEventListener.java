/*
 * Receives ObjEvents, after first being asked whether it wants each one.
 */
package net.taldatec.client;

public interface IObjEventListener {

  boolean hasInterestIn(ObjEvent e);

  void processObjEvent(ObjEvent e);
}
