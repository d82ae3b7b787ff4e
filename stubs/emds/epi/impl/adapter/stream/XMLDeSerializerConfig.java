// Stand-in for the platform's XML deserializer settings: whether text after the root element is ignored.
package emds.epi.impl.adapter.stream;

public class XMLDeSerializerConfig {
    private boolean ignoreTrailingText;

    public boolean isIgnoreTrailingText() {
        return ignoreTrailingText;
    }

    public void setIgnoreTrailingText(boolean ignoreTrailingText) {
        this.ignoreTrailingText = ignoreTrailingText;
    }
}
