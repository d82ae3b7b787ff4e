// Stand-in for the platform's event helper: builds event contexts and error details, and logs notified events.
package emds.util;

import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.event.EventAction;
import emds.epi.decl.server.event.EventClient;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.ScenarioContext;
import emds.epi.decl.server.event.SystemEvent;

public class EventHelper {
    private static final EventClient eventClient = new EventClient();

    public static ScenarioContext createScenarioContext(String action, String scenarioID, String element, ScenarioContext parent) {
        return new ScenarioContext(action, scenarioID, element, parent);
    }

    public static String createElementContext(Reference<?> reference) {
        return "element " + reference;
    }

    /** The action and the messages of the throwable and its causes. */
    public static String createFromThrowable(String action, Throwable throwable) {
        StringBuilder text = new StringBuilder(action);
        for (Throwable t = throwable; t != null; t = t.getCause()) {
            text.append(t == throwable ? ": " : "; caused by ").append(t);
        }
        return text.toString();
    }

    public static void notifyEvent(EventType type, EventSource source, EventAction action, String format, ScenarioContext context, String detail,
            Object... args) {
        eventClient.publishEventEnforced(new SystemEvent(type, source, action, String.format(format, args), context, detail));
    }
}
