// Stand-in for the platform's validation result: a list of rows of type, element name and message.
package emds.epi.decl.validation;

import emds.epi.decl.modell.Reference;

import java.util.ArrayList;
import java.util.List;

public class ValidationResult {
    private final List<String[]> rows = new ArrayList<String[]>();

    public void addResult(ValidationType type, Reference<?> reference, Object detail, String elementName, String message) {
        rows.add(new String[] { type.name(), elementName, message });
    }

    public List<String[]> getRows() {
        return rows;
    }
}
