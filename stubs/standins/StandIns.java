// Stand-ins, not the real servers, on localhost:8090: pay service (/pay/enter, next, archive; websocket /pay/ws),
// trust service (/trust), CRS XML online service (/crs), eSafe server (/esafe).
package standins;

import com.google.gson.*;

import de.mibetix.esafe.beans.TPosBackupUpload;

import java.io.*;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.security.*;
import java.util.*;

import javax.servlet.http.*;
import javax.websocket.*;
import javax.websocket.server.ServerEndpoint;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;

public class StandIns {

  public static Server start(int port) throws Exception {
    trustKeys = trustKeys != null ? trustKeys : KeyPairGenerator.getInstance("RSA").generateKeyPair();
    Server server = new Server(new InetSocketAddress("127.0.0.1", port));
    ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
    context.addServlet(PayService.class, "/pay/*");
    context.addServlet(TrustService.class, "/trust");
    context.addServlet(CrsService.class, "/crs");
    context.addServlet(ESafe.class, "/esafe");
    WebSocketServerContainerInitializer.configure(context, (servletContext, container) -> container.addEndpoint(PayService.class));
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
  public static class PayService extends HttpServlet {

    @OnOpen
    public void open(Session session) {
      payListeners.add(session);
    }

    @OnClose
    public void close(Session session) {
      payListeners.remove(session);
    }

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
        if (waiting.get("tenantNo").equals(t.get("tenantNo")) && waiting.get("posCd").equals(t.get("posCd"))) {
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

    // a little later: the satellite waits again by then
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
      String id = UUID.randomUUID().toString();
      if ("login_pos".equals(request.getParameter("cmd"))) {
        if (!"7 pos crs-secret".equals(request.getParameter("saloon_no") + " " + request.getParameter("user_id") + " " + request.getParameter("password"))) {
          response.sendError(HttpServletResponse.SC_FORBIDDEN);
          return;
        }
        crsSessions.add(id);
        response.getWriter().write("<session><session_id>" + id + "</session_id></session>");
      }
      else {
        response.getWriter().write("<pos_check_login>" + (crsSessions.contains(request.getParameter("session_id")) ? "ok" : "unknown") + "</pos_check_login>");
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
          Files.copy(in, f.toPath());
          System.err.println("eSafe stored " + f);
          answer(response, f.getName());
        }
        catch (ClassNotFoundException e) {
          response.sendError(HttpServletResponse.SC_BAD_REQUEST);
        }
      }
      else if ("logout".equals(cmd)) {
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
