// Stand-in for the platform's service registry: a static name-to-instance map that the host fills.
package emds.epi.decl.server.baseservices;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceRegistry {
    private static final Map<String, Object> services = new ConcurrentHashMap<String, Object>();

    public static <T> T getServiceInstance(String name, Class<T> type) {
        Object service = services.get(name);
        return type.isInstance(service) ? type.cast(service) : null;
    }

    public static void register(String name, Object service) {
        services.put(name, service);
    }
}
