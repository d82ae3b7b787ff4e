// Stand-in for the platform's error object of a process: an error text.
package emds.epi.decl.server.processengine;

public class ErrorObject {
    private final String message;

    public ErrorObject(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
