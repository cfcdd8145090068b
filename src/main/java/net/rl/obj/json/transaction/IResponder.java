/*
 * Sends an object back to the client; the servlet responder writes it as JSON.
 */
package net.rl.obj.json.transaction;

import java.io.IOException;

public interface IResponder {

  void respond(Object o) throws IOException;
}
