/*
 * Frames TCP messages between a 0x01 start byte and a 0x00 end byte. readNextPacket consumes the
 * start byte and returns a stream that ends at the terminator. The success writer wraps the
 * response handler's output in the same two bytes. On error only an empty frame is written, and
 * exceptions get no frame (false is returned).
 */
package emds.epi.impl.adapter.tcpserver;

import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.processengine.ErrorObject;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Handles a TCP-frame type that starts with the byte 0x01 and ends with the byte 0x00.
 */
public class ZeroByteFrameHandler implements TCPIPProtocollHandler {

    static final Class JAVACLASS = ZeroByteFrameHandler.class;

    @Override
    public InputStream readNextPacket(Socket socket, final InputStream baseTCPStream) throws IOException {
        int value = baseTCPStream.read();
        // Any other first byte, including -1 at end of stream, yields null instead of a packet,
        // and that byte is already consumed.
        if (value != 0x01) {
            return null;
        }
        return new FilterInputStream(baseTCPStream) {
            // Once the terminator is seen, every later read returns -1, so the next frame's bytes
            // stay unread in the base stream.
            boolean lastWasEOF = false;

            @Override
            public int read() throws IOException {
                if (lastWasEOF) {
                    return -1;
                }
                int value = super.read();
                // A 0x00 data byte cannot be carried, since it always ends the frame.
                if (value == 0) {
                    lastWasEOF = true;
                    return -1;
                } else {
                    return value;
                }
            }

            @Override
            public int read(byte[] b) throws IOException {
                if (lastWasEOF) {
                    return -1;
                }
                for (int i = 0; i < b.length; i++) {
                    // Goes byte by byte through read() so nothing past the terminator is consumed.
                    int data = read();
                    if (data == -1) {
                        // Returns the count so far: with an 8-byte buffer and "abc" then 0x00, it
                        // returns 3 and the next call returns -1.
                        return i == 0 ? -1 : i;
                    }
                    b[i] = (byte) data;
                }
                return b.length;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (lastWasEOF) {
                    return -1;
                }
                for (int i = 0; i < len; i++) {
                    int data = read();
                    if (data == -1) {
                        return i == 0 ? -1 : i;
                    }
                    b[off + i] = (byte) data;
                }
                // With len 0 the loop is skipped and 0 is returned.
                return len;
            }

        };
    }

    @Override
    public void writeResponseOnSuccess(Socket socket, Message requestMessage, Message responseMessage, OutputStream baseTCPStream, TCPResponseHandler responseHandler) throws IOException {
        baseTCPStream.write(0x01);
        responseHandler.writeResponseToStream(socket, baseTCPStream, responseMessage);
        baseTCPStream.write(0x00);
    }

    @Override
    public void writeResponseOnErrror(Socket socket, Message requestMessage, Message responseMessage, OutputStream baseTCPStream, TCPResponseHandler responseHandler, ErrorObject errorObject) throws IOException {
        baseTCPStream.write(0x01);
        // The errorObject is not written, so the frame is empty.
        baseTCPStream.write(0x00);
    }

    @Override
    public boolean writeResponseOnException(Socket socket, Message requestMessage, Message responseMessage, OutputStream baseTCPStream, Exception exception, String lastAction) {
        return false;
    }

}
