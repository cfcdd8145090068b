package net.mibetix.pos.satellite.service;

import static org.junit.Assert.*;

import de.mibetix.pos.beans.*;
import de.mibetix.pos.db.replication.RepStoreVRSalesInv;
import de.mibetix.pos.db.transactions.*;
import de.mibetix.pos.rating.PosRatingEngine;

import java.io.*;
import java.lang.reflect.Field;
import java.sql.*;
import java.util.Date;
import java.util.concurrent.*;

import javax.websocket.CloseReason;
import javax.websocket.Session;

import net.ixvavel.common.beans.PageConfig;
import net.mibetix.pos.satellite.service.client.*;
import net.taldatec.service.LoginInfo;
import net.taldatec.task.AbstractTaskScheduler;
import net.taldatec.transaction.*;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.*;
import org.apache.derby.tools.ij;
import org.eclipse.jetty.plus.webapp.*;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.IO;
import org.eclipse.jetty.webapp.*;
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;
import org.junit.*;

import standins.StandIns;

// the stand-ins and the service in Jetty as the README starts them, on a new Derby database in target/testdb
public class ServiceTest {

  static Server standIns;
  static Servlet servlet;

  @BeforeClass
  public static synchronized void start() throws Exception {
    if (servlet == null) {
      IO.delete(new File("target/testdb"));
      IO.delete(new File("target/esafe"));
      IO.delete(new File("target/test-backups"));
      System.setProperty("pos.db", "target/testdb");
      System.setProperty("catalina.base", "target");
      Connection c = DriverManager.getConnection("jdbc:derby:target/testdb;create=true;user=pos_db");
      ij.runScript(c, new FileInputStream("src/main/sql/pos_db.sql"), "UTF-8", System.out, "UTF-8");
      ij.runScript(c, new FileInputStream("src/test/resources/rows.sql"), "UTF-8", System.out, "UTF-8");
      standIns = StandIns.start(8090);
      Server server = new Server(8080);
      WebAppContext context = new WebAppContext("src/main/webapp", "/");
      context.setOverrideDescriptor("src/test/resources/override-web.xml");
      context.setConfigurations(new Configuration[] {new WebInfConfiguration(), new WebXmlConfiguration(), new EnvConfiguration(),
          new PlusConfiguration()});
      WebSocketServerContainerInitializer.configure(context, (servletContext, container) -> container.addEndpoint(Servlet.class));
      server.setHandler(context);
      server.start();
      Thread.currentThread().setContextClassLoader(context.getClassLoader());
      servlet = (Servlet) ((ServletHolder.Wrapper) context.getServletHandler().getServlet("service").getServlet()).getWrapped();
    }
  }

  static String query(String database, String sql) throws Exception {
    Statement s = DriverManager.getConnection("jdbc:derby:" + database + ";user=pos_db").createStatement();
    String rows = "";
    if (s.execute(sql)) {
      for (ResultSet r = s.getResultSet(); r.next(); rows += ";") {
        for (int i = 1; i <= r.getMetaData().getColumnCount(); i++) {
          rows += (i > 1 ? " " : "") + r.getString(i);
        }
      }
    }
    s.getConnection().close();
    return rows;
  }

