/*
 * Callbacks that WebSocketClient forwards when its connection opens, receives text, fails or
 * closes.
 */
package net.mibetix.pos.satellite.service.client;

import javax.websocket.*;

public interface IWebSocketClientListener {

  void processOpen(Session session);

  void processMessage(String message);

  void processError(Throwable t);

  void processClose(CloseReason reason);
}
