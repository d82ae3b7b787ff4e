// Stand-in for the platform's environment entry: a name and its reference.
package emds.epi.decl.modell;

public class EnvironmentEntry {
    private final String name;
    private final Reference<?> reference;

    public EnvironmentEntry(String name, Reference<?> reference) {
        this.name = name;
        this.reference = reference;
    }

    public String getName() {
        return name;
    }

    public Reference<?> getReference() {
        return reference;
    }
}
