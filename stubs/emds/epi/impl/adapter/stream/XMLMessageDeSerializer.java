// Stand-in for the platform's XML deserializer: reads one XML document from a stream into a Message with the JDK's parser.
package emds.epi.impl.adapter.stream;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.communicationengine.MessageDeSerializer;
import emds.epi.decl.server.message.Message;
import emds.util.StreamHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class XMLMessageDeSerializer implements MessageDeSerializer {
    private XMLDeSerializerConfig config = new XMLDeSerializerConfig();

    public void configure(String scenarioID, XMLDeSerializerConfig config) {
        this.config = config;
    }

    public Message createMessageFromStream(InputStream in, Map<String, String> properties, boolean optimizeForMassData) throws EpiBaseException {
        byte[] bytes;
        try {
            bytes = StreamHelper.readContent(in);
        } catch (IOException e) {
            throw new TechnicalException("failed to read XML message", e, true);
        }
        // ISO-8859-1 maps each byte to one char, so a char offset is the byte offset.
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        try {
            // One char a read keeps the parser from reading far past the root element.
            final int[] consumed = { 0 };
            Reader oneCharAtATime = new StringReader(text) {
                @Override
                public int read(char[] buffer, int offset, int length) throws IOException {
                    int n = super.read(buffer, offset, Math.min(length, 1));
                    if (n > 0) consumed[0] += n;
                    return n;
                }
            };
            XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(oneCharAtATime);
            int depth = 0;
            boolean rootClosed = false;
            while (!rootClosed && reader.next() != XMLStreamConstants.END_DOCUMENT) {
                if (reader.isStartElement()) depth++;
                else if (reader.isEndElement()) rootClosed = --depth == 0 && config.isIgnoreTrailingText();
            }
            // The root element ends with the last '>' read; the parser may have peeked a few chars beyond it.
            int end = rootClosed ? text.lastIndexOf('>', consumed[0] - 1) + 1 : bytes.length;
            return new Message(Arrays.copyOf(bytes, end), properties);
        } catch (XMLStreamException e) {
            throw new ConfigurationException("malformed XML message: " + e.getMessage(), e);
        }
    }
}
