/*
 * Type returned by ITask.getTaskInfo, which gives null by default.
 */
package net.taldatec.task;

public class TaskInfo {
}
