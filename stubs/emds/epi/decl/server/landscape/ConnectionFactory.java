// Stand-in for the platform's connection factory of a landscape entry: gives the entry.
package emds.epi.decl.server.landscape;

import emds.epi.decl.modell.EnvironmentEntry;

public class ConnectionFactory {
    private final EnvironmentEntry entry;

    public ConnectionFactory(EnvironmentEntry entry) {
        this.entry = entry;
    }

    public EnvironmentEntry getEntry() {
        return entry;
    }
}
