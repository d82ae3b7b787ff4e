// Stand-in for the platform's base checked exception: holds a message and a cause.
package emds.epi.decl.exceptions;

public class EpiBaseException extends Exception {
    public EpiBaseException(String message) {
        super(message);
    }

    public EpiBaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
