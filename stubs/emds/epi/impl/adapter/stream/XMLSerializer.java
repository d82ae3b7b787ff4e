// Stand-in for the platform's XML serializer: writes a message's XML in the configured encoding with the JDK's transformer.
package emds.epi.impl.adapter.stream;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.communicationengine.MessageSerializer;
import emds.epi.decl.server.message.Message;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

public class XMLSerializer implements MessageSerializer {
    private XMLSerializerConfig config = new XMLSerializerConfig();

    public void configure(String scenarioID, XMLSerializerConfig config) {
        this.config = config;
    }

    public void serializeMessage(Message message, OutputStream out, Map<String, Object> controlProps) throws EpiBaseException {
        try {
            DOMSource source = new DOMSource(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(message.getContent())));
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, config.getEncoding());
            transformer.transform(source, new StreamResult(out));
        } catch (Exception e) {
            throw new ConfigurationException("failed to serialize XML message: " + e.getMessage(), e);
        }
    }
}
