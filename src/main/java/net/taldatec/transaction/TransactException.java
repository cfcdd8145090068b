/*
 * Checked wrapper that takes its message from the cause and keeps the cause.
 */
package net.taldatec.transaction;

public class TransactException extends Exception {

  public TransactException(Exception cause) {
    super(cause.getMessage(), cause);
  }
}
