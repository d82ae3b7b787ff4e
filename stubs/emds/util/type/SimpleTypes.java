// Stand-in for the platform's simple parameter types.
package emds.util.type;

public class SimpleTypes {
    public static final BaseType STRING = new BaseType("string");
}
