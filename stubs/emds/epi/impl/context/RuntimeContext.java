// Stand-in for the platform's runtime (transaction) context factory.
package emds.epi.impl.context;

public class RuntimeContext {
    public static RuntimeContextHandle createContext(boolean global) {
        return new RuntimeContextHandle();
    }

    public static RuntimeContextHandle createContext(boolean global, int qos) {
        return new RuntimeContextHandle();
    }
}
