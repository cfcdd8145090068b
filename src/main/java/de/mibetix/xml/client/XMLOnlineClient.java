package de.mibetix.xml.client;

import java.util.LinkedHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

// client of the CRS XML online service; answers the text of each answer element by its dotted path
public class XMLOnlineClient {

  public static LinkedHashMap<String, Object> xmlLoginPos(String url, String saloonNo, String userId, String password, String ip)
      throws XMLOnlineException {
    return request(url, "cmd", "login_pos", "saloon_no", saloonNo, "user_id", userId, "password", password, "ip", ip);
  }

  public static LinkedHashMap<String, Object> xmlPosCheckLogin(String url, String sessionId) throws XMLOnlineException {
    return request(url, "cmd", "pos_check_login", "session_id", sessionId);
  }

  private static LinkedHashMap<String, Object> request(String url, String... parameters) throws XMLOnlineException {
    PostMethod method = new PostMethod(url);
    for (int i = 0; i < parameters.length; i += 2) {
      method.addParameter(parameters[i], parameters[i + 1]);
    }
    try {
      int status = new HttpClient().executeMethod(method);
      if (status != HttpStatus.SC_OK) {
        throw new XMLOnlineException(url + " answered " + status);
      }
      LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();
      put(values, "", DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(method.getResponseBodyAsStream()).getDocumentElement());
      return values;
    }
    catch (XMLOnlineException e) {
      throw e;
    }
    catch (Exception e) {
      throw new XMLOnlineException(e.toString());
    }
    finally {
      method.releaseConnection();
    }
  }

  private static void put(LinkedHashMap<String, Object> values, String path, Element e) {
    String key = path + e.getTagName();
    boolean leaf = true;
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element) {
        leaf = false;
        put(values, key + ".", (Element) n);
      }
    }
    if (leaf) {
      values.put(key, e.getTextContent());
    }
  }
}
