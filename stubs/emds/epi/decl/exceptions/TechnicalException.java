// Stand-in for the platform's technical error: holds a message, a cause and whether a retry may help.
package emds.epi.decl.exceptions;

public class TechnicalException extends EpiBaseException {
    private final boolean retryable;

    public TechnicalException(String message, boolean retryable) {
        super(message);
        this.retryable = retryable;
    }

    public TechnicalException(String message, Throwable cause, boolean retryable) {
        super(message, cause);
        this.retryable = retryable;
    }
}
