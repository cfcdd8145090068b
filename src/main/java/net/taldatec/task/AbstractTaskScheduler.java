/*
 * Runs queued tasks one at a time on its own thread. addTask appends a task and wakes the loop,
 * and each pass of the loop calls the subclass's createTasks before it takes the oldest task. A
 * task that throws is printed, and the loop goes on.
 */
package net.taldatec.task;

import java.util.Vector;

public abstract class AbstractTaskScheduler extends Thread {

  private Vector<ITask> tasks = new Vector<ITask>();

  public abstract void createTasks();

  public void addTask(ITask task) {
    synchronized (tasks) {
      tasks.add(task);
      tasks.notifyAll();
    }
  }

  public void run() {
    while (!isInterrupted()) {
      createTasks();
      ITask task = null;
      synchronized (tasks) {
        try {
          task = tasks.isEmpty() ? null : tasks.remove(0);
          if (task == null) {
            // The timed wait makes createTasks run again at least once a minute, even when nothing
            // is added.
            tasks.wait(60000);
          }
        }
        catch (InterruptedException e) {
          // An interrupt during the wait, as shutDown sends, ends the thread.
          return;
        }
      }
      try {
        if (task != null) {
          task.execute();
        }
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public void shutDown() {
    interrupt();
    try {
      join();
    }
    catch (InterruptedException e) {
    }
  }
}
