// Stand-in for the platform's element info of a selection list: a reference and a name.
package emds.epi.decl.modell;

public class ScenarioElementInfo<T> {
    private final Reference<T> reference;
    private final String name;

    public ScenarioElementInfo(Reference<T> reference, String name) {
        this.reference = reference;
        this.name = name;
    }

    public Reference<T> getReference() {
        return reference;
    }

    @Override
    public String toString() {
        return name;
    }
}
