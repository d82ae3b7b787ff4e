/*
 * Protocol handler that treats a whole TCP connection as one packet. The first readNextPacket call
 * hands back the raw stream, and every later call returns null. The isFirstPaket flag lives in the
 * instance, so one instance yields only one packet. Success and error responses are both written
 * by the response handler in the same way. On an exception nothing is written and the method
 * returns false.
 */
package emds.epi.impl.adapter.tcpserver;

import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.processengine.ErrorObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class DefaultFrameHandler implements TCPIPProtocollHandler
{
   boolean isFirstPaket = true;
   
    @Override
    public InputStream readNextPacket(Socket socket, InputStream baseTCPStream)
    {
       
       // After the first call this stays false, so every further call returns null.
       if( !isFirstPaket )
       {
          return null;
       }
       isFirstPaket = false;
       return baseTCPStream;
    }

    @Override
    public void writeResponseOnSuccess(Socket socket, Message requestMessage, Message responseMessage, OutputStream baseTCPStream,
                                       TCPResponseHandler responseHandler) throws IOException
    {
        responseHandler.writeResponseToStream(socket, baseTCPStream, responseMessage);
    }

    @Override
    public void writeResponseOnErrror(Socket socket, Message requestMessage, Message responseMessage, OutputStream baseTCPStream,
                                      TCPResponseHandler responseHandler, ErrorObject errorObject) throws IOException
    {
        // Unlike the success path, the errorObject is not used; the response message is written
        // unchanged.
        responseHandler.writeResponseToStream(socket, baseTCPStream, responseMessage);        
    }

    @Override
    public boolean writeResponseOnException(Socket socket, Message requestMessage, Message responseMessage, OutputStream baseTCPStream,
                                            Exception exception, String lastAction)
    {
        return false;
    }

}
