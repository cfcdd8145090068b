package net.mibetix.pos.satellite.service.client;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.CloseReason;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

// keeps a websocket connection to the uri, connecting again while it is down, and hands its events to the listeners
public class WebSocketClient extends Thread {

  private String uri;
  private List<IWebSocketClientListener> listeners = new Vector<IWebSocketClientListener>();
  private volatile Session session;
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

  private List<IWebSocketClientListener> listeners() {
    return new ArrayList<IWebSocketClientListener>(listeners);
  }

  public synchronized void run() {
    while (!stop) {
      if (session == null || !session.isOpen()) {
        try {
          ContainerProvider.getWebSocketContainer().connectToServer(new Endpoint() {

            public void onOpen(Session s, EndpointConfig config) {
              session = s;
              s.addMessageHandler(new MessageHandler.Whole<String>() {

                public void onMessage(String message) {
                  for (IWebSocketClientListener l : listeners()) {
                    l.processMessage(message);
                  }
                }
              });
              for (IWebSocketClientListener l : listeners()) {
                l.processOpen(s);
              }
            }

            public void onError(Session s, Throwable t) {
              for (IWebSocketClientListener l : listeners()) {
                l.processError(t);
              }
            }

            public void onClose(Session s, CloseReason reason) {
              for (IWebSocketClientListener l : listeners()) {
                l.processClose(reason);
              }
            }
          }, ClientEndpointConfig.Builder.create().build(), new URI(uri));
        }
        catch (Exception e) {
          System.err.println("websocket " + uri + " not reached: " + e);
        }
      }
      try {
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
      if (session != null) {
        session.close();
      }
      join();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
}
