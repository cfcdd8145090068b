/*
 * Work unit whose only required method is execute; the defaults give kind 0, the simple class
 * name, no stop and null info.
 */
package net.taldatec.task;

public interface ITask {

  void execute() throws Exception;

  default int getKind() {
    return 0;
  }

  default String getTaskIdentifier() {
    return getClass().getSimpleName();
  }

  default void setStop(boolean b) {
  }

  default boolean isStop() {
    return false;
  }

  default TaskInfo getTaskInfo() {
    return null;
  }
}
