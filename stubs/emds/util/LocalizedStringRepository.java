// Stand-in for the platform's texts: returns the key itself, with {0}-style arguments filled in by MessageFormat.
package emds.util;

import java.text.MessageFormat;

public class LocalizedStringRepository {
    public static String get(String key, Object... args) {
        return args.length == 0 ? key : MessageFormat.format(key, args);
    }
}
