/*
 * Thread that keeps one websocket connection to a given URI, checking every five seconds and
 * reconnecting when the session is missing or closed. Endpoint callbacks are passed on to the
 * registered listeners. shutdown stops the loop, waits for the thread to end and then closes the
 * session.
 */
package net.mibetix.pos.satellite.service.client;

import java.net.URI;
import java.util.Vector;
import java.util.function.Consumer;

import javax.websocket.*;

public class WebSocketClient extends Thread {

  private String uri;
  /**
   * A Vector, so adding and removing from other threads is synchronized.
   */
  private Vector<IWebSocketClientListener> listeners = new Vector<IWebSocketClientListener>();
  private Session session;
  /**
   * volatile, so the run loop sees shutdown's write without holding the monitor.
   */
  private volatile boolean stop;

  public WebSocketClient(String uri) {
    super("WebSocketClient " + uri);
    this.uri = uri;
  }

  public void addListener(IWebSocketClientListener l) {
    listeners.add(l);
  }

  public void removeListener(IWebSocketClientListener l) {
    listeners.remove(l);
  }

  private void tell(Consumer<IWebSocketClientListener> event) {
    // Iterates over a copy, so a listener may add or remove listeners during its own callback.
    new Vector<IWebSocketClientListener>(listeners).forEach(event);
  }

  public synchronized void run() {
    while (!stop) {
      try {
        // Connects only when there is no session yet or the last one has closed; an open session
        // is left as it is.
        if (session == null || !session.isOpen()) {
          session = ContainerProvider.getWebSocketContainer().connectToServer(new Endpoint() {

            // The text handler is registered before processOpen is sent, so messages that arrive
            // right after opening reach the listeners.
            public void onOpen(Session s, EndpointConfig config) {
              s.addMessageHandler(new MessageHandler.Whole<String>() {

                public void onMessage(String message) {
                  tell(l -> l.processMessage(message));
                }
              });
              tell(l -> l.processOpen(s));
            }

            public void onError(Session s, Throwable t) {
              tell(l -> l.processError(t));
            }

            public void onClose(Session s, CloseReason reason) {
              tell(l -> l.processClose(reason));
            }
          }, ClientEndpointConfig.Builder.create().build(), new URI(uri));
        }
      }
      catch (Exception e) {
        // Connection failures are only logged; the loop tries again after the next wait.
        System.err.println("websocket " + uri + ": " + e);
      }
      try {
        // wait releases the monitor, so shutdown's notifyAll wakes the loop at once instead of
        // after up to 5000 ms.
        wait(5000);
      }
      catch (InterruptedException e) {
      }
    }
  }

  public void shutdown() {
    stop = true;
    synchronized (this) {
      notifyAll();
    }
    try {
      join();
      // Exceptions from join or close are ignored.
      session.close();
    }
    catch (Exception e) {
    }
  }
}
