// Stand-in for the platform's serializer factory interface.
package emds.epi.decl.server.communicationengine;

import emds.epi.decl.modell.MessageSerializationConfig;

public interface MessageSerializerFactory {
    MessageDeSerializer createMessageDeSerializer(String scenarioID, MessageSerializationConfig config);

    MessageSerializer createMessageSerializer(String scenarioID, MessageSerializationConfig config);
}
