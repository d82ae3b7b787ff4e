// Stand-in for the platform's TCP server entry of the landscape: host and port.
package emds.epi.decl.server.landscape.entries;

import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.Reference;

public class TCPData extends EnvironmentEntry {
    private final String host;
    private final int port;

    public TCPData(String name, Reference<TCPData> reference, String host, int port) {
        super(name, reference);
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
