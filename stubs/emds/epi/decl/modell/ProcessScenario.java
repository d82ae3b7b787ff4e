// Stand-in for the platform's process scenario: a unique id and the environment entries it holds.
package emds.epi.decl.modell;

import java.util.ArrayList;
import java.util.List;

public class ProcessScenario implements ProcessScenarioReader {
    private final String uniqueID;
    private final List<EnvironmentEntry> entries = new ArrayList<EnvironmentEntry>();

    public ProcessScenario(String uniqueID) {
        this.uniqueID = uniqueID;
    }

    public String getUnqiueID() {
        return uniqueID;
    }

    public void addEntry(EnvironmentEntry entry) {
        entries.add(entry);
    }

    public List<EnvironmentEntry> getEntries() {
        return entries;
    }

    @SuppressWarnings("unchecked")
    public <T> T load(Reference<T> reference) {
        for (EnvironmentEntry entry : entries) {
            if (entry.getReference().equals(reference)) return (T) entry;
        }
        return null;
    }
}
