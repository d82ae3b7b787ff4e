// Stand-in for the platform's listener to changed landscape entries.
package emds.epi.decl.server.landscape;

import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.Reference;

public interface LandscapeChangeListener {
    boolean isInteresting(Reference<EnvironmentEntry> entry);

    void onEnvironmentEntryChanged(EnvironmentEntry environmentEntry);
}
