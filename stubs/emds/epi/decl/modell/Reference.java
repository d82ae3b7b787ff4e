// Stand-in for the platform's reference to a scenario element: scenario id and element id.
package emds.epi.decl.modell;

import java.util.Objects;

public class Reference<T> {
    private final String processScenarioID;
    private final long elementID;

    public Reference(String processScenarioID, long elementID) {
        this.processScenarioID = processScenarioID;
        this.elementID = elementID;
    }

    public String getProcessScenarioID() {
        return processScenarioID;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Reference)) return false;
        Reference<?> r = (Reference<?>) o;
        return elementID == r.elementID && Objects.equals(processScenarioID, r.processScenarioID);
    }

    @Override
    public int hashCode() {
        return Objects.hash(processScenarioID, elementID);
    }

    @Override
    public String toString() {
        return processScenarioID + "/" + elementID;
    }
}
