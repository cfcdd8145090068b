package net.mibetix.pos.satellite.service;

import static org.junit.Assert.*;

import com.google.gson.*;

import de.mibetix.pay.beans.PayTransaction;

import java.io.*;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.security.Signature;
import java.util.*;
import java.util.concurrent.*;

import javax.servlet.http.HttpServletResponse;

import net.taldatec.rest.client.*;

import org.apache.commons.httpclient.HttpClient;
import org.junit.*;

import standins.StandIns;

// backups, pay results, trust, CRS and planet, with the stand-ins
public class OutsideServicesTest {

  static Servlet servlet;
  static StringWriter answered = new StringWriter();
  static Servlet.HttpObjJsonServletResponder responder;

  @BeforeClass
  public static void start() throws Exception {
    ServiceTest.start();
    servlet = ServiceTest.servlet;
    PrintWriter w = new PrintWriter(answered);
    responder = (Servlet.HttpObjJsonServletResponder) servlet.getServletResponder((HttpServletResponse) Proxy.newProxyInstance(
        HttpServletResponse.class.getClassLoader(), new Class[] {HttpServletResponse.class}, (p, m, a) -> m.getName().equals("getWriter") ? w : null));
  }

  @Test
  public void immediateBackupWritesEveryTableAsXml() throws Exception {
    assertTrue(((String) ServiceTest.post(new HttpClient(), "reset=backup&name=target/now.xml", null)).contains("now.xml: "));
    String xml = new String(Files.readAllBytes(new File("target/now.xml").toPath()), "UTF-8");
    assertTrue(xml.contains("<table name=\"USERS\"><row><login_nm>cashier</login_nm><password>cashier-pw</password></row>"));
  }

  // an XML backup kept here that the eSafe has, or has not
  static File backup(boolean atESafe) {
    return new File("target/test-backups").listFiles(f -> f.isFile() && new File("target/esafe", f.getName()).exists() == atESafe)[0];
  }

  @Test
  public void scheduledBackupArrivesAtTheESafeOrStaysWhenRefused() throws Exception {
    responder.scheduleXMLBackup();
    assertTrue(ServiceTest.await(() -> backup(true).getName().startsWith("1_P1_")));
    assertArrayEquals(Files.readAllBytes(backup(true).toPath()), Files.readAllBytes(new File("target/esafe", backup(true).getName()).toPath()));
    StandIns.esafePassword = "another";
    responder.scheduleXMLBackup();
    assertTrue(ServiceTest.await(() -> backup(false) != null));
    Thread.sleep(500);
    StandIns.esafePassword = "esafe-secret";
    assertTrue(backup(false).exists() && !new File("target/esafe", backup(false).getName()).exists());
  }

  @Test
  public void freezeBackupCopiesAnOpenableDatabase() throws Exception {
    servlet.addTask(servlet.createBackupByDerbyFreezeTask());
    File[] copy = new File[1];
    assertTrue(ServiceTest.await(() -> (copy[0] = new File("target/test-backups").listFiles(File::isDirectory)[0].listFiles()[0]) != null));
    Thread.sleep(1000);
    assertEquals("2;", ServiceTest.query(copy[0].getPath(), "select count(*) from users"));
    assertEquals(1, servlet.executeAgent(new net.taldatec.transaction.TInsert(new de.mibetix.pos.beans.SalesInv(9, null))));
  }

  static PayTransaction enter(String posCd, String id) throws Exception {
    PayTransaction t = new Gson().fromJson("{tenantNo:1,posCd:" + posCd + ",transactionId:" + id + ",terminalCd:T" + id + ",transactionType:2}",
        PayTransaction.class);
    new RestClient("http", "localhost", 8090, "", "").post("/pay/enter", t);
    return t;
  }

  @Test
  public void payResultsAreStoredArchivedAndTold() throws Exception {
    BlockingQueue<String> browser = ServiceTest.listen();
    enter("P1", "1");
    enter("P9", "9");
    enter("P1", "2");
    String told = "{\"notify\": \"ecash_transaction_pay_result\", \"transaction-id\": \"%s\" , \"terminal-cd\": \"T%s\"  , \"transaction-type\": 2}";
    assertEquals(String.format(told, "1", "1"), browser.poll(20, TimeUnit.SECONDS));
    assertEquals(String.format(told, "2", "2"), browser.poll(20, TimeUnit.SECONDS));
    assertTrue(ServiceTest.await(() -> StandIns.payResults.size() == 1 && StandIns.payResults.get(0).toString().contains("P9")));
    assertEquals("1 T1 2;2 T2 2;", ServiceTest.query("target/testdb", "select * from ecash_transactions order by 1"));
    assertTrue(new RestClient("http", "localhost", 8090, "pos", "wrong").post("/pay/next", enter("P9", "9")).containsKey(401));
  }

  @Test
  public void jsonDateGoesBothWays() {
    Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new JsonDate()).create();
    String json = gson.toJson(new Date(1234567890123L));
    assertEquals(new Date(1234567890123L), gson.fromJson(json, Date.class));
    assertTrue(json.matches("\"2009-02-1\\dT\\d\\d:31:30\\.123.*\""));
  }

  @Test
  public void trustSignsAndFallsBackWhenDown() throws Exception {
    Signature s = Signature.getInstance("SHA256withRSA");
    s.initVerify(StandIns.trustKeys.getPublic());
    s.update("machine-4711".getBytes("UTF-8"));
    assertTrue(s.verify(Base64.getUrlDecoder().decode(servlet.getJWSSignature("machine-4711"))));
    assertEquals(StandIns.trustSerialHex, servlet.getCertSerialHex());
    assertEquals("P1 R1 change-me", servlet.getPosNm() + " " + servlet.getAlgSig() + " " + servlet.getAesKey());
    ServiceTest.standIns.stop();
    try {
      assertNull(servlet.getJWSSignature("machine-4711"));
      assertEquals("00000000", servlet.getCertSerialHex());
    }
    finally {
      ServiceTest.standIns = StandIns.start(8090);
    }
  }

  @Test
  public void crsSessionIsKeptRenewedOrRefused() throws Exception {
    String first = responder.getCRSSession();
    assertTrue(StandIns.crsSessions.contains(first));
    assertEquals(first, responder.getCRSSession());
    StandIns.crsSessions.clear();
    String second = responder.getCRSSession();
    assertTrue(StandIns.crsSessions.contains(second) && !second.equals(first));
    ServiceTest.query("target/testdb", "update crs_settings set password='wrong'");
    StandIns.crsSessions.clear();
    assertNull(responder.getCRSSession());
    assertTrue(answered.toString().endsWith("{\"message\":\"CRS Login nicht möglich\"}"));
    ServiceTest.query("target/testdb", "delete from crs_settings");
    assertNull(responder.getCRSSession());
    assertTrue(answered.toString().endsWith("{\"message\":\"Falsche CRS Konfiguration\"}"));
  }

  @Test
  public void planetSessionIsTheJsonLoginsHash() throws Exception {
    assertTrue(servlet.getPlanetSessionString(responder).startsWith("node"));
  }
}
