/*
 * Accepts a task for later execution; adding it may throw.
 */
package net.taldatec.task;

public interface ITaskProvider {

  void addTask(ITask task) throws Exception;
}
