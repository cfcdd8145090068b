package net.taldatec.service;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.sql.DataSource;
import javax.websocket.CloseReason;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import de.mibetix.catalog.Catalog;
import net.rl.obj.json.transaction.ErrorMessage;
import net.rl.obj.json.transaction.IResponder;
import net.rl.obj.json.transaction.Session;
import net.rl.obj.json.transaction.SessionHash;
import net.taldatec.task.ITask;
import net.taldatec.transaction.Cache;
import net.taldatec.transaction.TransactException;
import net.taldatec.transaction.Transaction;
import net.taldatec.transaction.XMLData;

public abstract class HttpJsonObjCacheServlet extends HttpServlet {


  // static: the websocket container makes a new instance of the servlet class for every connection
  protected static WSManager wsManager;

  private Cache cache;
  private Vector<WSManager> transactionListeners = new Vector<WSManager>();

  protected abstract Cache createCache() throws TransactException;

  protected abstract void processXMLRequest(HttpServletRequest request, XMLData xmlData, HttpServletResponse response) throws IOException;

  public abstract AbstractHttpObjJsonServletResponder getServletResponder(HttpServletResponse response);

  public abstract BackupByXMLStructureTask createBackupByXMLStructureTask();

  public abstract ImmediateBackupByXMLStructureTask createImmediateBackupByXMLStructureTask(PrintWriter w, String fileName);

  protected abstract LoginInfo authenticate(Integer userType, String userName, String password, String computerName) throws TransactException;

  protected abstract Session authenticate(String userName, String password) throws Exception;

  protected abstract Session authenticate(String userName, String password, String terminalCd, Integer drawerNo) throws Exception;

  protected abstract Session authenticate(String userName, String password, Integer id, String pin, String terminalCd, Integer drawerNo) throws Exception;

  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    Connection c = null;
    try {
      this.cache = createCache();
      c = getConnection(getProperty("datasource-name"));
      this.cache.load(c);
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
    return getServletConfig().getInitParameter(name);
  }

  public String getProperty(String name, String defaultValue) {
    String value = getProperty(name);
    return value != null ? value : defaultValue;
  }

  public int getIntProperty(String name, int defaultValue) {
    String value = getProperty(name);
    return value != null && !value.trim().isEmpty() ? Integer.parseInt(value.trim()) : defaultValue;
  }

  public Connection getConnection(String name) throws NamingException, SQLException {
    return ((DataSource) new InitialContext().lookup("java:comp/env/" + name)).getConnection();
  }

  public void closeConnection(Connection c) {
    close(c);
  }

