package net.taldatec.client;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;

import net.taldatec.transaction.TransactException;
import net.taldatec.transaction.Transaction;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;

// client of the obj protocol; its HttpClient keeps the session cookie of the login
public class HttpObjClient {

  public static final int LOGGED_IN = 1;

  private HttpClient client = new HttpClient();

  public void login(IObjEventListener listener, String url, Integer userType, String uid, String pwd, String cn) throws TransactException {
    PostMethod method = new PostMethod(url);
    method.addParameter("cmd", "login");
    method.addParameter("type", "" + userType);
    method.addParameter("user", uid);
    method.addParameter("password", pwd);
    method.addParameter("computer", cn);
    call(method);
    ObjEvent e = new ObjEvent(LOGGED_IN);
    if (listener.hasInterestIn(e)) {
      listener.processObjEvent(e);
    }
  }

  public void executeUpload(String url, Transaction t, File file) throws TransactException {
    PostMethod method = new PostMethod(url + "?cmd=upload");
    try {
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(body);
      out.writeObject(t);
      out.write(Files.readAllBytes(file.toPath()));
      out.flush();
      method.setRequestEntity(new ByteArrayRequestEntity(body.toByteArray()));
    }
    catch (Exception e) {
      throw new TransactException(e);
    }
    call(method);
  }

  public void logout(String url) {
    PostMethod method = new PostMethod(url);
    method.addParameter("cmd", "logout");
    try {
      client.executeMethod(method);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    finally {
      method.releaseConnection();
    }
  }

  private Object call(PostMethod method) throws TransactException {
    try {
      int status = client.executeMethod(method);
      if (status != HttpStatus.SC_OK) {
        throw new TransactException(new Exception(method.getURI() + " answered " + status));
      }
      Object o = new ObjectInputStream(method.getResponseBodyAsStream()).readObject();
      if (o instanceof TransactException) {
        throw (TransactException) o;
      }
      return o;
    }
    catch (TransactException e) {
      throw e;
    }
    catch (Exception e) {
      throw new TransactException(e);
    }
    finally {
      method.releaseConnection();
    }
  }
}
