/*
 * Posts objects as JSON to a base URL built from protocol, host and port, with basic
 * authentication on every request. post returns a one-entry map from the HTTP status to the
 * response body and throws on no status, so callers must check the status themselves.
 */
package net.taldatec.rest.client;

import com.google.gson.GsonBuilder;

import java.util.*;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.*;

public class RestClient {

  private String baseUrl;
  private String authorization;

  public RestClient(String protocol, String host, int port, String user, String password) {
    this.baseUrl = protocol + "://" + host + ":" + port;
    // Basic scheme: the Base64 of "user:password", so user a and password b send the Base64 of
    // "a:b"; getBytes uses the platform charset.
    this.authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes());
  }

  public LinkedHashMap<Integer, String> post(String path, Object o) throws Exception {
    PostMethod method = new PostMethod(baseUrl + path);
    method.setRequestHeader("Authorization", authorization);
    // Dates go through JsonDate, so they are sent as epoch milliseconds.
    String json = new GsonBuilder().registerTypeAdapter(Date.class, new JsonDate()).create().toJson(o);
    method.setRequestEntity(new StringRequestEntity(json, "application/json", "UTF-8"));
    try {
      int status = new HttpClient().executeMethod(method);
      LinkedHashMap<Integer, String> result = new LinkedHashMap<Integer, String>();
      result.put(status, method.getResponseBodyAsString());
      return result;
    }
    finally {
      method.releaseConnection();
    }
  }
}
