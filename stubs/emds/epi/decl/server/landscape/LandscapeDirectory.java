// Stand-in for the platform's landscape directory: holds the environment entries and tells listeners of changes.
package emds.epi.decl.server.landscape;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.Reference;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class LandscapeDirectory {
    private final Map<Reference<?>, EnvironmentEntry> entries = new ConcurrentHashMap<Reference<?>, EnvironmentEntry>();
    private final Map<String, List<LandscapeChangeListener>> listeners = new ConcurrentHashMap<String, List<LandscapeChangeListener>>();

    public ConnectionFactory getConnectionFactory(Reference<?> reference, Class<ConnectionFactory> type) throws ConfigurationException {
        EnvironmentEntry entry = reference == null ? null : entries.get(reference);
        if (entry == null) throw new ConfigurationException("unknown environment entry " + reference);
        return new ConnectionFactory(entry);
    }

    public void registerChangeListener(String scenarioID, LandscapeChangeListener listener) {
        listeners.computeIfAbsent(scenarioID, k -> new CopyOnWriteArrayList<LandscapeChangeListener>()).add(listener);
    }

    public void removeChangeListener(String scenarioID, LandscapeChangeListener listener) {
        List<LandscapeChangeListener> list = listeners.get(scenarioID);
        if (list != null) list.remove(listener);
    }

    @SuppressWarnings("unchecked")
    public void putEntry(Reference<?> reference, EnvironmentEntry entry) {
        entries.put(reference, entry);
        List<LandscapeChangeListener> list = listeners.get(reference.getProcessScenarioID());
        if (list == null) return;
        for (LandscapeChangeListener listener : list) {
            if (listener.isInteresting((Reference<EnvironmentEntry>) reference)) listener.onEnvironmentEntryChanged(entry);
        }
    }
}
