// Stand-in for the platform's outbound stream chain: hands the stream to the serializer (stream steps are not rebuilt).
package emds.epi.impl.adapter.comon;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.StreamChannel;
import emds.epi.decl.modell.StreamStepConfig;
import emds.epi.decl.server.communicationengine.MessageSerializer;
import emds.epi.decl.server.message.Message;

import java.io.OutputStream;
import java.util.List;
import java.util.Map;

public class OutboundStreamChain {
    private final MessageSerializer serializer;

    public OutboundStreamChain(MessageSerializer serializer, List<StreamStepConfig> steps, StreamChannel channel) {
        this.serializer = serializer;
    }

    public void writeMessageToStream(OutputStream out, Message message, Map<String, String> properties, Map<String, Object> controlProps)
            throws EpiBaseException {
        serializer.serializeMessage(message, out, controlProps);
    }
}
