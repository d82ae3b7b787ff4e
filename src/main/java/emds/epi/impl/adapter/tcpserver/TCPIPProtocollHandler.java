package emds.epi.impl.adapter.tcpserver;

import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.processengine.ErrorObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Pluggable framing for TCP-Listener channels. The network layer creates a new instance per
 * connection, so an implementation named by class needs a public no-argument constructor.
 * TCPApplicationLayer calls writeResponseOnSuccess and writeResponseOnErrror only on synchronous
 * channels. Implementations write the response body through responseHandler.writeResponseToStream.
 * Returning false from writeResponseOnException closes the connection.
 */
public interface TCPIPProtocollHandler {
  /**
   * Tries to read the next packet from the inputstream. This method may throw the exception, because
   * it fails to read data from the stream. The interface implementation must check for an EOF in the stream.
   * For this detection the input stream will be wrapped with an EOF detection stream
   *
   * @param socket The TCP/IP-Socket
   * @param in     The input stream
   * @return If an packet was read, the returned input-Stream contains the complete data. A subsequent
   * call for readNextPacket can now start reading the next data of the inbound stream. If no data
   * was found, the packet should return a valid stream with no data. Only the EOF detection
   * stream returns a null object
   * @throws IOException in case of an exception
   */
  InputStream readNextPacket(Socket socket, InputStream in) throws IOException;

  /**
   * Method is called in case of an successful processing of the message. The implementation should now
   * create an response for the requestor. If the processing was synchronous, the <i>responseMessage</i>
   * contains the data, that was created by the synchronous request processing. If the channel is not
   * configured as synchronous channel, the responseMessage is null
   *
   * @param socket
   * @param requestMessage
   * @param responseMessage
   * @param out
   * @throws IOException
   */
  void writeResponseOnSuccess(Socket socket, Message requestMessage, Message responseMessage, OutputStream out, final TCPResponseHandler responseHandler) throws IOException;

  /**
   * This method is executed, when processing a request successfully failed. It uses an error object
   * to create the error response
   *
   * @param socket
   * @param requestMessage
   * @param responseMessage
   * @param out
   * @param errorObject
   * @throws IOException
   */
  void writeResponseOnErrror(Socket socket, Message requestMessage, Message responseMessage, OutputStream out, final TCPResponseHandler responseHandler, ErrorObject errorObject) throws IOException;

  /**
   * This method is executed, in case an exception is thrown during processing. In case of a handled error,
   * the implementation generates an error message and writes the error to the client
   *
   * @param socket
   * @param requestMessage
   * @param responseMessage
   * @param out
   * @param e
   * @param action
   * @return <b>true</b> if the exception was handled, <b>false</b> in case the exception is to be thrown for external processing
   */
  boolean writeResponseOnException(Socket socket, Message requestMessage, Message responseMessage, OutputStream out, Exception e, String action);
}
