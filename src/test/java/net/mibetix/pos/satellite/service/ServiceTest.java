/*
 * Integration test of the POS service. start builds a fresh Derby database from the schema and
 * test rows, starts the StandIns servers on 8090 and the web app on 8080, and keeps the live
 * servlet and a responder in static fields. The tests act as a terminal over HTTP, as a browser
 * over the websocket, and through direct calls on the servlet. Some tests change the shared state
 * by restarting StandIns or re-initialising the servlet.
 */
package net.mibetix.pos.satellite.service;

import static org.junit.Assert.*;

import com.google.gson.*;

import de.mibetix.pay.beans.PayTransaction;
import de.mibetix.pos.beans.*;
import de.mibetix.pos.db.replication.RepStoreVRSalesInv;
import de.mibetix.pos.db.transactions.*;
import de.mibetix.pos.rating.PosRatingEngine;

import java.io.*;
import java.lang.reflect.*;
import java.net.URI;
import java.nio.file.*;
import java.security.Signature;
import java.sql.*;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.*;

import javax.servlet.http.HttpServletResponse;
import javax.websocket.*;

import net.ixvavel.common.beans.PageConfig;
import net.taldatec.rest.client.*;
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

@ClientEndpoint
public class ServiceTest {

  static Server standIns;
  static Servlet servlet;
  static StringWriter answered = new StringWriter();
  static Servlet.HttpObjJsonServletResponder responder;

  @BeforeClass
  public static void start() throws Exception {
    IO.delete(new File("target/test"));
    System.setProperty("pos.db", "target/test/db");
    System.setProperty("catalina.base", "target/test");
    // The schema script must run before the rows script.
    Connection c = DriverManager.getConnection("jdbc:derby:target/test/db;create=true;user=pos_db");
    for (String sql : new String[] {"src/main/sql/pos_db.sql", "src/test/resources/rows.sql"}) {
      ij.runScript(c, new FileInputStream(sql), "UTF-8", System.out, "UTF-8");
    }
    standIns = StandIns.start(8090);
    Server server = new Server(8080);
    WebAppContext context = new WebAppContext("src/main/webapp", "/");
    context.setOverrideDescriptor("src/test/resources/override-web.xml");
    context.setConfigurations(new Configuration[] {new WebInfConfiguration(), new WebXmlConfiguration(), new EnvConfiguration(), new PlusConfiguration()});
    WebSocketServerContainerInitializer.configure(context, (servletContext, container) -> container.addEndpoint(Servlet.class));
    server.setHandler(context);
    server.start();
    Thread.currentThread().setContextClassLoader(context.getClassLoader());
    // Unwraps the holder to reach the live servlet instance that the tests call directly.
    servlet = (Servlet) ((ServletHolder.Wrapper) context.getServletHandler().getServlet("service").getServlet()).getWrapped();
    PrintWriter w = new PrintWriter(answered);
    // The proxy's getWriter returns a writer into answered, and its other methods return null, so
    // the responder's error text can be checked later.
    responder = (Servlet.HttpObjJsonServletResponder) servlet.getServletResponder((HttpServletResponse) Proxy.newProxyInstance(
        HttpServletResponse.class.getClassLoader(), new Class[] {HttpServletResponse.class}, (p, m, a) -> m.getName().equals("getWriter") ? w : null));
  }

