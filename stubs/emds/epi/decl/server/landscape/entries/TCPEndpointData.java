// Stand-in for the platform's TCP endpoint entry of the landscape: port and connection count.
package emds.epi.decl.server.landscape.entries;

import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.Reference;

public class TCPEndpointData extends EnvironmentEntry {
    private final int port;
    private final int connection;

    public TCPEndpointData(String name, Reference<TCPEndpointData> reference, int port, int connection) {
        super(name, reference);
        this.port = port;
        this.connection = connection;
    }

    public int getPort() {
        return port;
    }

    public int getConnection() {
        return connection;
    }
}
