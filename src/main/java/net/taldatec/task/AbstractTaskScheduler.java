package net.taldatec.task;

import java.util.Vector;

// runs the added tasks one after another; asks the subclass for its own tasks each round
public abstract class AbstractTaskScheduler extends Thread {

  private Vector<ITask> tasks = new Vector<ITask>();
  private volatile boolean stop;

  public abstract void createTasks();

  public void addTask(ITask task) {
    synchronized (tasks) {
      tasks.add(task);
      tasks.notifyAll();
    }
  }

  public void run() {
    while (!stop) {
      createTasks();
      ITask task = null;
      synchronized (tasks) {
        if (tasks.isEmpty()) {
          try {
            tasks.wait(60000);
          }
          catch (InterruptedException e) {
          }
        }
        else {
          task = tasks.remove(0);
        }
      }
      if (task != null && !stop) {
        try {
          task.execute();
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }

  public void shutDown() {
    stop = true;
    synchronized (tasks) {
      tasks.notifyAll();
    }
    try {
      join();
    }
    catch (InterruptedException e) {
    }
  }
}
