// Stand-in for the platform's duration: milliseconds.
package emds.util;

public class Duration {
    private final long millis;

    public Duration(long millis) {
        this.millis = millis;
    }

    public Duration(Duration other) {
        this.millis = other.millis;
    }

    public long getMillis() {
        return millis;
    }
}
