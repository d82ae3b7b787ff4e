// Stand-in for the platform's system event: type, source, action, text, context and error detail.
package emds.epi.decl.server.event;

public class SystemEvent {
    private final EventType type;
    private final EventSource source;
    private final EventAction action;
    private final String text;
    private final ScenarioContext context;
    private final String detail;

    public SystemEvent(EventType type, EventSource source, EventAction action, String text, ScenarioContext context, String detail) {
        this.type = type;
        this.source = source;
        this.action = action;
        this.text = text;
        this.context = context;
        this.detail = detail;
    }

    public EventType getType() {
        return type;
    }

    @Override
    public String toString() {
        return type + " " + source + "/" + action + ": " + text + " [" + context + "]" + (detail == null ? "" : " " + detail);
    }
}
