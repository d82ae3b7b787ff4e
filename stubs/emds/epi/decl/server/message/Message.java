// Stand-in for the platform's message: content bytes and properties; toString gives the content as text.
package emds.epi.decl.server.message;

import java.util.HashMap;
import java.util.Map;

public class Message {
    private final byte[] content;
    private final Map<String, String> properties;

    public Message(byte[] content, Map<String, String> properties) {
        this.content = content;
        this.properties = properties == null ? new HashMap<String, String>() : properties;
    }

    public byte[] getContent() {
        return content;
    }

    @Override
    public String toString() {
        return new String(content);
    }
}
