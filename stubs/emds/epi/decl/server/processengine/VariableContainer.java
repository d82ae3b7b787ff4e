// Stand-in for the platform's variable container of a process: named variables and a default error.
package emds.epi.decl.server.processengine;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class VariableContainer implements Serializable {
    private final Map<String, Object> variables = new HashMap<String, Object>();
    private ErrorObject defaultError;

    public void setVariable(String name, Object value) {
        variables.put(name, value);
    }

    public Object getVariable(String name) {
        return variables.get(name);
    }

    public Map<String, Object> getProperties() {
        return variables;
    }

    public ErrorObject getDefaultError() {
        return defaultError;
    }

    public void setDefaultError(ErrorObject defaultError) {
        this.defaultError = defaultError;
    }
}