  /**
   * A status other than 200 comes back as an Integer. For cmd= queries, a non-empty answer is
   * deserialized; otherwise it is returned as UTF-8 text.
   */
  static Object post(HttpClient client, String query, Serializable body) throws Exception {
    PostMethod method = new PostMethod("http://localhost:8080/service?" + query);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bytes);
    out.writeObject(body);
    out.flush();
    method.setRequestEntity(new ByteArrayRequestEntity(bytes.toByteArray()));
    int status = client.executeMethod(method);
    byte[] answer = method.getResponseBody();
    return status != 200 ? status : query.startsWith("cmd=") && answer.length > 0 ? new ObjectInputStream(new ByteArrayInputStream(answer))
        .readObject() : new String(answer, "UTF-8");
  }

  /**
   * Checks up to 150 times, 100 ms apart, for about 15 seconds; a RuntimeException counts as not
   * yet true.
   */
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

  /**
   * JUnit makes a new instance for each test, so each test listens on its own queue.
   */
  BlockingQueue<String> messages = new LinkedBlockingQueue<String>();

  @OnMessage
  public void onMessage(String message) {
    messages.add(message);
  }

  BlockingQueue<String> listen() throws Exception {
    ContainerProvider.getWebSocketContainer().connectToServer(this, new URI("ws://localhost:8080/satellitews"));
    return messages;
  }

  @Test
  public void terminalTransactionsAreWrittenAndBackedUpAndReachTheBrowsers() throws Exception {
    BlockingQueue<String> browser = listen();
    HttpClient terminal = new HttpClient();
    EmployeeContract contract = new EmployeeContract(5, 1, new Date(0));
    assertEquals(403, post(terminal, "cmd=execute", new TInsert(contract)));
    assertEquals(403, post(terminal, "cmd=login&type=1&user=cashier&password=wrong&computer=T1", null));
    // Before login this gets an empty answer. After login, even the name ../now.xml must be
    // written into target/test/backups.
    assertEquals("", post(terminal, "reset=backup&name=now.xml", null));
    assertTrue(post(terminal, "cmd=login&type=1&user=cashier&password=cashier-pw&computer=T1", null) instanceof LoginInfo);
    // One hour past the epoch; the expected backup shows it as 01:00:00.0, as it reads in UTC.
    Date ts = new Date(3600000);
    // Each of the eight transactions must touch one row; TUpdate and TDelete keys match only on
    // their non-null fields.
    for (Serializable t : new Serializable[] {new TInsert(contract), new TUpdate(new EmployeeContract(5, 2, ts), new EmployeeContract(5, 1, null)),
        new TInsert(new SalesInv(8, ts)), new RepStoreVRSalesInv(new VrSalesInv(new SalesInv(7, ts))), new TSalesPaymentProcess(7, 2),
        new TSalesPaymentProcess(7, 3), new TCancelSalesInv(7), new TDelete(new EmployeeContract(5, null, null))}) {
      assertEquals(1, post(terminal, "cmd=execute", t));
    }
    assertTrue(((String) post(terminal, "reset=backup&name=../now.xml", null)).contains("now.xml: "));
    assertTrue(new String(Files.readAllBytes(Paths.get("target/test/backups/now.xml"))).contains("<cancelled_flg>0</cancelled_flg></row><row><sales_inv_no>7</sales_inv_no><sales_inv_ts>"
        + "1970-01-01 01:00:00.0</sales_inv_ts><cancelled_flg>1</cancelled_flg><payment_level>3</payment_level></row></table>"));
    String changed = "{\"notify\": \"revenue_changed\"}";
    // Six notifications must arrive in this order, the third scoped to ts, and no seventh within a
    // second.
    for (String m : new String[] {changed, changed, "{\"notify\": \"revenue_changed\", \"scope\": \"" + ts + "\"}", changed, changed, changed}) {
      assertEquals(m, browser.poll(10, TimeUnit.SECONDS));
    }
    assertNull(browser.poll(1, TimeUnit.SECONDS));
    post(terminal, "cmd=logout", null);
    assertEquals(403, post(terminal, "cmd=execute", new TCancelSalesInv(7)));
    assertNull(servlet.authenticate(1, "agent", "AGENT_PASSWORD", "T1"));
    assertTrue(((String) post(terminal, "reset=restore", null)).startsWith("Online restore not possible"));
    assertEquals("", post(terminal, "xml=x&cmd=session&user=cashier&password=cashier-pw", null));
  }

  @Test
  public void jsonLoginChoosesTheOverloadAndRightsFollowPermissions() throws Exception {
    // Only the wrong pin 9 and the wrong password x may give an answer starting with {"m. The
    // query starts with x=1, not cmd=, so post returns text.
    for (String p : new String[] {"cashier-pw", "cashier-pw&terminal=T1&drawer=2", "cashier-pw&id=5&pin=1234", "cashier-pw&id=5&pin=9", "x"}) {
        assertEquals(p.endsWith("9") || p.equals("x"), post(new HttpClient(), "x=1&cmd=session&user=cashier&password=" + p, null).toString().startsWith("{\"m"));
    }
    net.rl.obj.json.transaction.Session max = servlet.authenticate("cashier", "cashier-pw", 6, "5678", "T1", 2);
    assertTrue(new Gson().toJson(max).endsWith("Muster\",\"companyNo\":1,\"terminalCd\":\"T1\",\"drawerNo\":2,\"planetWsUri\":\"ws://localhost:8080/satellitews\"}"));
    // The id 6 session is denied the revenue page, while id 5 with pin 1234 and an empty name and
    // password is allowed it.
    assertFalse(responder.checkRights("revenue", new PageConfig(), max).isAllowed());
    assertTrue(responder.checkRights("revenue", new PageConfig(), servlet.authenticate("", "", 5, "1234", null, null)).isAllowed());
  }

  /**
   * Counts live rating engines, schedulers and pay threads, plus threads named for the StandIns
   * pay websocket.
   */
  static long threads() {
    return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof PosRatingEngine || t instanceof AbstractTaskScheduler
        || t instanceof Servlet.PayThread || t.getName().endsWith(":8090/pay/ws")).count();
  }

  @Test
  public void tasksRunLogFilesOlderThan30DaysGoAndDestroyEndsEveryThread() throws Exception {
    File old = new File("target/test/logs/old.log");
    File young = new File("target/test/logs/young.log");
    old.getParentFile().mkdirs();
    for (File f : new File[] {old, young}) {
      f.createNewFile();
      // 31 and 29 days fall on either side of the 30-day limit; 86400000 ms is one day, and the L
      // keeps the product a long.
      f.setLastModified(System.currentTimeMillis() - (f == old ? 31 : 29) * 86400000L);
    }
    // Zeroes startLogFileDeletionTs on the private scheduler by reflection, after which the old
    // log must go and the young one must stay.
    Field scheduler = Servlet.class.getDeclaredField("posTaskScheduler");
    scheduler.setAccessible(true);
    Field start = scheduler.getType().getDeclaredField("startLogFileDeletionTs");
    start.setAccessible(true);
    start.set(scheduler.get(servlet), 0L);
    servlet.addTask(() -> { });
    assertTrue(await(() -> !old.exists()) && young.exists());
    assertEquals(4, threads());
    servlet.destroy();
    // After destroy, every counted thread must end, and addTask must fail until init restores the
    // four.
    assertTrue(await(() -> threads() == 0));
    try {
      servlet.addTask(() -> { });
      fail();
    }
    catch (Exception e) {
      assertEquals("no task scheduler", e.getMessage());
    }
    servlet.init(servlet.getServletConfig());
    assertEquals(4, threads());
  }

  /**
   * Throws a RuntimeException when the folder is missing or no file matches, which await treats as
   * not yet.
   */
  static File backup(boolean atESafe) {
    return new File("target/test/backups").listFiles(f -> f.getName().startsWith("1_") && new File("target/esafe", f.getName()).exists() == atESafe)[0];
  }

  @Test
  public void backupsScheduledForTheESafeAndAsDerbyFreeze() throws Exception {
    // The first backup must reach target/esafe byte for byte.
    responder.scheduleXMLBackup();
    assertTrue(await(() -> backup(true).getName().startsWith("1_P1_")));
    assertArrayEquals(Files.readAllBytes(backup(true).toPath()), Files.readAllBytes(Paths.get("target/esafe", backup(true).getName())));
    // The StandIns eSafe now refuses the app's login, so this backup must stay local.
    StandIns.esafePassword = "another";
    responder.scheduleXMLBackup();
    assertTrue(await(() -> backup(false) != null));
    // copy is a one-slot array because the lambda cannot assign a local variable.
    servlet.addTask(servlet.createBackupByDerbyFreezeTask());
    File[] copy = new File[1];
    assertTrue(await(() -> (copy[0] = new File("target/test/backups").listFiles(File::isDirectory)[0].listFiles()[0]) != null));
    Thread.sleep(1000);
    StandIns.esafePassword = "esafe-secret";
    assertFalse(Files.exists(Paths.get("target/esafe", backup(false).getName())));
    // The frozen copy opens as its own database and must hold exactly two users rows.
    ResultSet r = DriverManager.getConnection("jdbc:derby:" + copy[0] + ";user=pos_db").createStatement().executeQuery("select * from users");
    assertTrue(r.next() && r.next() && !r.next());
    assertEquals(0, servlet.executeAgent(new TCancelSalesInv(99)));
  }

  /**
   * Gson's fromJson accepts these unquoted names and values. /pay/enter queues the result and
   * notifies the websocket listeners 200 ms later.
   */
  static PayTransaction enter(String posCd, String id) throws Exception {
    PayTransaction t = new Gson().fromJson("{tenantNo:1,posCd:" + posCd + ",transactionId:" + id + ",terminalCd:T" + id + ",transactionType:2}",
        PayTransaction.class);
    new RestClient("http", "localhost", 8090, "", "").post("/pay/enter", t);
    return t;
  }

  @Test
  public void payResultsAreStoredArchivedAndTold() throws Exception {
    BlockingQueue<String> browser = listen();
    // Only /pay/archive removes results, so the single P9 entry left means both P1 results were
    // archived.
    enter("P1", "1");
    enter("P9", "9");
    enter("P1", "2");
    for (String id : new String[] {"1", "2"}) {
      assertTrue(browser.poll(20, TimeUnit.SECONDS).endsWith("result\", \"transaction-id\": \"" + id + "\" , \"terminal-cd\": \"T" + id + "\"  , \"transaction-type\": 2}"));
    }
    assertTrue(await(() -> StandIns.payResults.size() == 1 && StandIns.payResults.get(0).toString().contains("P9")));
    // Wrong credentials get 401, which the returned map holds as a key.
    assertTrue(new RestClient("http", "localhost", 8090, "pos", "wrong").post("/pay/next", enter("P9", "9")).containsKey(401));
  }

  @Test
  public void trustSignsAndFallsBackWhenDownAndCrsAndPlanetSessionsOpen() throws Exception {
    // The JWS value must verify under the trust public key after URL-safe Base64 decoding.
    Signature s = Signature.getInstance("SHA256withRSA");
    s.initVerify(StandIns.trustKeys.getPublic());
    s.update("machine-4711".getBytes());
    assertTrue(s.verify(Base64.getUrlDecoder().decode(servlet.getJWSSignature("machine-4711"))));
    assertEquals(StandIns.trustSerialHex, servlet.getCertSerialHex());
    assertTrue(servlet.getPlanetSessionString(responder).startsWith("node"));
    // The CRS session is reused until the CRS service forgets it; its check then answers unknown,
    // and a new session is made.
    String first = responder.getCRSSession();
    assertEquals(first, responder.getCRSSession());
    StandIns.crsSessions.clear();
    assertNotEquals(first, responder.getCRSSession());
    // With StandIns down, signing gives null and the serial falls back to 00000000.
    standIns.stop();
    assertNull(servlet.getJWSSignature("machine-4711"));
    assertEquals("00000000", servlet.getCertSerialHex());
    // start keeps the existing key pair, so later signatures still match trustKeys.
    standIns = StandIns.start(8090);
    // A wrong password, and then no settings row, each give a null session and write their own
    // message into answered.
    Statement sql = servlet.getConnection("jdbc/pos").createStatement();
    sql.execute("update crs_settings set password='wrong'");
    StandIns.crsSessions.clear();
    assertNull(responder.getCRSSession());
    assertTrue(answered.toString().endsWith("{\"message\":\"CRS Login nicht möglich\"}"));
    sql.execute("delete from crs_settings");
    assertNull(responder.getCRSSession());
    assertTrue(answered.toString().endsWith("{\"message\":\"Falsche CRS Konfiguration\"}"));
  }
}
