// Stand-in for the platform's operation parameter: name, type, usage pattern and required flag.
package emds.util.type;

public class Parameter {
    public enum UsagePattern { LOCAL, INPUT, OUTPUT, IN_OUT }

    private final String name;
    private final BaseType type;
    private UsagePattern usagePattern;
    private boolean required;

    public Parameter(String name, BaseType type, UsagePattern usagePattern) {
        this.name = name;
        this.type = type;
        this.usagePattern = usagePattern;
    }

    public String getName() {
        return name;
    }

    public BaseType getType() {
        return type;
    }

    public UsagePattern getUsagePattern() {
        return usagePattern;
    }

    public void setUsagePattern(UsagePattern usagePattern) {
        this.usagePattern = usagePattern;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }
}
