// Stand-in for the platform's handler of one accepted TCP connection.
package emds.epi.impl.adapter.tcp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface CommunicationLayer {
    void handleInboundConnection(TCPWorker worker, InputStream in, OutputStream out) throws IOException;
}
