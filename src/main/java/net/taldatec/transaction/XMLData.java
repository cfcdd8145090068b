/*
 * Holds an XML string given at construction.
 */
package net.taldatec.transaction;

public class XMLData {

  private String xml;

  public XMLData(String xml) {
    this.xml = xml;
  }
}
