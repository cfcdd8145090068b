/*
 * Holder for an error text that serviceSession sends as JSON when a login fails.
 */
package net.rl.obj.json.transaction;

public class ErrorMessage {

  private String message;

  public void setMessage(String message) {
    this.message = message;
  }
}
