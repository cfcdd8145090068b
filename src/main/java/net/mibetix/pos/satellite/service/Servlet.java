/*
 * Runs a point-of-sale satellite service. It serves HTTP JSON and XML requests, takes WebSocket
 * sessions at /satellitews, and runs background workers. init starts a rating engine and a task
 * scheduler that prunes old log files, creates the WebSocket manager, and, when configured, starts
 * a thread that polls a pay service for e-cash results and stores them. Logins are checked against
 * the users and employees tables, and backups are written by a Derby freeze or as XML and
 * optionally uploaded. Helper methods keep a shared CRS session, fetch a planet session and get
 * signatures from a trust service; destroy stops the workers.
 */
package net.mibetix.pos.satellite.service;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import de.obj.db.task.BackupByDerbyFreezeTask;
import de.mibetix.catalog.Catalog;
import de.mibetix.catalog.JdbcCatalog;
import de.mibetix.db.RestoreByXMLStructure;
import de.mibetix.esafe.beans.TPosBackupUpload;
import de.mibetix.pay.beans.PayTransaction;
import de.mibetix.pos.beans.EmployeeContract;
import de.mibetix.pos.cache.PosCache;
import de.mibetix.pos.client.JSONClient;
import de.mibetix.pos.db.replication.RepStoreVRSalesInv;
import de.mibetix.pos.db.transactions.CRSSettings;
import de.mibetix.pos.db.transactions.TCancelSalesInv;
import de.mibetix.pos.db.transactions.TCheckPermissions;
import de.mibetix.pos.db.transactions.TSalesPaymentProcess;
import de.mibetix.pos.db.transactions.TUpdateEcashTransaction;
import de.mibetix.pos.interfaces.ICRSSessionProvider;
import de.mibetix.pos.rating.IRatingEngineProvider;
import de.mibetix.pos.rating.IServletProvider;
import de.mibetix.pos.rating.PosRatingEngine;
import de.mibetix.xml.client.XMLOnlineClient;
import de.mibetix.xml.client.XMLOnlineException;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import javax.naming.NamingException;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.websocket.CloseReason;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import net.taldatec.client.HttpObjClient;
import net.taldatec.client.IObjEventListener;
import net.taldatec.client.ObjEvent;
import net.taldatec.rest.client.JsonDate;
import net.taldatec.rest.client.RestClient;
import net.taldatec.service.HttpJsonObjCacheServlet;
import net.taldatec.service.LoginInfo;
import net.taldatec.task.AbstractTaskScheduler;
import net.taldatec.task.ITask;
import net.taldatec.task.ITaskProvider;
import net.taldatec.task.TaskInfo;
import net.taldatec.transaction.Cache;
import net.taldatec.transaction.ITrustProvider;
import net.taldatec.transaction.TDelete;
import net.taldatec.transaction.TInsert;
import net.taldatec.transaction.TUpdate;
import net.taldatec.transaction.TransactException;
import net.taldatec.transaction.Transaction;
import net.taldatec.transaction.XMLData;
import net.rl.obj.json.transaction.ErrorMessage;
import net.rl.obj.json.transaction.IBackupScheduler;
import net.rl.obj.json.transaction.IResponder;
import net.rl.obj.json.transaction.SessionHash;
import net.ixvavel.common.beans.ICheckRights;
import net.ixvavel.common.beans.PageConfig;
import net.mibetix.pos.satellite.service.client.IWebSocketClientListener;
import net.mibetix.pos.satellite.service.client.WebSocketClient;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;

@ServerEndpoint("/satellitews")
public class Servlet extends HttpJsonObjCacheServlet implements IServletProvider, ITrustProvider, ITaskProvider {

  /**
   * XML declaration prefix, declaring UTF-8 encoding, for callers that build XML documents.
   */
  public static final String header = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

  private static final long serialVersionUID = 1L;
  private PosRatingEngine ratingEngine;

  private PosTaskScheduler posTaskScheduler = null;
  
  /**
   * Cached CRS session id shared by all requests; read and replaced only through the synchronized
   * getCRSSessionString and the requestCRSLogin it calls.
   */
  private String crsSessionId = null;
  
  /**
   * Stays null unless the pay-ws-uri property is set and non-empty when init runs.
   */
  private PayThread payThread;
  
 
  /**
   * Scheduler whose createTasks adds a log cleanup task at most once per ten hours; tasks handed
   * over through Servlet.addTask run on it as well.
   */
  private class PosTaskScheduler extends AbstractTaskScheduler {

    /**
     * Starts at construction time, so the first cleanup runs about ten hours after startup, not
     * immediately.
     */
    private long startLogFileDeletionTs = System.currentTimeMillis();
    
    @SuppressWarnings("unused")
    public void createTasks() {
      long now = System.currentTimeMillis();
      // 3600000 * 10 is 36,000,000 ms, which is ten hours; the int product fits well below
      // Integer.MAX_VALUE.
      if (now > startLogFileDeletionTs + 3600000 * 10) {
        startLogFileDeletionTs = now;
        // 30 * 86400000L is 2,592,000,000 ms, which is thirty days; the L suffix is needed because
        // the value exceeds the int range. Log files last modified more than thirty days before
        // now are deleted.
        addTask(new FileDeleteByTimestampFromDirectory(getTomcatLogDirectory(), new Date(now - 30 * 86400000L)));
      }
    }
  }

  /**
   * Queues a task on the POS scheduler. It throws once destroy has cleared the scheduler, and also
   * before init has created it.
   */
  public void addTask(ITask task) throws Exception {
    if (posTaskScheduler != null) {
      posTaskScheduler.addTask(task);
    }
    else {
      throw new Exception("no task scheduler");
    }
  }

