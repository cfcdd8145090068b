/*
 * Lets a component ask for an XML backup to be scheduled.
 */
package net.rl.obj.json.transaction;

public interface IBackupScheduler {

  void scheduleXMLBackup() throws Exception;
}
