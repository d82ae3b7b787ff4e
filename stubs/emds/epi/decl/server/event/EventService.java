// Stand-in for the platform's event engine: hands out its event client.
package emds.epi.decl.server.event;

public class EventService {
    private final EventClient eventClient = new EventClient();

    public EventClient getEventClient() {
        return eventClient;
    }
}
