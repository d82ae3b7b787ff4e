// Stand-in for the platform's base type of a parameter: a type name.
package emds.util.type;

public class BaseType {
    private final String name;

    public BaseType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