  public void close(AutoCloseable a) {
    if (a != null) {
      try {
        a.close();
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public Object executeAgent(Transaction t) throws TransactException {
    Connection c = null;
    Object result;
    try {
      c = getConnection(getProperty("datasource-name"));
      c.setAutoCommit(false);
      result = t.execute(c);
      c.commit();
    }
    catch (Exception e) {
      try {
        c.rollback();
      }
      catch (Exception ex) {
      }
      throw e instanceof TransactException ? (TransactException) e : new TransactException(e);
    }
    finally {
      closeConnection(c);
    }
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

  // the websocket message for an executed transaction; null sends nothing
  public String createWSMessage(Serializable o) {
    return null;
  }

  public void backupDatabase(PrintWriter w, String fileName) {
    try {
      createImmediateBackupByXMLStructureTask(w, fileName).execute();
    }
    catch (Exception e) {
      e.printStackTrace(w);
    }
    w.flush();
  }

  public boolean serviceXMLRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
    String xml = request.getParameter("xml");
    if (xml == null) {
      return false;
    }
    processXMLRequest(request, new XMLData(xml), response);
    return true;
  }

  // obj protocol: cmd=login|execute|logout, bodies java-serialized; JSON protocol: cmd=session
  protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    String cmd = request.getParameter("cmd");
    if ("login".equals(cmd)) {
      LoginInfo loginInfo = null;
      try {
        loginInfo = authenticate(Integer.valueOf(request.getParameter("type")), request.getParameter("user"), request.getParameter("password"),
            request.getParameter("computer"));
      }
      catch (TransactException e) {
        e.printStackTrace();
      }
      if (loginInfo == null) {
        response.sendError(HttpServletResponse.SC_FORBIDDEN);
        return;
      }
      request.getSession().setAttribute("loginInfo", loginInfo);
      writeObject(response, loginInfo);
    }
    else if ("execute".equals(cmd)) {
      HttpSession httpSession = request.getSession(false);
      if (httpSession == null || httpSession.getAttribute("loginInfo") == null) {
        response.sendError(HttpServletResponse.SC_FORBIDDEN);
        return;
      }
      Object result;
      try {
        result = executeAgent((Transaction) new ObjectInputStream(request.getInputStream()).readObject());
      }
      catch (TransactException e) {
        result = e;
      }
      catch (ClassNotFoundException e) {
        result = new TransactException(e);
      }
      writeObject(response, result);
    }
    else if ("logout".equals(cmd)) {
      HttpSession httpSession = request.getSession(false);
      if (httpSession != null) {
        httpSession.invalidate();
      }
    }
    else if ("session".equals(cmd)) {
      serviceSession(request, response);
    }
    else {
      super.service(request, response);
    }
  }

  private void serviceSession(HttpServletRequest request, HttpServletResponse response) throws IOException {
    String user = request.getParameter("user");
    String password = request.getParameter("password");
    String terminal = request.getParameter("terminal");
    String drawer = request.getParameter("drawer");
    Integer drawerNo = drawer != null ? Integer.valueOf(drawer) : null;
    String id = request.getParameter("id");
    Session session = null;
    try {
      if (id != null) {
        session = authenticate(user, password, Integer.valueOf(id), request.getParameter("pin"), terminal, drawerNo);
      }
      else if (terminal != null) {
        session = authenticate(user, password, terminal, drawerNo);
      }
      else {
        session = authenticate(user, password);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    IResponder responder = getServletResponder(response);
    if (session == null) {
      ErrorMessage errMsg = new ErrorMessage();
      errMsg.setMessage("Anmeldung fehlgeschlagen");
      responder.respond(errMsg);
      return;
    }
    HttpSession httpSession = request.getSession();
    httpSession.setAttribute("session", session);
    responder.respond(new SessionHash(httpSession.getId()));
  }

  private void writeObject(HttpServletResponse response, Object o) throws IOException {
    response.setContentType("application/octet-stream");
    ObjectOutputStream out = new ObjectOutputStream(response.getOutputStream());
    out.writeObject(o);
    out.flush();
  }

  public abstract class AbstractHttpObjJsonServletResponder implements IResponder {

    private HttpServletResponse response;

    public AbstractHttpObjJsonServletResponder(HttpServletResponse response) {
      this.response = response;
    }

    public void respond(Object o) throws IOException {
      response.setContentType("application/json;charset=UTF-8");
      response.getWriter().write(new Gson().toJson(o));
      response.getWriter().flush();
    }

    public Object executeAgent(Transaction t) throws TransactException {
      return HttpJsonObjCacheServlet.this.executeAgent(t);
    }
  }

  // sends the message of every executed transaction to the open websocket sessions
  public static class WSManager {

    private HttpJsonObjCacheServlet servlet;
    private List<javax.websocket.Session> sessions = new Vector<javax.websocket.Session>();

    public WSManager(HttpJsonObjCacheServlet servlet) {
      this.servlet = servlet;
    }

    public void openWSInstance(javax.websocket.Session session) {
      sessions.add(session);
    }

    public void messageWSInstance(javax.websocket.Session session, String message) {
      System.err.println("websocket message: " + message);
    }

    public void errorWSInstance(javax.websocket.Session session, Throwable t) {
      System.err.println("websocket error: " + t);
      sessions.remove(session);
    }

    public void closeWSInstance(javax.websocket.Session session, CloseReason reason) {
      sessions.remove(session);
    }

    public void transactionExecuted(Transaction t) {
      String message = servlet.createWSMessage(t);
      if (message != null) {
        for (javax.websocket.Session session : new ArrayList<javax.websocket.Session>(sessions)) {
          try {
            session.getBasicRemote().sendText(message);
          }
          catch (Exception e) {
            System.err.println("websocket send failed: " + e);
            sessions.remove(session);
          }
        }
      }
    }

    public void shutdown() {
      for (javax.websocket.Session session : new ArrayList<javax.websocket.Session>(sessions)) {
        try {
          session.close();
        }
        catch (IOException e) {
          e.printStackTrace();
        }
      }
      sessions.clear();
    }
  }

  // writes every table of the catalog, row by row, as XML into a file under the backup-dir setting
  public abstract class BackupByXMLStructureTask implements ITask {

    private Date date = new Date();

    protected String getFileName() {
      return "_" + new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS").format(date) + ".xml";
    }

    protected abstract Catalog getCatalog(Connection c);

    protected void transferBackup(File f) {
    }

    protected File getFile() {
      return new File(getProperty("backup-dir"), getFileName());
    }

    public void execute() throws Exception {
      File f = getFile();
      f.getAbsoluteFile().getParentFile().mkdirs();
      System.err.println("XML backup " + f.getAbsolutePath() + ": " + write(f) + " rows");
      transferBackup(f);
    }

    protected int write(File f) throws Exception {
      int rows = 0;
      Connection c = getConnection(getProperty("datasource-name"));
      OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
      try {
        Catalog catalog = getCatalog(c);
        XMLStreamWriter x = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
        x.writeStartDocument("UTF-8", "1.0");
        x.writeStartElement("database");
        x.writeAttribute("schema", catalog.getSchema());
        for (String table : catalog.getTableNames()) {
          x.writeStartElement("table");
          x.writeAttribute("name", table);
          Statement s = c.createStatement();
          ResultSet r = s.executeQuery("select * from " + catalog.getSchema() + "." + table);
          ResultSetMetaData m = r.getMetaData();
          while (r.next()) {
            rows++;
            x.writeStartElement("row");
            for (int i = 1; i <= m.getColumnCount(); i++) {
              String value = r.getString(i);
              if (value != null) {
                x.writeStartElement(m.getColumnName(i).toLowerCase());
                x.writeCharacters(value);
                x.writeEndElement();
              }
            }
            x.writeEndElement();
          }
          close(r);
          close(s);
          x.writeEndElement();
        }
        x.writeEndDocument();
        x.close();
      }
      finally {
        out.close();
        closeConnection(c);
      }
      return rows;
    }
  }

  // the same backup, now, into the file given, reporting to the writer
  public abstract class ImmediateBackupByXMLStructureTask extends BackupByXMLStructureTask {

    private PrintWriter w;
    private String fileName;

    public ImmediateBackupByXMLStructureTask(PrintWriter w, String fileName) {
      this.w = w;
      this.fileName = fileName;
    }

    protected File getFile() {
      return new File(fileName);
    }

    public void execute() throws Exception {
      File f = getFile();
      w.println("backup " + f.getAbsolutePath() + ": " + write(f) + " rows written");
    }
  }
}
