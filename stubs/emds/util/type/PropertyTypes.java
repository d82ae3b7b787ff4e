// Stand-in for the platform's property parameter types.
package emds.util.type;

public class PropertyTypes {
    public static final BaseType MESSAGE = new BaseType("message");
}
