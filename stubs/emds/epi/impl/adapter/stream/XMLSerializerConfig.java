// Stand-in for the platform's XML serializer settings: the output encoding.
package emds.epi.impl.adapter.stream;

public class XMLSerializerConfig {
    private String encoding = "UTF-8";

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }
}
