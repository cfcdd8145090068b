// Stand-ins, not the real servers, on http://localhost:8090: the pay service (/pay: enter, next, archive; websocket
// /pay/ws), the trust service (/trust: sign, serial), the CRS XML online service (/crs) and the eSafe server (/esafe).
package standins;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.mibetix.esafe.beans.TPosBackupUpload;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyPair;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.Vector;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.websocket.OnClose;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;

public class StandIns {

  public static Server start(int port) throws Exception {
    Server server = new Server(new InetSocketAddress("127.0.0.1", port));
    ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
    context.addServlet(PayService.class, "/pay/*");
    context.addServlet(TrustService.class, "/trust");
    context.addServlet(CrsService.class, "/crs");
    context.addServlet(ESafe.class, "/esafe");
    WebSocketServerContainerInitializer.configure(context, (servletContext, container) -> container.addEndpoint(PayListener.class));
    server.setHandler(context);
    server.start();
    return server;
  }

  public static void main(String[] args) throws Exception {
    start(8090).join();
  }

  public static List<JsonObject> payResults = new Vector<JsonObject>();
  static List<Session> payListeners = new Vector<Session>();

  @ServerEndpoint("/pay/ws")
  public static class PayListener {

    @OnOpen
    public void open(Session session) {
      payListeners.add(session);
    }

    @OnClose
    public void close(Session session) {
      payListeners.remove(session);
    }
  }

  public static class PayService extends HttpServlet {

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
      JsonObject t = JsonParser.parseReader(request.getReader()).getAsJsonObject();
      String path = request.getPathInfo();
      if (path.equals("/enter")) {
        payResults.add(t);
        tellResultsAvailable();
        return;
      }
      if (!("Basic " + Base64.getEncoder().encodeToString("pos:pay-secret".getBytes())).equals(request.getHeader("Authorization"))) {
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        return;
      }
      for (JsonObject waiting : new ArrayList<JsonObject>(payResults)) {
        if (waiting.get("tenantNo").getAsString().equals(t.get("tenantNo").getAsString()) && waiting.get("posCd").equals(t.get("posCd"))) {
          if (path.equals("/archive")) {
            if (!waiting.get("transactionId").equals(t.get("transactionId"))) {
              continue;
            }
            payResults.remove(waiting);
            System.err.println("pay result " + waiting.get("transactionId").getAsString() + " archived");
            if (!payResults.isEmpty()) {
              tellResultsAvailable();
            }
          }
          response.getWriter().write(waiting.toString());
          return;
        }
      }
      response.setStatus(HttpServletResponse.SC_NO_CONTENT);
    }

    // a little later, so that the satellite is waiting again when it hears of it
    private static void tellResultsAvailable() {
      new Timer(true).schedule(new TimerTask() {

        public void run() {
          for (Session s : new ArrayList<Session>(payListeners)) {
            s.getAsyncRemote().sendText("results-available");
          }
        }
      }, 200);
    }
  }

  public static KeyPair trustKeys;

  static {
    try {
      trustKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    }
    catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
  public static String trustSerialHex = new BigInteger(64, new SecureRandom()).toString(16);

  public static class TrustService extends HttpServlet {

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
      try {
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(trustKeys.getPrivate());
        s.update(("" + request.getParameter("value")).getBytes("UTF-8"));
        response.getWriter().write("serial".equals(request.getParameter("cmd")) ? Base64.getEncoder().encodeToString(trustSerialHex.getBytes())
            : Base64.getUrlEncoder().withoutPadding().encodeToString(s.sign()));
      }
      catch (GeneralSecurityException e) {
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.toString());
      }
    }
  }

  public static Set<String> crsSessions = Collections.synchronizedSet(new HashSet<String>());

  public static class CrsService extends HttpServlet {

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
      if ("login_pos".equals(request.getParameter("cmd"))) {
        if (!"7".equals(request.getParameter("saloon_no")) || !"pos".equals(request.getParameter("user_id"))
            || !"crs-secret".equals(request.getParameter("password"))) {
          response.sendError(HttpServletResponse.SC_FORBIDDEN);
          return;
        }
        String id = UUID.randomUUID().toString();
        crsSessions.add(id);
        response.getWriter().write("<session><session_id>" + id + "</session_id></session>");
      }
      else {
        String state = crsSessions.contains(request.getParameter("session_id")) ? "ok" : "unknown";
        response.getWriter().write("<pos_check_login>" + state + "</pos_check_login>");
      }
    }
  }

  public static String esafePassword = "esafe-secret";

  public static class ESafe extends HttpServlet {

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
      String cmd = request.getParameter("cmd");
      if ("login".equals(cmd) && "pos".equals(request.getParameter("user")) && esafePassword.equals(request.getParameter("password"))) {
        request.getSession().setAttribute("user", "pos");
        answer(response, "logged in");
      }
      else if ("upload".equals(cmd) && request.getSession(false) != null) {
        ObjectInputStream in = new ObjectInputStream(request.getInputStream());
        try {
          File f = new File("target/esafe", new File(((TPosBackupUpload) in.readObject()).getFileName()).getName());
          f.getParentFile().mkdirs();
          Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
          System.err.println("eSafe stored " + f);
          answer(response, f.getName());
        }
        catch (ClassNotFoundException e) {
          response.sendError(HttpServletResponse.SC_BAD_REQUEST);
        }
      }
      else if ("logout".equals(cmd) && request.getSession(false) != null) {
        request.getSession().invalidate();
      }
      else {
        response.sendError(HttpServletResponse.SC_FORBIDDEN);
      }
    }

    private void answer(HttpServletResponse response, String s) throws IOException {
      ObjectOutputStream out = new ObjectOutputStream(response.getOutputStream());
      out.writeObject(s);
      out.flush();
    }
  }
}
