/*
 * Posts cmd=session with a user and password, then maps the JSON reply onto a class chosen by its
 * fully qualified name. A non-200 status yields null, and an unknown class name throws
 * ClassNotFoundException.
 */
package de.mibetix.pos.client;

import com.google.gson.Gson;

import org.apache.commons.httpclient.*;
import org.apache.commons.httpclient.methods.PostMethod;

public class JSONClient {

  private HttpClient client = new HttpClient();

  public Object authenticate(String url, String user, String password, String className) throws Exception {
    PostMethod method = new PostMethod(url);
    method.addParameter("cmd", "session");
    method.addParameter("user", user);
    method.addParameter("password", password);
    try {
      if (client.executeMethod(method) != HttpStatus.SC_OK) {
        return null;
      }
      return new Gson().fromJson(method.getResponseBodyAsString(), Class.forName(className));
    }
    finally {
      // Runs on every path, including exceptions, so the connection is always released.
      method.releaseConnection();
    }
  }
}
