/*
 * Event carrying only an int type; HttpObjClient.login raises type 1.
 */
package net.taldatec.client;

public class ObjEvent {

  private int type;

  public ObjEvent(int type) {
    this.type = type;
  }

  public int getType() {
    return type;
  }
}