  public String getTomcatLogDirectory() {
    // If catalina.base is unset, string concatenation yields a path beginning with "null". The
    // following lines only print candidate paths to stderr for diagnosis.
    String directoryPath = System.getProperty("catalina.base") + File.separator + "logs";
    System.err.println(directoryPath);
    System.err.println(this.getServletContext().getRealPath(File.separator + "logs/"));
    System.err.println(this.getServletContext().getRealPath(File.separator));
    System.err.println(System.getProperty("catalina.base"));
    return directoryPath;
  }

  /**
   * One-shot task that removes plain files older than a cutoff from a single directory;
   * subdirectories and their contents are not touched.
   */
  private class FileDeleteByTimestampFromDirectory implements ITask {

    private String directoryPath;
    private Date deleteBeforeTs;

    public FileDeleteByTimestampFromDirectory(String directoryPath, Date deleteBeforeTs) {
      this.deleteBeforeTs = deleteBeforeTs;
      this.directoryPath = directoryPath;
    }

    /**
     * Any failure, including a null listFiles result when the directory cannot be read, is caught
     * and printed, so the task never throws to the scheduler.
     */
    private void deleteFiles() {

      try {
        if (directoryPath != null) {

          System.err.println("check: " + directoryPath);
          File f = new File(directoryPath);
          System.err.println("check: " + f.getAbsolutePath() + " " + f.getName());

          if (f.isDirectory()) {

            for (File file : f.listFiles()) {
              // Both the age and the isFile test must pass; directories are skipped even when they
              // are old.
              if (file.lastModified() < deleteBeforeTs.getTime() && file.isFile()) {
                System.err.println("deleted: " + file.getAbsolutePath() + " " + file.getName());
                file.delete();
              }
            }
          }
        }
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }

    @Override
    public int getKind() {
      return 120;
    }

    @Override
    public void execute() throws Exception {
      deleteFiles();

    }

    @Override
    public String getTaskIdentifier() {
      return "FileDeleteByTimestampFromDirectory";
    }

    @Override
    public void setStop(boolean b) {
    }

    @Override
    public boolean isStop() {
      return false;
    }

    @Override
    public TaskInfo getTaskInfo() {
      return null;
    }

  }

  /**
   * The cache created here is a PosCache, which is what the cache served to responders holds.
   */
  @Override
  protected Cache createCache() throws TransactException {
    return new PosCache();
  }

  /**
   * Startup order matters: super.init must run first so that getProperty and getIntProperty see
   * the servlet configuration. Numeric properties missing here default to 0.
   */
  public void init(ServletConfig config) throws ServletException {
    super.init(config);

  
    this.ratingEngine = new PosRatingEngine(this, new Integer(this.getIntProperty("tenant-no", 0)), this.getProperty("pos-cd"), new Integer(this.getIntProperty(
        "company-no", 0)), new Integer(this.getIntProperty("department-no", 0)), new Integer(this.getIntProperty("businessunit-no", 0)));
    this.ratingEngine.start();
    this.posTaskScheduler = new PosTaskScheduler();
    this.posTaskScheduler.start();
    // The WebSocket manager is registered as a transaction listener, so completed transactions can
    // be turned into push notices by createWSMessage.
    this.wsManager = new WSManager(this);
    this.addTransactionListener(this.wsManager);
    

    
    // The pay thread opens its own WebSocket client to pay-ws-uri and only runs when that property
    // is non-empty.
    if (this.getProperty("pay-ws-uri") != null && !this.getProperty("pay-ws-uri").isEmpty()) {
      this.payThread = new PayThread(this.getProperty("pay-ws-uri"));
      this.payThread.start();
    }
    
    
    // Prints the default locale and every JVM system property to stderr at startup.
    System.err.println("used default locale: "+ Locale.getDefault());
    Properties p = System.getProperties();
    for (Enumeration enuProp = p.propertyNames(); enuProp.hasMoreElements();) {
      String propertyName = (String) enuProp.nextElement();
      String propertyValue = p.getProperty(propertyName);
      System.err.println(propertyName + ": " + propertyValue);
    }

  }
  
  /**
   * All four WebSocket callbacks delegate to wsManager and do nothing while it is null, that is
   * before init has run and after destroy has cleared it.
   */
  @OnOpen
  public void onOpen(Session session) {
    if (this.wsManager != null) {
      wsManager.openWSInstance(session);
    }
  }

  @OnMessage
  public void onMessage(Session session, String message) {
    if (this.wsManager != null) {
      wsManager.messageWSInstance(session, message);      
    }
  }

  @OnError
  public void onError(Session session, Throwable t) {
    if (this.wsManager != null) {
      wsManager.errorWSInstance(session, t);      
    }
  }

  @OnClose
  public void onClose(Session session, CloseReason reason) {
    if (this.wsManager != null) {
      wsManager.closeWSInstance(session, reason);      
    }
  }
  
  
  /**
   * Worker that fetches finished e-cash transactions from the pay service, stores each one locally
   * and archives it remotely. A WebSocket client to the pay service wakes it early; otherwise it
   * polls once a minute.
   */
  public class PayThread extends Thread implements IWebSocketClientListener {
    
    private WebSocketClient client;
    private boolean stop;
    /**
     * Doubles as the monitor that run waits on and that the listener callbacks and shutdown
     * notify; in this class it is filled only by run itself.
     */
    private Vector<PayTransaction> queue = new Vector<PayTransaction>();
    
    /**
     * The client is started before this thread registers as its listener. The thread itself does
     * not run until start is called from init.
     */
    public PayThread(String uriString) {
      this.client = new WebSocketClient(uriString);
      this.client.start();
      this.client.addListener(this);
    }
    
