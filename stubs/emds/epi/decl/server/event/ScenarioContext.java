// Stand-in for the platform's event context: action, scenario id, element and parent context.
package emds.epi.decl.server.event;

public class ScenarioContext {
    private final String action;
    private final String scenarioID;
    private final String element;
    private final ScenarioContext parent;

    public ScenarioContext(String action, String scenarioID, String element, ScenarioContext parent) {
        this.action = action;
        this.scenarioID = scenarioID;
        this.element = element;
        this.parent = parent;
    }

    @Override
    public String toString() {
        return action + " in " + scenarioID + " on " + element + (parent == null ? "" : " < " + parent);
    }
}
