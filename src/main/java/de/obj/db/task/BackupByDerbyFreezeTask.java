/*
 * Task that copies a Derby database directory while the database is frozen, so its files do not
 * change during the copy. Subclasses supply the connection, the source location, the backup
 * directory and name, and a writer for the result line. execute closes both the connection and the
 * writer through the subclass hooks, even on failure.
 */
package de.obj.db.task;

import java.io.PrintWriter;
import java.nio.file.*;
import java.sql.*;

import net.taldatec.task.ITask;

public abstract class BackupByDerbyFreezeTask implements ITask {

  protected abstract Connection getConnection() throws Exception;

  protected abstract void closeConnection(Connection c);

  protected abstract String getBackupDir();

  protected abstract String getFileName();

  protected abstract PrintWriter getPrintWriter();

  protected abstract void closePrintWriter(PrintWriter w);

  protected abstract String getDataBaseLocation();

  public void execute() throws Exception {
    PrintWriter w = getPrintWriter();
    Connection c = getConnection();
    try {
      Statement s = c.createStatement();
      s.execute("CALL SYSCS_UTIL.SYSCS_FREEZE_DATABASE()");
      try {
        Path from = Paths.get(getDataBaseLocation());
        Path to = Paths.get(getBackupDir(), getFileName());
        Files.createDirectories(to.getParent());
        // Files.walk yields the root first, which copies as the empty directory "to" before any
        // children are copied into it; Files.copy throws if a target already exists.
        for (Path p : (Iterable<Path>) Files.walk(from)::iterator) {
          Files.copy(p, to.resolve(from.relativize(p).toString()));
        }
        w.println("database " + from + " copied to " + to);
      }
      finally {
        // Unfreezing in finally means a failed copy does not leave the database frozen.
        s.execute("CALL SYSCS_UTIL.SYSCS_UNFREEZE_DATABASE()");
        s.close();
      }
    }
    finally {
      closeConnection(c);
      closePrintWriter(w);
    }
  }
}
