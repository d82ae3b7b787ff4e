/*
 * Manual TCP client that sends test payloads to servers on local ports. Writes to port 22345 only
 * send and close. Writes to port 12345 send, half-close the socket and read the whole reply. The
 * frame helpers wrap each payload with a single 1 byte before it and a 0 byte after it. On port
 * 12346 they read replies over one kept-open connection, and on port 22346 they send frames
 * without reading.
 */
package emds.epi.impl.adapter.tcpserver;

import emds.util.StreamHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class SocketTest {

    private static void writeBinaryRequestAsync(String testString) throws IOException
    {
        Socket clientSocket = new Socket();
        clientSocket.connect(new InetSocketAddress("localhost", 22345));
        OutputStream out = clientSocket.getOutputStream();
        byte[] dataToWrite = testString.getBytes();
        out.write(dataToWrite);
        clientSocket.close();
    }
    
    private static void writeBinaryRequest(String testString) throws IOException
    {
        Socket clientSocket = new Socket();
        clientSocket.connect(new InetSocketAddress("localhost", 12345));
        OutputStream out = clientSocket.getOutputStream();
        InputStream in = clientSocket.getInputStream();
        
        byte[] dataToWrite = testString.getBytes();
        out.write(dataToWrite);
        // Half-closing the output lets the server see end of stream while the reply can still be
        // read until the server closes.
        clientSocket.shutdownOutput();
        StreamHelper.readContent(in);
        in.close();
        clientSocket.close();
    }

    private static void writeBinaryRequestWith0FrameAsync(InputStream in, OutputStream out) throws IOException
    {
        byte[] dataToWrite = "HELLO FROM JAVA".getBytes();
        // Frame layout: byte 1, then the payload bytes, then byte 0.
        out.write(1);
        out.write(dataToWrite);
        out.write(0);
        out.flush();        
    }
    
    private static void writeBinaryRequestWith0FrameAndErrorAsync(InputStream in, OutputStream out) throws IOException
    {
        byte[] dataToWrite = "ERROR".getBytes();
        out.write(1);
        out.write(dataToWrite);
        out.write(0);
        out.flush();        
    }

    private static void writeBinaryRequestWith0Frame(InputStream in, OutputStream out) throws IOException
    {
        byte[] dataToWrite = "HELLO FROM JAVA".getBytes();
        out.write(1);
        out.write(dataToWrite);
        out.write(0);
        out.flush();
        // Consumes exactly one frame the size of the request: a leading byte, as many bytes as the
        // payload, and a trailing byte. Reading the same count keeps the shared connection aligned
        // for the next request.
        byte[] result = new byte[dataToWrite.length];
        in.read();
        for( int i=0; i < result.length;i++ )
        {
           result[i] = (byte)in.read();
        }
        in.read();
    }
    
    private static void writeBinaryRequestWith0FrameAndError(InputStream in, OutputStream out) throws IOException
    {
        byte[] dataToWrite = "ERROR".getBytes();
        out.write(1);
        out.write(dataToWrite);
        out.write(0);
        out.flush();
        // Only two reply bytes are consumed for this request.
        in.read();
        in.read();
    }

    public static void main(String[] args) throws UnknownHostException, IOException
    {
        writeBinaryRequestAsync("TEST FROM JAVA");
        writeBinaryRequestAsync("TEST FROM JAVA");
        writeBinaryRequestAsync("ERROR");
        writeBinaryRequestAsync("TEST FROM JAVA");

        writeBinaryRequest("TEST FROM JAVA");
        writeBinaryRequest("TEST FROM JAVA");
        writeBinaryRequest("TEST FROM JAVA");
        writeBinaryRequest("TEST FROM JAVA");
        writeBinaryRequest("ERROR");
        
        
        // One connection carries all synchronous framed requests in sequence, so each helper must
        // read its whole reply before the next request is written.
        Socket syncSocket = new Socket();
        syncSocket.connect(new InetSocketAddress("localhost", 12346));
        OutputStream out = syncSocket.getOutputStream();
        InputStream in = syncSocket.getInputStream();

       writeBinaryRequestWith0Frame(in, out);
       writeBinaryRequestWith0Frame(in, out);
       writeBinaryRequestWith0Frame(in, out);
       writeBinaryRequestWith0Frame(in, out);
       writeBinaryRequestWith0FrameAndError(in, out);
       syncSocket.close();
        
        
        // out and in are reassigned to the new socket; nothing is read on this connection.
        Socket clientSocket = new Socket();
        clientSocket.connect(new InetSocketAddress("localhost", 22346));
        out = clientSocket.getOutputStream();
        in = clientSocket.getInputStream();

        writeBinaryRequestWith0FrameAsync(in, out);
        writeBinaryRequestWith0FrameAsync(in, out);
        writeBinaryRequestWith0FrameAsync(in, out);
        writeBinaryRequestWith0FrameAsync(in, out);
        writeBinaryRequestWith0FrameAndErrorAsync(in, out);
        writeBinaryRequestWith0FrameAsync(in, out);

        clientSocket.close();
    }

}
