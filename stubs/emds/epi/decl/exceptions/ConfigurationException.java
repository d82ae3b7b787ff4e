// Stand-in for the platform's configuration error: holds a message and a cause.
package emds.epi.decl.exceptions;

public class ConfigurationException extends EpiBaseException {
    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
