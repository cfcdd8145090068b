/*
 * Base servlet that serves two protocols at one address. The obj protocol carries java-serialized
 * transactions and keeps its login in the HTTP session; the JSON protocol logs in with cmd=session
 * and answers through a subclass responder. init creates and loads the Cache once. executeAgent
 * runs each transaction on its own connection from the JNDI data source, commits or rolls it back,
 * and then notifies registered WSManagers. Inner classes add the JSON responder, websocket session
 * tracking and XML table dumps for backups.
 */
package net.taldatec.service;

import com.google.gson.Gson;

import java.io.*;
import java.sql.*;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.Date;

import javax.naming.*;
import javax.servlet.*;
import javax.servlet.http.*;
import javax.sql.DataSource;
import javax.websocket.CloseReason;

import de.mibetix.catalog.Catalog;
import net.rl.obj.json.transaction.*;
import net.taldatec.task.ITask;
import net.taldatec.transaction.*;

public abstract class HttpJsonObjCacheServlet extends HttpServlet {

  // static: the websocket container makes a new instance of the servlet class for every connection
  protected static WSManager wsManager;

  /**
   * Created and loaded in init before any request is served; init fails with ServletException if
   * either step throws.
   */
  private Cache cache;
  /**
   * Iterated as a copy in executeAgent, so a listener may unregister while it is being notified.
   */
  private Vector<WSManager> transactionListeners = new Vector<WSManager>();

  protected abstract Cache createCache() throws TransactException;

  protected abstract void processXMLRequest(HttpServletRequest request, XMLData xmlData, HttpServletResponse response) throws IOException;

  public abstract AbstractHttpObjJsonServletResponder getServletResponder(HttpServletResponse response);

  public abstract ImmediateBackupByXMLStructureTask createImmediateBackupByXMLStructureTask(PrintWriter w, String fileName);

  protected abstract LoginInfo authenticate(Integer userType, String userName, String password, String computerName) throws TransactException;

  protected abstract Session authenticate(String userName, String password) throws Exception;

  protected abstract Session authenticate(String userName, String password, String terminalCd, Integer drawerNo) throws Exception;

