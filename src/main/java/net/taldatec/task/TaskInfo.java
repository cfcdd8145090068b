package net.taldatec.task;

// what a task tells of itself; the tasks here tell nothing
public class TaskInfo {
}