  // the obj protocol and its answer, or the HTTP status when it is not 200
  static Object post(HttpClient client, String query, Serializable body) throws Exception {
    PostMethod method = new PostMethod("http://localhost:8080/service?" + query);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bytes);
    out.writeObject(body);
    out.flush();
    method.setRequestEntity(new ByteArrayRequestEntity(bytes.toByteArray()));
    int status = client.executeMethod(method);
    byte[] answer = method.getResponseBody();
    return status != 200 ? status : answer.length == 0 ? "" : query.startsWith("cmd") ? new ObjectInputStream(new ByteArrayInputStream(answer))
        .readObject() : new String(answer, "UTF-8");
  }

  static boolean await(Callable<Boolean> condition) throws Exception {
    for (int i = 0; i < 150; i++, Thread.sleep(100)) {
      try {
        if (condition.call()) {
          return true;
        }
      }
      catch (RuntimeException e) {
      }
    }
    return false;
  }

  // a browser on /satellitews: the messages it receives
  static BlockingQueue<String> listen() throws Exception {
    BlockingQueue<String> messages = new LinkedBlockingQueue<String>();
    WebSocketClient client = new WebSocketClient("ws://localhost:8080/satellitews");
    client.addListener(new IWebSocketClientListener() {

      public void processOpen(Session session) {
        messages.add("open");
      }

      public void processMessage(String message) {
        messages.add(message);
      }

      public void processError(Throwable t) {
      }

      public void processClose(CloseReason reason) {
      }
    });
    client.start();
    assertEquals("open", messages.poll(10, TimeUnit.SECONDS));
    return messages;
  }

  @Test
  public void terminalTransactionsAreWrittenAndReachTheBrowsers() throws Exception {
    BlockingQueue<String> browser = listen();
    HttpClient terminal = new HttpClient();
    EmployeeContract contract = new EmployeeContract(5, 1, new Date(0));
    assertEquals(403, post(terminal, "cmd=execute", new TInsert(contract)));
    assertEquals(403, post(terminal, "cmd=login&type=1&user=cashier&password=wrong&computer=T1", null));
    assertTrue(post(terminal, "cmd=login&type=1&user=cashier&password=cashier-pw&computer=T1", null) instanceof LoginInfo);
    Date ts = new Date(3600000);
    for (Serializable t : new Serializable[] {new TInsert(contract), new TUpdate(new EmployeeContract(5, 2, ts), new EmployeeContract(5, 1, null)),
        new TInsert(new SalesInv(8, ts)), new RepStoreVRSalesInv(new VrSalesInv(new SalesInv(7, ts))), new TSalesPaymentProcess(7, 2),
        new TSalesPaymentProcess(7, 3), new TCancelSalesInv(7)}) {
      assertEquals(1, post(terminal, "cmd=execute", t));
    }
    assertEquals("5 2 1970-01-01 01:00:00.0;", query("target/testdb", "select * from employee_contracts"));
    assertEquals(1, post(terminal, "cmd=execute", new TDelete(new EmployeeContract(5, null, null))));
    assertEquals("7 1 3;8 0 null;", query("target/testdb", "select sales_inv_no, cancelled_flg, payment_level from sales_invs order by 1"));
    String changed = "{\"notify\": \"revenue_changed\"}";
    for (String m : new String[] {changed, changed, "{\"notify\": \"revenue_changed\", \"scope\": \"" + ts + "\"}", changed, changed, changed}) {
      assertEquals(m, browser.poll(10, TimeUnit.SECONDS));
    }
    assertNull(browser.poll(1, TimeUnit.SECONDS));
    post(terminal, "cmd=logout", null);
    assertEquals(403, post(terminal, "cmd=execute", new TCancelSalesInv(7)));
  }

  @Test
  public void agentAndUsersLogInWithTheirPasswordOnly() throws Exception {
    assertNotNull(servlet.authenticate(1, "agent", "AGENT_PASSWORD", "T1"));
    assertNull(servlet.authenticate(1, "agent", "cashier-pw", "T1"));
    assertNull(servlet.authenticate(1, "cashier", "AGENT_PASSWORD", "T1"));
  }

  @Test
  public void jsonLoginChoosesTheOverloadByItsParameters() throws Exception {
    for (String p : new String[] {"cashier-pw", "cashier-pw&terminal=T1&drawer=2", "cashier-pw&terminal=T1&drawer=2&id=5&pin=1234",
        "cashier-pw&id=5&pin=9999", "wrong&terminal=T1&drawer=2"}) {
      String answer = (String) post(new HttpClient(), "x=1&cmd=session&user=cashier&password=" + p, null);
      assertEquals(p.contains("9") || p.contains("wrong"), answer.startsWith("{\"message\""));
    }
    assertTrue(new com.google.gson.Gson().toJson(servlet.authenticate("cashier", "cashier-pw", 6, "5678", "T1", 2)).endsWith(
        "\"employeeNm\":\"Max Muster\",\"companyNo\":1,\"terminalCd\":\"T1\",\"drawerNo\":2,\"planetWsUri\":\"ws://localhost:8080/satellitews\"}"));
  }

  @Test
  public void rightsFollowTheEmployeesPermissions() throws Exception {
    Servlet.HttpObjJsonServletResponder responder = (Servlet.HttpObjJsonServletResponder) servlet.getServletResponder(null);
    net.rl.obj.json.transaction.Session erika = servlet.authenticate("cashier", "cashier-pw", 5, "1234", "T1", 2);
    assertTrue(responder.checkRights("revenue", new PageConfig(), erika).isAllowed());
    assertFalse(responder.checkRights("settings", new PageConfig(), erika).isAllowed());
    assertFalse(responder.checkRights("revenue", new PageConfig(), servlet.authenticate("cashier", "cashier-pw", 6, "5678", "T1", 2)).isAllowed());
  }

  @Test
  public void xmlRequestsGoToTheirHookAndRestoreIsRefused() throws Exception {
    assertTrue(((String) post(new HttpClient(), "reset=restore", null)).startsWith("Online restore not possible"));
    assertEquals("", post(new HttpClient(), "xml=%3Cx%2F%3E&cmd=session&user=cashier&password=cashier-pw", null));
  }

  @Test
  public void tasksRunAndLogFilesOlderThan30DaysGo() throws Exception {
    File old = new File("target/logs/old.log");
    File young = new File("target/logs/young.log");
    old.getParentFile().mkdirs();
    old.createNewFile();
    young.createNewFile();
    old.setLastModified(System.currentTimeMillis() - 31 * 86400000L);
    young.setLastModified(System.currentTimeMillis() - 29 * 86400000L);
    Object scheduler = Servlet.class.getDeclaredField("posTaskScheduler");
    ((Field) scheduler).setAccessible(true);
    scheduler = ((Field) scheduler).get(servlet);
    Field start = scheduler.getClass().getDeclaredField("startLogFileDeletionTs");
    start.setAccessible(true);
    start.set(scheduler, 0L);
    servlet.addTask(() -> { });
    assertTrue(await(() -> !old.exists()) && young.exists());
    try {
      new Servlet().addTask(() -> { });
    }
    catch (Exception e) {
      start = null;
    }
    assertNull(start);
  }

  static long threads() {
    return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof PosRatingEngine || t instanceof AbstractTaskScheduler
        || t instanceof Servlet.PayThread || t.getName().endsWith(":8090/pay/ws")).count();
  }

  @Test
  public void destroyEndsItsThreadsAndInitStartsThemAgain() throws Exception {
    assertEquals(4, threads());
    servlet.destroy();
    assertTrue(await(() -> threads() == 0));
    servlet.init(servlet.getServletConfig());
    assertEquals(4, threads());
  }
}
