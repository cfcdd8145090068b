/*
 * Sends form-encoded commands to an XML service and flattens the XML reply into a map from element
 * path to text. xmlLoginPos and xmlPosCheckLogin only choose the cmd value and the parameter
 * pairs; request does the posting, parsing and error wrapping.
 */
package de.mibetix.xml.client;

import java.util.LinkedHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.httpclient.*;
import org.apache.commons.httpclient.methods.PostMethod;
import org.w3c.dom.*;

public class XMLOnlineClient {

  public static LinkedHashMap<String, Object> xmlLoginPos(String url, String saloonNo, String userId, String password, String ip)
      throws XMLOnlineException {
    return request(url, "cmd", "login_pos", "saloon_no", saloonNo, "user_id", userId, "password", password, "ip", ip);
  }

  public static LinkedHashMap<String, Object> xmlPosCheckLogin(String url, String sessionId) throws XMLOnlineException {
    return request(url, "cmd", "pos_check_login", "session_id", sessionId);
  }

  // answers the text of each element of the XML answer by its dotted path
  private static LinkedHashMap<String, Object> request(String url, String... parameters) throws XMLOnlineException {
    PostMethod method = new PostMethod(url);
    LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();
    try {
      // Parameters alternate name, value; an odd count throws ArrayIndexOutOfBoundsException,
      // which the catch wraps like any other failure.
      for (int i = 0; i < parameters.length; i += 2) {
        method.addParameter(parameters[i], parameters[i + 1]);
      }
      if (new HttpClient().executeMethod(method) != HttpStatus.SC_OK) {
        throw new Exception(url + " answered " + method.getStatusCode());
      }
      NodeList all = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(method.getResponseBodyAsStream()).getElementsByTagName("*");
      for (int i = 0; i < all.getLength(); i++) {
        String key = all.item(i).getNodeName();
        // Walks up while the parent is an Element, so the Document node ends the walk; example:
        // <a><b>x</b></a> yields keys "a" and "a.b".
        for (Node n = all.item(i).getParentNode(); n instanceof Element; n = n.getParentNode()) {
          key = n.getNodeName() + "." + key;
        }
        // getTextContent includes all descendant text, so "a" maps to "x" as well. A repeated path
        // keeps the last element's text at the position where the path first appeared.
        values.put(key, all.item(i).getTextContent());
      }
    }
    catch (Exception e) {
      // Every failure, including a non-200 status, leaves as an XMLOnlineException that carries
      // only the original exception's toString.
      throw new XMLOnlineException(e.toString());
    }
    finally {
      method.releaseConnection();
    }
    return values;
  }
}