  protected abstract Session authenticate(String userName, String password, Integer id, String pin, String terminalCd, Integer drawerNo) throws Exception;

  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    Connection c = null;
    try {
      cache = createCache();
      // The data source comes from the init parameter datasource-name; the connection is closed in
      // finally even when loading fails.
      c = getConnection(getProperty("datasource-name"));
      cache.load(c);
    }
    catch (Exception e) {
      throw new ServletException(e);
    }
    finally {
      closeConnection(c);
    }
  }

  public Cache getCache() {
    return cache;
  }

  public String getProperty(String name) {
    return getInitParameter(name);
  }

  public String getProperty(String name, String defaultValue) {
    // A missing init parameter gives the default; an empty value is returned as it is.
    return getProperty(name) != null ? getProperty(name) : defaultValue;
  }

  public int getIntProperty(String name, int defaultValue) {
    // A non-numeric value throws NumberFormatException instead of falling back to the default.
    return getProperty(name) != null ? Integer.parseInt(getProperty(name)) : defaultValue;
  }

  public Connection getConnection(String name) throws NamingException, SQLException {
    // Looks the name up under java:comp/env, e.g. "jdbc/pos" resolves to java:comp/env/jdbc/pos;
    // each call opens a new connection, which the caller must close.
    return ((DataSource) new InitialContext().lookup("java:comp/env/" + name)).getConnection();
  }

  public void closeConnection(Connection c) {
    close(c);
  }

  /**
   * Ignores null and only prints close failures, so it can run in finally blocks without hiding an
   * earlier exception.
   */
  public void close(AutoCloseable a) {
    try {
      if (a != null) {
        a.close();
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public Object executeAgent(Transaction t) throws TransactException {
    Connection c = null;
    Object result;
    try {
      c = getConnection(getProperty("datasource-name"));
      // With auto-commit off, all statements of the transaction form one unit, committed only
      // after execute returns normally.
      c.setAutoCommit(false);
      result = t.execute(c);
      c.commit();
    }
    catch (Exception e) {
      try {
        // c is null if getConnection failed; the exception from rollback is swallowed and the
        // original failure is rethrown.
        c.rollback();
      }
      catch (Exception ex) {
      }
      // A TransactException passes through unchanged; any other exception is wrapped.
      throw e instanceof TransactException ? (TransactException) e : new TransactException(e);
    }
    finally {
      closeConnection(c);
    }
    // Listeners are told only after a successful commit, because a failed transaction throws
    // before this point.
    for (WSManager l : new ArrayList<WSManager>(transactionListeners)) {
      l.transactionExecuted(t);
    }
    return result;
  }

  public void addTransactionListener(WSManager l) {
    transactionListeners.add(l);
  }

  public void removeTransactionListener(WSManager l) {
    transactionListeners.remove(l);
  }

  public String createWSMessage(Serializable o) {
    // Returns null, and WSManager.transactionExecuted sends nothing for a null message, so
    // websocket clients get no notifications unless a subclass overrides this.
    return null;
  }

  public void backupDatabase(PrintWriter w, String fileName) {
    try {
      // Failures are printed to w instead of thrown, and w is flushed in either case.
      createImmediateBackupByXMLStructureTask(w, fileName).execute();
    }
    catch (Exception e) {
      e.printStackTrace(w);
    }
    w.flush();
  }

  public boolean serviceXMLRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
    // Returns false without touching the response when there is no xml parameter, leaving the
    // request to the caller.
    if (request.getParameter("xml") == null) {
      return false;
    }
    processXMLRequest(request, new XMLData(request.getParameter("xml")), response);
    return true;
  }

  // obj protocol (java-serialized, the login in the HTTP session) and JSON protocol (cmd=session)
  protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    // Prefixing "" turns a missing cmd into the string "null", which matches no command and falls
    // through to HttpServlet's default handling.
    String cmd = "" + request.getParameter("cmd");
    if (cmd.equals("session")) {
      serviceSession(request, response);
      return;
    }
    if (!cmd.matches("login|execute|logout")) {
      super.service(request, response);
      return;
    }
    // Only login may create an HTTP session; for execute and logout a missing session stays null,
    // and loggedIn rejects it.
    HttpSession httpSession = request.getSession(cmd.equals("login"));
    Object answer;
    try {
      if (cmd.equals("login")) {
        // A missing or non-numeric type throws NumberFormatException, which is caught below and
        // sent back as a TransactException.
        answer = authenticate(Integer.valueOf(request.getParameter("type")), request.getParameter("user"), request.getParameter("password"),
            request.getParameter("computer"));
        // A null LoginInfo removes the attribute and leads to the 403 below.
        httpSession.setAttribute("loginInfo", answer);
      }
      else if (!loggedIn(httpSession)) {
        answer = null;
      }
      else if (cmd.equals("execute")) {
        // The request body is one serialized Transaction; its result, or the TransactException
        // from executeAgent, is serialized back.
        answer = executeAgent((Transaction) new ObjectInputStream(request.getInputStream()).readObject());
      }
      else {
        // Logout invalidates the session and writes no body.
        httpSession.invalidate();
        return;
      }
    }
    catch (TransactException e) {
      answer = e;
    }
    catch (Exception e) {
      answer = new TransactException(e);
    }
    // null covers both a request that is not logged in and a login that returned no LoginInfo.
    if (answer == null) {
      response.sendError(HttpServletResponse.SC_FORBIDDEN);
      return;
    }
    // Exceptions are serialized as answers, not thrown, so the client receives them as objects.
    ObjectOutputStream out = new ObjectOutputStream(response.getOutputStream());
    out.writeObject(answer);
    out.flush();
  }

  protected boolean loggedIn(HttpSession s) {
    // Logged in means a session that carries a non-null loginInfo attribute, set by the login
    // command.
    return s != null && s.getAttribute("loginInfo") != null;
  }

  private void serviceSession(HttpServletRequest request, HttpServletResponse response) throws IOException {
    String user = request.getParameter("user");
    String password = request.getParameter("password");
    String terminal = request.getParameter("terminal");
    Session session = null;
    try {
      // The parameters present choose the authenticate overload: id selects the PIN form,
      // otherwise terminal selects the terminal form, otherwise user and password are used alone.
      // drawer is optional; a non-numeric drawer or id throws and counts as a failed login.
      Integer drawer = request.getParameter("drawer") != null ? Integer.valueOf(request.getParameter("drawer")) : null;
      if (request.getParameter("id") != null) {
        session = authenticate(user, password, Integer.valueOf(request.getParameter("id")), request.getParameter("pin"), terminal, drawer);
      }
      else if (terminal != null) {
        session = authenticate(user, password, terminal, drawer);
      }
      else {
        session = authenticate(user, password);
      }
    }
    catch (Exception e) {
      // The failure is only printed; session stays null, so the client gets the error message.
      e.printStackTrace();
    }
    IResponder responder = getServletResponder(response);
    if (session == null) {
      ErrorMessage errMsg = new ErrorMessage();
      // A constant failure text is sent as JSON instead of an HTTP error status.
      errMsg.setMessage("Anmeldung fehlgeschlagen");
      responder.respond(errMsg);
      return;
    }
    // Stores the Session in the HTTP session, creating one if needed, and returns that session's
    // id as the hash for later requests.
    request.getSession().setAttribute("session", session);
    responder.respond(new SessionHash(request.getSession().getId()));
  }

  /**
   * Inner class, so each responder is bound to one servlet instance; subclasses create it in
   * getServletResponder.
   */
  public abstract class AbstractHttpObjJsonServletResponder implements IResponder {

    private HttpServletResponse response;

    public AbstractHttpObjJsonServletResponder(HttpServletResponse response) {
      this.response = response;
    }

    public void respond(Object o) throws IOException {
      response.setContentType("application/json;charset=UTF-8");
      // Uses a plain Gson, so Date fields use Gson's default format, not JsonDate.
      response.getWriter().write(new Gson().toJson(o));
      response.getWriter().flush();
    }

    public Object executeAgent(Transaction t) throws TransactException {
      // Lets a transaction such as CRSSettings run through the servlet's executeAgent when all it
      // has is a responder.
      return HttpJsonObjCacheServlet.this.executeAgent(t);
    }
  }

  public class WSManager {

    /**
     * Open websocket sessions that are notified of transactions; each loop copies the list before
     * iterating.
     */
    private Vector<javax.websocket.Session> sessions = new Vector<javax.websocket.Session>();

    public WSManager(HttpJsonObjCacheServlet servlet) {
    }

    public void openWSInstance(javax.websocket.Session session) {
      sessions.add(session);
    }

    public void messageWSInstance(javax.websocket.Session session, String message) {
      System.err.println("websocket message: " + message);
    }

    public void errorWSInstance(javax.websocket.Session session, Throwable t) {
      sessions.remove(session);
    }

    public void closeWSInstance(javax.websocket.Session session, CloseReason reason) {
      sessions.remove(session);
    }

    public void transactionExecuted(Transaction t) {
      String message = createWSMessage(t);
      // A failed send drops that session through errorWSInstance and continues, so one broken
      // client does not stop the others.
      for (javax.websocket.Session session : new ArrayList<javax.websocket.Session>(sessions)) {
        try {
          // With a null message, nothing is sent to any session.
          if (message != null) {
            session.getBasicRemote().sendText(message);
          }
        }
        catch (Exception e) {
          errorWSInstance(session, e);
        }
      }
    }

    public void shutdown() {
      // The servlet's close prints failures instead of throwing, so every session gets a close
      // attempt before the list is cleared.
      for (javax.websocket.Session session : new ArrayList<javax.websocket.Session>(sessions)) {
        close(session);
      }
      sessions.clear();
    }
  }

  public abstract class BackupByXMLStructureTask implements ITask {

    /**
     * Captured once when the object is created, so getFileName returns the same
     * _yyyy-MM-dd-HH-mm-ss-SSS.xml name on every call.
     */
    private Date date = new Date();

    protected String getFileName() {
      return "_" + new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS").format(date) + ".xml";
    }

    protected abstract Catalog getCatalog(Connection c);

    protected void transferBackup(File f) {
    }

    public void execute() throws Exception {
      // The backup-dir init parameter is the parent; if it is null, the name is relative to the
      // working directory.
      File f = new File(getProperty("backup-dir"), getFileName());
      System.err.println("XML backup " + f.getAbsolutePath() + ": " + write(f) + " rows");
      transferBackup(f);
    }

    protected int write(File f) throws Exception {
      int rows = 0;
      // Creates any missing parent directories; if they cannot be made, opening the PrintWriter
      // throws.
      f.getAbsoluteFile().getParentFile().mkdirs();
      Connection c = getConnection(getProperty("datasource-name"));
      PrintWriter w = new PrintWriter(f, "UTF-8");
      try {
        Catalog catalog = getCatalog(c);
        w.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?><database>");
        for (String table : catalog.getTableNames()) {
          w.print("<table name=\"" + table + "\">");
          // rows counts every row of every table; each table is read by its name qualified with
          // the catalog's schema.
          for (ResultSet r = c.createStatement().executeQuery("select * from " + catalog.getSchema() + "." + table); r.next(); rows++) {
            w.print("<row>");
            for (int i = 1; i <= r.getMetaData().getColumnCount(); i++) {
              // Column names are lower-cased to form element names, e.g. SALES_INV_NO becomes
              // <sales_inv_no>.
              String column = r.getMetaData().getColumnName(i).toLowerCase();
              // A NULL column produces no element.
              if (r.getString(i) != null) {
                // & is escaped before <, so a<b becomes a&lt;b and the & just inserted is not
                // escaped a second time.
                w.print("<" + column + ">" + r.getString(i).replace("&", "&amp;").replace("<", "&lt;") + "</" + column + ">");
              }
            }
            w.print("</row>");
          }
          w.print("</table>");
        }
        w.print("</database>");
      }
      finally {
        // The writer and connection are closed even when a query fails, which leaves a partial
        // file behind.
        w.close();
        closeConnection(c);
      }
      return rows;
    }
  }

  public abstract class ImmediateBackupByXMLStructureTask extends BackupByXMLStructureTask {

    private PrintWriter w;
    private String fileName;

    public ImmediateBackupByXMLStructureTask(PrintWriter w, String fileName) {
      this.w = w;
      this.fileName = fileName;
    }

    /**
     * Writes to fileName as given, not under backup-dir and not with the timestamped name, and
     * reports the row count to w; transferBackup is not called.
     */
    public void execute() throws Exception {
      w.println("backup " + fileName + ": " + write(new File(fileName)) + " rows written");
    }
  }
}
