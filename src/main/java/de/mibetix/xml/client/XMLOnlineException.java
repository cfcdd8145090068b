/*
 * Checked exception carrying only a message text; XMLOnlineClient.request throws it.
 */
package de.mibetix.xml.client;

public class XMLOnlineException extends Exception {

  public XMLOnlineException(String message) {
    super(message);
  }
}
