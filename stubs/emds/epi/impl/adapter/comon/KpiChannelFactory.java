// Stand-in for the platform's KPI registry: one KpiChannelManager per channel.
package emds.epi.impl.adapter.comon;

import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.Reference;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class KpiChannelFactory {
    private static final Map<Reference<Channel>, KpiChannelManager> managers = new ConcurrentHashMap<Reference<Channel>, KpiChannelManager>();

    public static KpiChannelManager getOrInit(Channel channel) {
        return managers.computeIfAbsent(channel.getReference(), r -> new KpiChannelManager());
    }
}
