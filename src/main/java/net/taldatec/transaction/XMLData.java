package net.taldatec.transaction;

// the xml of a request, as the client sent it
public class XMLData {

  private String xml;

  public XMLData(String xml) {
    this.xml = xml;
  }
}
