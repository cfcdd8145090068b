/*
 * Client side of the obj protocol: it posts commands to the servlet over one HttpClient and reads
 * back a java-serialized answer, rethrowing any TransactException the server sent. login sends
 * form parameters and then raises event type 1 to an interested listener. executeUpload sends a
 * serialized transaction followed by a file's bytes. logout ignores any failure.
 */
package net.taldatec.client;

import java.io.*;
import java.nio.file.Files;

import net.taldatec.transaction.*;

import org.apache.commons.httpclient.*;
import org.apache.commons.httpclient.methods.*;

public class HttpObjClient {

  private HttpClient client = new HttpClient();

  public void login(IObjEventListener listener, String url, Integer userType, String uid, String pwd, String cn) throws TransactException {
    // call throws when the login fails, so the event is raised only after a successful answer.
    call(url + "?cmd=login&type=" + userType, null, "user", uid, "password", pwd, "computer", cn);
    ObjEvent e = new ObjEvent(1);
    // The listener is asked first and gets the event only if it declares interest.
    if (listener.hasInterestIn(e)) {
      listener.processObjEvent(e);
    }
  }

  public void executeUpload(String url, Transaction t, File file) throws TransactException {
    call(url + "?cmd=upload", t, file);
  }

  public void logout(String url) {
    try {
      call(url + "?cmd=logout", null);
    }
    catch (TransactException e) {
    }
  }

  private void call(String url, Transaction t, Object... parameters) throws TransactException {
    PostMethod method = new PostMethod(url);
    try {
      if (t != null) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(body);
        out.writeObject(t);
        // For uploads parameters[0] must be the File; its raw bytes follow the object in the same
        // ObjectOutputStream.
        out.write(Files.readAllBytes(((File) parameters[0]).toPath()));
        out.flush();
        method.setRequestEntity(new ByteArrayRequestEntity(body.toByteArray()));
      }
      // Form parameters are added only when no transaction body is set, as name and value pairs of
      // Strings.
      for (int i = 0; t == null && i < parameters.length; i += 2) {
        method.addParameter((String) parameters[i], (String) parameters[i + 1]);
      }
      int status = client.executeMethod(method);
      if (status != HttpStatus.SC_OK) {
        throw new Exception(url + " answered " + status);
      }
      // A body of length 0 yields null; an unknown length (-1) is still read as an object.
      Object o = method.getResponseContentLength() == 0 ? null : new ObjectInputStream(method.getResponseBodyAsStream()).readObject();
      if (o instanceof TransactException) {
        throw (TransactException) o;
      }
    }
    catch (TransactException e) {
      throw e;
    }
    catch (Exception e) {
      // Other failures, such as a non-200 status, reach the caller wrapped in a TransactException.
      throw new TransactException(e);
    }
    finally {
      method.releaseConnection();
    }
  }
}
