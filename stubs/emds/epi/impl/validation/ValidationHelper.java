// Stand-in for the platform's validation helper: adds ERROR rows for missing values.
package emds.epi.impl.validation;

import emds.epi.decl.modell.Channel;
import emds.epi.decl.validation.ValidationResult;
import emds.epi.decl.validation.ValidationType;

public class ValidationHelper {
    public static void checkNullString(Channel channel, String value, String message, ValidationResult result) {
        if (value == null || value.length() == 0) addResult(channel, message, result);
    }

    public static void checkNullObject(Channel channel, Object value, String message, ValidationResult result) {
        if (value == null) addResult(channel, message, result);
    }

    public static void addResult(Channel channel, String message, ValidationResult result) {
        result.addResult(ValidationType.ERROR, channel.getReference(), null, channel.getName(), message);
    }
}
