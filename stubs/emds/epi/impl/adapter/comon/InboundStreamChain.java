// Stand-in for the platform's inbound stream chain: hands the stream to the deserializer (stream steps are not rebuilt).
package emds.epi.impl.adapter.comon;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.StreamChannel;
import emds.epi.decl.modell.StreamStepConfig;
import emds.epi.decl.server.communicationengine.MessageDeSerializer;
import emds.epi.decl.server.message.Message;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

public class InboundStreamChain {
    private final MessageDeSerializer deSerializer;

    public InboundStreamChain(MessageDeSerializer deSerializer, List<StreamStepConfig> steps, StreamChannel channel) {
        this.deSerializer = deSerializer;
    }

    public Message readMessageFromStream(InputStream in, Map<String, String> properties, boolean optimizeForMassData, Map<String, Object> controlProps)
            throws EpiBaseException {
        return deSerializer.createMessageFromStream(in, properties, optimizeForMassData);
    }
}