    /**
     * Each round waits up to 60 seconds or until notified, asks the pay service for the next
     * transaction, then stores it outside the lock so the WebSocket callbacks are not blocked
     * during database and network work.
     */
    public void run() {

      while (!this.stop) {
        PayTransaction transaction = null;
        synchronized (queue) {
          if (this.queue.isEmpty()) {
            try {
              this.queue.wait(60000);
            }
            catch (InterruptedException e) {
            }
            // loadTransaction may return null; the null goes into the queue, is removed on the
            // next line and is then skipped by the null check below.
            if (!this.stop && this.queue.isEmpty()) {
              this.queue.add(loadTransaction());
            }
          }
          if (this.queue.size() > 0) {
            transaction = this.queue.remove(0);
          }
          
        }
        // Checked after leaving the lock so that a shutdown during the wait ends the loop without
        // storing anything.
        if (this.stop) {
          break;
        }
        if (transaction != null) {
          try {
            storeTransaction(transaction);
          }
          catch (Exception e) {
            e.printStackTrace();
          }
          catch (Error e) {
            e.printStackTrace();
          }
        }
      }
    }

    /**
     * Posts a PayTransaction carrying only tenant number and POS code to pay-service-next-path.
     * The result is parsed only when the response map holds an HTTP 200 entry. It returns null on
     * connection failure, on non-200 status and on unparsable JSON.
     */
    private PayTransaction loadTransaction() {      
      LinkedHashMap<Integer, String>r = null;
      try {
        PayTransaction t = new PayTransaction();
        t.setTenantNo(Servlet.this.getIntProperty("tenant-no", 0));
        t.setPosCd(Servlet.this.getProperty("pos-cd"));
        RestClient c = new RestClient(Servlet.this.getProperty("pay-service-protocol"), Servlet.this.getProperty("pay-service-host"), Servlet.this.getIntProperty("pay-service-port", 8080), Servlet.this.getProperty("pay-service-user"), Servlet.this.getProperty("pay-service-password"));
        r = c.post(Servlet.this.getProperty("pay-service-next-path"), t);
      }
      catch (Exception e) {
        e.printStackTrace();
      }
      catch (Error e) {
        e.printStackTrace();
      }
      finally {
        // RestClient.post appears to key the body by status code, so r.get(200) is the JSON body.
        // JsonDate lets Gson read the date fields.
        if( r != null && r.containsKey(HttpStatus.SC_OK)) {
          Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new JsonDate()).create();
          PayTransaction res = null;
          try {
            res = gson.fromJson(r.get(HttpStatus.SC_OK), PayTransaction.class);
          }
          catch (JsonSyntaxException jsex) {          
            jsex.printStackTrace();
          }  
          return res;
        }
      }
      return null;
    }
    
    /**
     * Applies the fetched result locally via a TUpdateEcashTransaction, then always posts its
     * transaction id to pay-service-archive-path. A successful archive prints a FINISHED line.
     */
    @SuppressWarnings("unused")
    private void storeTransaction(PayTransaction transaction) {
      LinkedHashMap<Integer, String>r = null;
      
      TUpdateEcashTransaction uet = new TUpdateEcashTransaction();
      uet.setPayTransaction(transaction);
      
      try {
        // If this throws TransactException, the stack trace is printed and the finally block below
        // still archives the transaction remotely.
        executeAgent(uet);
        return ;
      } catch (TransactException tex) {
        tex.printStackTrace();
        return ;
      }
      finally {
        // the transaction is archived at the pay service whatever the local outcome
        try {
          PayTransaction t = new PayTransaction();
          t.setTenantNo(Servlet.this.getIntProperty("tenant-no", 0));
          t.setPosCd(Servlet.this.getProperty("pos-cd"));
          t.setTransactionId(transaction.getTransactionId());
          RestClient c = new RestClient(Servlet.this.getProperty("pay-service-protocol"), Servlet.this.getProperty("pay-service-host"), Servlet.this.getIntProperty("pay-service-port", 8080), Servlet.this.getProperty("pay-service-user"), Servlet.this.getProperty("pay-service-password"));
          r = c.post(Servlet.this.getProperty("pay-service-archive-path"), t);
        }
        catch (Exception e) {
          e.printStackTrace();
        }
        catch (Error e) {
          e.printStackTrace();
        }
        finally {
          if( r != null && r.containsKey(HttpStatus.SC_OK)) {
            Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new JsonDate()).create();
            PayTransaction res = null;
            try {
              res = gson.fromJson(r.get(HttpStatus.SC_OK), PayTransaction.class);
            }
            catch (JsonSyntaxException jsex) {          
              jsex.printStackTrace();
            }  
            if (res != null) {
              System.out.println("Pay ("+res.getTransactionId()+") FINISHED!");
            }
          }  
        }
      }
    }

    /**
     * Opening the connection wakes run so that it polls at once instead of waiting out the
     * remaining timeout.
     */
    public void processOpen(Session session) {
      synchronized (this.queue) {
        this.queue.notifyAll();
      }
    }

    /**
     * Only the exact text "results-available" triggers an early poll; any other message is
     * ignored.
     */
    public void processMessage(String message) {
      synchronized (this.queue) {
        if (message.equals("results-available")) {
          this.queue.notifyAll();
        }
      }
      
    }

    public void processError(Throwable t) {

      
    }

    public void processClose(CloseReason reason) {

      
    }
    
