// Stand-in for the platform's log helper: logs with java.util.logging.
package emds.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogHelper {
    private static final Logger logger = Logger.getLogger("emds.runtime");

    public static void logWarning(String message, Throwable cause) {
        logger.log(Level.WARNING, message + ": " + cause, cause);
    }
}
