// Stand-in for the platform's event client: logs each published event with java.util.logging.
package emds.epi.decl.server.event;

import java.util.logging.Level;
import java.util.logging.Logger;

public class EventClient {
    private static final Logger logger = Logger.getLogger("emds.events");

    public void publishEventEnforced(SystemEvent event) {
        Level level = event.getType() == EventType.ERROR ? Level.SEVERE : event.getType() == EventType.WARNING ? Level.WARNING : Level.INFO;
        logger.log(level, event.toString());
    }
}