    /**
     * Sets stop, detaches and shuts down the client, then notifies the queue so that a run blocked
     * in wait wakes, sees stop and exits.
     */
    public void shutdown() {
      this.stop = true;
      if (this.client != null) {
        this.client.removeListener(this);
        this.client.shutdown();
        this.client = null;
      }
      synchronized (this.queue) {
        this.queue.notifyAll();
      }
      
    }
  }
  
  /**
   * Maps selected transactions to JSON notices for WebSocket clients. Sales, cancellations and
   * employee-contract inserts, updates and deletes yield revenue_changed; an e-cash update yields
   * the pay result with its ids and type. Anything unmatched falls through to the superclass.
   */
  @Override
  public String createWSMessage(Serializable o) {
    if (o != null) {
      if (o instanceof Transaction) {
        // The scope value is the sales invoice timestamp in Date.toString form, for example
        // revenue_changed with the invoice's date text as its scope.
        if (o instanceof RepStoreVRSalesInv) {
          RepStoreVRSalesInv vr = (RepStoreVRSalesInv) o;
          Date d = vr.getVrSalesInv().getSalesInv().getSalesInvTs();
          return "{\"notify\": \"revenue_changed\", \"scope\": \"" + d + "\"}";
        }
        else if (o instanceof TSalesPaymentProcess) {
          TSalesPaymentProcess vr = (TSalesPaymentProcess) o;
          // Only payment processes at level 3 produce a notice; other levels fall through to
          // super.createWSMessage.
          if (vr.getLevel() != null && vr.getLevel().intValue() == 3) {
            return "{\"notify\": \"revenue_changed\"}";
          }
        }
        else if (o instanceof TUpdateEcashTransaction) {
          TUpdateEcashTransaction tr = (TUpdateEcashTransaction) o;
          // transaction-type is written unquoted, so its value appears in the JSON as given by its
          // toString form.
          return "{\"notify\": \"ecash_transaction_pay_result\", \"transaction-id\": \"" + tr.getPayTransaction().getTransactionId() + "\" , \"terminal-cd\": \"" + tr.getPayTransaction().getTerminalCd() + "\"  , \"transaction-type\": " + tr.getPayTransaction().getTransactionType() + "}";
        }
        else if (o instanceof TCancelSalesInv) {
            return "{\"notify\": \"revenue_changed\"}";
        }
        else if (o instanceof TInsert) {
          TInsert vr = (TInsert) o;
          if (vr.getRow() instanceof EmployeeContract) {
            return "{\"notify\": \"revenue_changed\"}";
          }
        }
        else if (o instanceof TUpdate) {
          TUpdate vr = (TUpdate) o;
          if (vr.getRow() instanceof EmployeeContract ) {
            return "{\"notify\": \"revenue_changed\"}";
          }
        }
        else if (o instanceof TDelete) {
          TDelete vr = (TDelete) o;
          if (vr.getKey() instanceof EmployeeContract) {
            return "{\"notify\": \"revenue_changed\"}";
          }
        }
      }
      else if (o instanceof Byte) {
      }
    }
    // Also reached for null input and for transactions that matched a type but not its extra
    // condition.
    return super.createWSMessage(o);
  }

  private void createTables(Connection c, PrintWriter w) {
    PosCache pc = (PosCache) this.getCache();
    Catalog sl = pc.getCatalog();
    try {
      sl.createTables(c, 2, false, w);
    }
    catch (SQLException e) {
      e.printStackTrace();
    }
  }

  private void createKeys(Connection c, PrintWriter w) {
    PosCache pc = (PosCache) this.getCache();
    Catalog sl = pc.getCatalog();
    try {
      sl.createIndices(c, 2, false, w);
      sl.createForeignKeys(c, 2, false, w);
    }
    catch (SQLException e) {
      e.printStackTrace();
    }
  }

  private void dropDatabaseContent(Connection c, PrintWriter w) {

    JdbcCatalog jdbcCatalog = new JdbcCatalog();
    try {
      Catalog catalog = jdbcCatalog.load(c, 2, "pos_db");
      catalog.dropViews(c, 2, false, w);
      catalog.dropIndices(c, 2, false, w);
      catalog.dropForeignKeys(c, 2, false, w);
      catalog.dropTables(c, 2, false, w);
    }
    catch (Exception e1) {
      e1.printStackTrace();
    }
  }

  /**
   * Derby freeze backup that writes into a per-month subdirectory of backup-dir and reports its
   * progress to stderr.
   */
  public class PosBackupByDerbyFreezeTask extends BackupByDerbyFreezeTask {

    private SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");
    private SimpleDateFormat monthDirectory = new SimpleDateFormat("yyyy-MM");
    /**
     * Captured once when the task is built, so the directory name and the file name share the same
     * moment.
     */
    private Date date = new Date();

    @Override
    protected Connection getConnection() throws Exception {
      return Servlet.this.getConnection(Servlet.this.getProperty("datasource-name"));
    }

    @Override
    protected void closeConnection(Connection c) {
      Servlet.this.closeConnection(c);
    }

    @Override
    protected String getBackupDir() {
      // Directory is backup-dir plus "/" plus the yyyy-MM month, so a month's backups share one
      // folder.
      return Servlet.this.getProperty("backup-dir") + "/" + this.monthDirectory.format(date);
    }

    /**
     * Tenant number, an underscore, the POS code, the millisecond timestamp and "_freeze", with no
     * separator before the timestamp. For example, tenant 5 and POS code P1 give "5_P1", then the
     * timestamp, then "_freeze".
     */
    protected String getFileName() {
      return Servlet.this.getIntProperty("tenant-no", 0) + "_" + Servlet.this.getProperty("pos-cd") + 
               this.fileNameFormat.format(date) + "_freeze";
    }

    @Override
    protected PrintWriter getPrintWriter() {
      return new PrintWriter(System.err);
    }

    /**
     * Only flushes and does not close, because the writer wraps System.err and closing it would
     * close System.err for the whole JVM.
     */
    @Override
    protected void closePrintWriter(PrintWriter w) {
      if (w != null) {
        w.flush();
      }
    }

    @Override
    protected String getDataBaseLocation() {
      return Servlet.this.getProperty("databaseLocation");
    }

  }

  /**
   * XML backup of the pos_db schema whose file name is prefixed with tenant and POS code; the
   * finished file may be uploaded to the esafe service.
   */
  public class PosBackupByXMLStructureTask extends BackupByXMLStructureTask {

    public PosBackupByXMLStructureTask() {
      super();
    }

    @Override
    protected String getFileName() {
      return Servlet.this.getIntProperty("tenant-no", 0) + "_" + Servlet.this.getProperty("pos-cd") + super.getFileName();
    }

    /**
     * Returns null when the catalog of pos_db cannot be loaded over the given connection; the
     * failure is printed, not thrown.
     */
    @Override
    protected Catalog getCatalog(Connection c) {
      JdbcCatalog jdbcCatalog = new JdbcCatalog();
      try {
        return jdbcCatalog.load(c, 2, "pos_db");
      }
      catch (Exception e1) {
        e1.printStackTrace();
        return null;
      }
    }

    /**
     * One upload of a backup file. start begins an asynchronous login, and the upload happens in
     * processObjEvent when the login event arrives, followed by logout.
     */
    private class Transfer implements IObjEventListener {

      private HttpObjClient c = new HttpObjClient();
      private File file;
      private String url = Servlet.this.getProperty("esafe-url");
      private String uid;
      private String pwd;
      private String cn;

      public Transfer(File file, String url, String uid, String pwd, String cn) {
        this.file = file;
        this.url = url;
        this.uid = uid;
        this.pwd = pwd;
        this.cn = cn;
      }

      /**
       * Login failure is only printed; no event follows, so nothing is uploaded.
       */
      public void start() {
        try {
          System.err.println("Transfer Backup " + file.getAbsolutePath() + " " + url + " " + uid);
          c.login(this, url, new Integer(1), uid, pwd, cn);
        }
        catch (TransactException e) {
          e.printStackTrace();
        }
      }

      /**
       * Accepts every event; processObjEvent then filters by type.
       */
      public boolean hasInterestIn(ObjEvent e) {
        return true;
      }

      public void processObjEvent(ObjEvent e) {
        System.err.println(e);
        // event type 1: login completed, upload the backup file
        if (e.getType() == 1) {
          try {
            TPosBackupUpload t = new TPosBackupUpload();
            t.getEsafeStation().setTenantNo(new Integer(1));
            t.getEsafeStation().setOwnerCd(Servlet.this.getProperty("esafe-owner-cd"));
            t.getEsafeStation().setSiteCd(Servlet.this.getProperty("esafe-site-cd"));
            t.getEsafeStation().setStationCd(Servlet.this.getProperty("esafe-station-cd"));
            t.setEsafeContextCd("pos-backup");
            // Context name is "TG", the tenant-no property, "-" and the POS code, so tenant 5 and
            // POS P1 give "TG5-P1".
            t.setEsafeContextNm("TG" + Servlet.this.getProperty("tenant-no") + "-" + Servlet.this.getProperty("pos-cd"));
            t.setFileCd(this.file.getName());
            t.setFileName(this.file.getName());
            t.setFileTs(new Date(this.file.lastModified()));
            c.executeUpload(this.url, t, this.file);
          }
          catch (TransactException ex) {
            ex.printStackTrace();
          }
          finally {
            c.logout(this.url);
          }
        }
      }

    }

    /**
     * Skips the upload when esafe-url is missing or blank. The station code property is passed as
     * the client name for the login.
     */
    protected void transferBackup(File f) {

      System.err.println("Transfer Backup " + f.getAbsolutePath());
      String url = Servlet.this.getProperty("esafe-url");
      System.err.println("Transfer Backup " + f.getAbsolutePath() + " " + url);
      if (url != null && !url.trim().isEmpty()) {
        Transfer transfer = new Transfer(f, url, Servlet.this.getProperty("esafe-uid"), Servlet.this.getProperty("esafe-pwd"), Servlet.this
            .getProperty("esafe-station-cd"));
        transfer.start();
      }
    }
  }

  /**
   * Immediate XML backup that writes to the given writer and file name, reading the same pos_db
   * catalog as the scheduled variant.
   */
  public class PosImmediateBackupByXMLStructureTask extends ImmediateBackupByXMLStructureTask {

    public PosImmediateBackupByXMLStructureTask(PrintWriter w, String fileName) {
      super(w, fileName);
    }

    @Override
    protected Catalog getCatalog(Connection c) {
      JdbcCatalog jdbcCatalog = new JdbcCatalog();
      try {
        return jdbcCatalog.load(c, 2, "pos_db");
      }
      catch (Exception e1) {
        e1.printStackTrace();
        return null;
      }
    }
  }

  public BackupByXMLStructureTask createBackupByXMLStructureTask() {
    return new PosBackupByXMLStructureTask();
  }

  public ImmediateBackupByXMLStructureTask createImmediateBackupByXMLStructureTask(PrintWriter w, String fileName) {
    return new PosImmediateBackupByXMLStructureTask(w, fileName);
  }

  public BackupByDerbyFreezeTask createBackupByDerbyFreezeTask() {
    return new PosBackupByDerbyFreezeTask();
  }

  /**
   * A user named "agent" is checked against the agent-password property and gets user id 0 without
   * a database lookup. Every other user must match a row in users by login name and password and
   * gets user id 1. null means the login is rejected.
   */
  protected LoginInfo authenticate(Integer userType, String userName, String password, String computerName) throws TransactException {
    if (userName.equals("agent")) {
      if (password.equals(this.getProperty("agent-password"))) {
        LoginInfo loginInfo = new LoginInfo();
        loginInfo.setUserId(new Integer(0));
        loginInfo.setUserNm("agent");
        return loginInfo;
      }
      else {
        return null;
      }
    }

    // Result set, statement and connection are closed in reverse order of opening in the finally
    // block, on success, on rejection and on exception.
    Connection c = null;
    PreparedStatement ps = null;
    ResultSet r = null;
    try {
      c = this.getConnection(this.getProperty("datasource-name"));
      ps = c.prepareStatement("select login_nm from users where login_nm=? and password=?");
      ps.setString(1, userName);
      ps.setString(2, password);
      r = ps.executeQuery();
      if (r.next()) {
        LoginInfo loginInfo = new LoginInfo();
        loginInfo.setUserId(new Integer(1));
        loginInfo.setUserNm(r.getString(1));
        return loginInfo;
      }
      else {
        return null;
      }
    }
    catch (SQLException ex) {
      throw new TransactException(ex);
    }
    catch (NamingException ex) {
      throw new TransactException(ex);
    }
    finally {
      close(r);
      close(ps);
      closeConnection(c);
    }

  }

  protected LoginInfo Xauthenticate(Integer userType, String userName, String password, String computerName) throws TransactException {
    LoginInfo loginInfo = new LoginInfo();
    loginInfo.setUserId(new Integer(1));
    loginInfo.setUserNm("DEV");
    System.err.println(">> LOGIN");
    return loginInfo;
  }

  /**
   * Echoes each statement to stderr before running it; the statement is closed even when execution
   * fails.
   */
  protected void execSQL(Connection c, String sql) throws SQLException {
    Statement s = null;
    try {
      s = c.createStatement();
      System.err.println(sql);
      s.execute(sql);
    }
    finally {
      close(s);
    }
  }

  @Override
  protected void processXMLRequest(HttpServletRequest request, XMLData xmlData, HttpServletResponse response) throws IOException {
  }

  private Object backupRestoreSemaphore = new Object();

  /**
   * A "reset" parameter selects a maintenance action. backup needs a name and a logged-in session;
   * restore only returns a notice. Both return without further handling, and all other requests go
   * to the XML handler first, then to the superclass.
   */
  protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    String rc = request.getParameter("reset");
    if (rc != null) {
      if (rc.equals("backup")) {
        String fn = request.getParameter("name");
        // getSession(false) does not create a session, so callers without one fail the login
        // check. The branch still returns with an empty response.
        if (fn != null && loggedIn(request.getSession(false))) {
          // The semaphore serializes backups, so two requests never write at the same time.
          synchronized (this.backupRestoreSemaphore) {
            Connection c = null;
            try {
              // new File(fn).getName() drops any directory part of the requested name, so the
              // backup file is always written directly into backup-dir.
              this.backupDatabase(response.getWriter(), new File(this.getProperty("backup-dir"), new File(fn).getName()).getPath());
            }
            finally {
              this.closeConnection(c);
            }
          }
        }

        return;
      }
      if (rc.equals("restore")) {
        PrintWriter w = response.getWriter();
        w.println("Online restore not possible anymore. Please use db-tool without active Tomcat Server.");
        w.flush();
        return;
      }
    }
    if (this.serviceXMLRequest(request, response) == true) {
      return;
    }
    super.service(request, response);
  }

  private void addRestoreKeys(RestoreByXMLStructure restoreByXMLStructure) {
    restoreByXMLStructure.addKeyReplacement("tenant_no", new Integer(this.getIntProperty("tenant-no", 1)));
    restoreByXMLStructure.addKeyReplacement("pos_cd", this.getProperty("pos-cd", "1"));
    restoreByXMLStructure.addKeyReplacement("company_no", new Integer(this.getIntProperty("company-no", 1)));
    restoreByXMLStructure.addKeyReplacement("department_no", new Integer(this.getIntProperty("department-no", 1)));
    restoreByXMLStructure.addKeyReplacement("businessunit_no", new Integer(this.getIntProperty("businessunit-no", 1)));

  }
  /**
   * Stops workers before super.destroy. The WebSocket manager is removed as a listener before it
   * is shut down, so no new notices reach it, and each field is set to null so the WebSocket
   * callbacks and addTask stop using it.
   */
  public void destroy() {

    if (this.posTaskScheduler != null) {
      this.posTaskScheduler.shutDown();
      this.posTaskScheduler = null;
    }

    if (this.ratingEngine != null) {
      this.ratingEngine.shutDown();
      this.ratingEngine = null;
    }

    if (this.wsManager != null) {
      this.removeTransactionListener(this.wsManager);
      wsManager.shutdown();
      wsManager = null;
    }
    
    if (this.payThread != null) {
      this.payThread.shutdown();
      this.payThread = null;
    }

    super.destroy();
  }


  public void init() throws ServletException {
    super.init();
  }
  
  
  @Override
  public AbstractHttpObjJsonServletResponder getServletResponder(HttpServletResponse response) {
    return new HttpObjJsonServletResponder(response);
  }

  /**
   * Per-response responder that gives request handlers access to the servlet's cache, rating
   * engine, task scheduler, permission check, backup scheduling and CRS session.
   */
  protected class HttpObjJsonServletResponder extends AbstractHttpObjJsonServletResponder implements IRatingEngineProvider, ICheckRights, ITaskProvider, IBackupScheduler, ICRSSessionProvider {

    public HttpObjJsonServletResponder(HttpServletResponse response) {
      super(response);

    }

    public Cache getCache() {
      return Servlet.this.getCache();
    }

    public PosRatingEngine getRatingEngine() {
      return Servlet.this.getRatingEngine();
    }

    /**
     * Runs a TCheckPermissions agent for this tenant, company and POS, and returns the PageConfig
     * it yields for the page and session.
     */
    public PageConfig checkRights(String pageName, PageConfig pageConfig, net.rl.obj.json.transaction.Session jsSession) throws TransactException {
      TCheckPermissions tCheckPermissions = new TCheckPermissions();
      tCheckPermissions.setJsSession(jsSession);
      tCheckPermissions.setPageConfig(pageConfig);
      tCheckPermissions.setPageName(pageName);
      tCheckPermissions.setTenantNo(Servlet.this.getIntProperty("tenant-no", 0));
      tCheckPermissions.setCompanyNo(Servlet.this.getIntProperty("company-no", 0));
      tCheckPermissions.setPosCd(Servlet.this.getProperty("pos-cd"));
      return (PageConfig) executeAgent(tCheckPermissions);
    }

    public void addTask(ITask task) throws Exception {
      Servlet.this.addTask(task);
    }

    /**
     * Queues an XML backup on the POS scheduler; it throws if the scheduler is not running.
     */
    public void scheduleXMLBackup() throws Exception {
      this.addTask(Servlet.this.createBackupByXMLStructureTask());
    }
    
    public String getCRSSession() {
      return Servlet.this.getCRSSessionString(this);
    }

  }

  /**
   * Looks up the user by login name and password. On a match it builds a session whose user number
   * is 1, whose name fields both hold the login name and which carries the stored password, plus
   * the planet WebSocket URI from webSocketUri or its default. Returns null when no row matches.
   */
  protected net.rl.obj.json.transaction.Session authenticate(String userName, String password) throws Exception {
    Connection c = null;
    PreparedStatement ps = null;
    ResultSet r = null;
    try {
      c = this.getConnection(this.getProperty("datasource-name"));
      ps = c.prepareStatement("select login_nm, password from users where login_nm=? and password=?");
      ps.setString(1, userName);
      ps.setString(2, password);
      System.err.println("username: " + userName);
      r = ps.executeQuery();
      if (r.next()) {
        System.err.println("found username: " + userName);
        net.rl.obj.json.transaction.Session session = new net.rl.obj.json.transaction.Session(new Integer(1), r.getString(1), r.getString(1), r.getString(2));
        session.setPlanetWsUri(getProperty("webSocketUri", "ws://10.8.10.53:5000/d3p20/satellitews"));
        return session;
      }
      else {
        return null;
      }
    }
    catch (SQLException ex) {
      throw new TransactException(ex);
    }
    catch (NamingException ex) {
      throw new TransactException(ex);
    }
    finally {
      close(r);
      close(ps);
      closeConnection(c);
    }

  }
  
  /**
   * Synchronized, so concurrent callers share one login. With no id it logs in. Otherwise it asks
   * the CRS whether the id is still valid and logs in again unless the answer is exactly "ok".
   * Exceptions from the check are printed and leave the current id in place.
   */
  public synchronized String getCRSSessionString(IResponder response) {
    CRSSettings s = new CRSSettings();
    
    if (this.crsSessionId == null) {
      try {
        this.crsSessionId = requestCRSLogin(response, s);
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }
    else {
      try {
        s.getSettings(response);
        // The settings are reloaded on every check, so a changed CRS URL takes effect without a
        // restart.
        LinkedHashMap<String, Object> x = XMLOnlineClient.xmlPosCheckLogin(s.getURL(), this.crsSessionId);
        if  (x.get("pos_check_login") == null || ! x.get("pos_check_login").equals("ok")) {
          this.crsSessionId = null;
          this.crsSessionId = requestCRSLogin(response, s);
        }
      }
      catch (XMLOnlineException e) {
        e.printStackTrace();
      }
      catch (TransactException e) {
        e.printStackTrace();
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }
    return this.crsSessionId;
  }
  
  /**
   * Logs in to planet-url as satellite-user with planet-password and returns the session hash. It
   * returns null when planet-url is unset, when the call fails or when the result is not a
   * SessionHash. Nothing is cached, so each call logs in again.
   */
  public String getPlanetSessionString(IResponder response) {
    String planetSessionId = null;
    JSONClient client = new JSONClient();
    Object x = null;
    if (this.getProperty("planet-url") != null) {
      try {
        x = client.authenticate(this.getProperty("planet-url"), "satellite-user", this.getProperty("planet-password"), SessionHash.class.getName());
      }
      catch (Exception e) {
        e.printStackTrace();
      }
      if (x != null && x instanceof SessionHash) {
        SessionHash sh = (SessionHash) x;
        planetSessionId = sh.getSessionHash();
      }
    }
    return planetSessionId;
  }

  /**
   * Writes the new id into crsSessionId as well as returning it. On a settings or login failure it
   * sends an ErrorMessage through the responder and returns null, which the caller then stores.
   */
  private String requestCRSLogin(IResponder response, CRSSettings s) throws IOException {
    try {
      s.getSettings(response);
    }
    catch (TransactException e) {
      e.printStackTrace();
      ErrorMessage errMsg = new ErrorMessage();
      errMsg.setMessage("Falsche CRS Konfiguration");
      response.respond(errMsg);
      return null;
    }

    
    try {
      // The saloon number is turned into a string by concatenation with an empty string; the
      // session id is read from the session.session_id key of the response.
      LinkedHashMap<String, Object> x = XMLOnlineClient.xmlLoginPos(s.getURL(), "" + s.getSaloonNo(), s.getUser_id(), s.getPassword(), "203.0.113.4");
      crsSessionId = (String) x.get("session.session_id");

    }
    catch (Exception e) {
      e.printStackTrace();
      ErrorMessage errMsg = new ErrorMessage();
      errMsg.setMessage("CRS Login nicht m\u00f6glich");
      response.respond(errMsg);
      return null;
    }
    return crsSessionId;

  }

  public PosRatingEngine getRatingEngine() {
    return ratingEngine;
  }

  /**
   * Same users lookup as the two-argument overload, and also records the terminal code and drawer
   * number in the session.
   */
  protected net.rl.obj.json.transaction.Session authenticate(String userName, String password, String terminalCd, Integer drawerNo) throws Exception {
    Connection c = null;
    PreparedStatement ps = null;
    ResultSet r = null;
    try {
      c = this.getConnection(this.getProperty("datasource-name"));
      ps = c.prepareStatement("select login_nm, password from users where login_nm=? and password=?");
      ps.setString(1, userName);
      ps.setString(2, password);
      System.err.println("username: " + userName);
      r = ps.executeQuery();
      if (r.next()) {
        System.err.println("found username: " + userName);
        net.rl.obj.json.transaction.Session session = new net.rl.obj.json.transaction.Session(new Integer(1), r.getString(1), r.getString(1), r.getString(2));
        session.setTerminalCd(terminalCd);
        session.setDrawerNo(drawerNo);
        session.setPlanetWsUri(getProperty("webSocketUri", "ws://10.8.10.53:5000/d3p20/satellitews"));
        return session;
      }
      else {
        return null;
      }
    }
    catch (SQLException ex) {
      throw new TransactException(ex);
    }
    catch (NamingException ex) {
      throw new TransactException(ex);
    }
    finally {
      close(r);
      close(ps);
      closeConnection(c);
    }

  }

  /**
   * Checks the employee number and PIN against the employees table. userName and password are
   * placed in the session as given, without being checked here. The session takes the company
   * number, the nickname or full name, the terminal, the drawer and the planet WebSocket URI.
   */
  protected net.rl.obj.json.transaction.Session authenticate(String userName, String password, Integer id, String pin, String terminalCd, Integer drawerNo) throws Exception {
    Connection c = null;
    PreparedStatement ps = null;
    ResultSet r = null;
    try {
      c = this.getConnection(this.getProperty("datasource-name"));
      ps = c.prepareStatement("select employee_no, pincode, company_no, employee_nm ,employee_nick_nm from employees where employee_no=? and pincode=? ");
      // setInt unboxes id, so a null id throws NullPointerException before any query runs.
      ps.setInt(1, id);
      ps.setString(2, pin);
      r = ps.executeQuery();
      if (r.next()) {
        net.rl.obj.json.transaction.Session session = new net.rl.obj.json.transaction.Session(new Integer(1), userName, userName, password, new Integer(r.getInt(1)), r.getString(2));
        String name = r.getString(5);
        // A nickname that is null or only whitespace falls back to the full name; for example, a
        // nickname of " " uses employee_nm.
        if (name == null || name.trim().isEmpty()) {
          name = r.getString(4);
        }
        session.setCompanyNo(new Integer(r.getInt(3)));
        session.setEmployeeNm(name);
        session.setTerminalCd(terminalCd);
        session.setDrawerNo(drawerNo);
        session.setPlanetWsUri(getProperty("webSocketUri", "ws://10.8.10.53:5000/d3p20/satellitews"));
        return session;
      }
      else {
        return null;
      }
    }
    catch (SQLException ex) {
      throw new TransactException(ex);
    }
    catch (NamingException ex) {
      throw new TransactException(ex);
    }
    finally {
      close(r);
      close(ps);
      closeConnection(c);
    }

  }

  
  public String getAesKey() {
    return getProperty("aes-key");
  }

  /**
   * Sends a GET to trust-url with cmd=sign and the URL-encoded data; for example, "a b" is sent as
   * value=a+b. Automatic retries are disabled. It returns null on any non-200 status, otherwise
   * the trimmed response body.
   */
  public String getTrustSignature(String data) throws HttpException, IOException {

    HttpClient client = new HttpClient();
    GetMethod method = new GetMethod(this.getProperty("trust-url") + "?cmd=sign&value=" + URLEncoder.encode(data, "UTF-8"));
    method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(0, false));

    int statusCode = client.executeMethod(method);
    if (statusCode != HttpStatus.SC_OK) {
      return null;
    }

    String s = method.getResponseBodyAsString();
    if (s != null) {
      s = s.trim();
    }
    return s;

  }

  /**
   * Requests cmd=serial from trust-url. On non-200 it falls back to the cert-serial property;
   * otherwise it Base64-decodes the trimmed body and reads the bytes as UTF-8. A body that is not
   * valid Base64 makes the decoder throw IllegalArgumentException.
   */
  public String getTrustCertSerialHex() throws HttpException, IOException {
    HttpClient client = new HttpClient();
    GetMethod method = new GetMethod(this.getProperty("trust-url") + "?cmd=serial");
    log(method.getPath());
    method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(0, false));

    int statusCode = client.executeMethod(method);
    if (statusCode != HttpStatus.SC_OK) {
      return this.getProperty("cert-serial", "00000000");
    }

    String encoded = method.getResponseBodyAsString();
    log("SERIAL "+encoded);
    return new String(Base64.getDecoder().decode(encoded.trim()), "UTF-8");
  }
  
  /**
   * Uses the cert-serial property, with its default, when the trust service cannot be reached; the
   * non-200 fallback is handled inside getTrustCertSerialHex.
   */
  public String getCertSerialHex() {
    try {
      return this.getTrustCertSerialHex();
    }
    catch (HttpException e) {
      e.printStackTrace();
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    return this.getProperty("cert-serial", "00000000");
  }

  /**
   * Returns null when the trust service cannot be reached or answers with a non-200 status.
   */
  public String getJWSSignature(String machineCode) {
    try {
      return getTrustSignature(machineCode);
    }
    catch (HttpException e) {
      e.printStackTrace();
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * An empty at-pos-cd is treated the same as a missing one and returns null; getAlgSig applies
   * the same rule to at-alg-sig.
   */
  public String getPosNm() {
    String s = this.getProperty("at-pos-cd", null);
    if (s == null || s.isEmpty()) {
      return null;
    }
    return s;
  }

  public String getAlgSig() {
    String s = this.getProperty("at-alg-sig", null);
    if (s == null || s.isEmpty()) {
      return null;
    }
    return s;
  }



}
