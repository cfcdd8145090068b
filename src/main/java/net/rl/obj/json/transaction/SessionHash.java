/*
 * Wraps the HTTP session id that serviceSession returns to the client after a login.
 */
package net.rl.obj.json.transaction;

public class SessionHash {

  private String sessionHash;

  public SessionHash(String sessionHash) {
    this.sessionHash = sessionHash;
  }

  public String getSessionHash() {
    return sessionHash;
  }
}
