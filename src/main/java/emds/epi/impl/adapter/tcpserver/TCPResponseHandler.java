/*
 * Callback through which a frame handler asks the application layer to serialize and write a
 * response.
 */
package emds.epi.impl.adapter.tcpserver;

import emds.epi.decl.server.message.Message;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

public interface TCPResponseHandler {
  void writeResponseToStream(Socket socket, OutputStream baseTCPStream, Message responseMessage) throws IOException;
}
