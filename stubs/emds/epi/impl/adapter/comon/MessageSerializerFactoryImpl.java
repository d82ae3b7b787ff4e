// Stand-in for the platform's serializer factory: the whole stream is one message, a message is written as its bytes.
package emds.epi.impl.adapter.comon;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.server.communicationengine.MessageDeSerializer;
import emds.epi.decl.server.communicationengine.MessageSerializer;
import emds.epi.decl.server.communicationengine.MessageSerializerFactory;
import emds.epi.decl.server.message.Message;
import emds.util.StreamHelper;

import java.io.IOException;

public class MessageSerializerFactoryImpl implements MessageSerializerFactory {
    private static final MessageSerializerFactoryImpl instance = new MessageSerializerFactoryImpl();

    public static MessageSerializerFactory getInstance() {
        return instance;
    }

    public MessageDeSerializer createMessageDeSerializer(String scenarioID, MessageSerializationConfig config) {
        return (in, properties, optimizeForMassData) -> {
            try {
                return new Message(StreamHelper.readContent(in), properties);
            } catch (IOException e) {
                throw new TechnicalException("failed to read message", e, true);
            }
        };
    }

    public MessageSerializer createMessageSerializer(String scenarioID, MessageSerializationConfig config) {
        return (message, out, controlProps) -> {
            try {
                out.write(message.getContent());
                out.flush();
            } catch (IOException e) {
                throw new TechnicalException("failed to write message", e, true);
            }
        };
    }
}
