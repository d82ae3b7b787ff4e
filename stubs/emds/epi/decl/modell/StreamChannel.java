// Stand-in for the platform's channel with stream processing: a serialization config and stream steps per mode.
package emds.epi.decl.modell;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.communicationengine.SerializerMode;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class StreamChannel extends Channel {
    private Map<SerializerMode, MessageSerializationConfig> serializationConfigs =
            new EnumMap<SerializerMode, MessageSerializationConfig>(SerializerMode.class);
    private Map<SerializerMode, List<StreamStepConfig>> streamSteps =
            new EnumMap<SerializerMode, List<StreamStepConfig>>(SerializerMode.class);

    public StreamChannel(String processScenarioID, long id) {
        super(processScenarioID, id);
    }

    public MessageSerializationConfig getSerializationConfig(SerializerMode mode) {
        return serializationConfigs.get(mode);
    }

    public void setSerializationConfig(MessageSerializationConfig config, SerializerMode mode) {
        serializationConfigs.put(mode, config);
    }

    public List<StreamStepConfig> getStreamSteps(SerializerMode mode) {
        return streamSteps.get(mode);
    }

    public void setStreamSteps(List<StreamStepConfig> steps, SerializerMode mode) {
        streamSteps.put(mode, steps);
    }

    @Override
    public void copyState(ProcessScenario scenario, Channel target) throws EpiBaseException {
        super.copyState(scenario, target);
        StreamChannel t = (StreamChannel) target;
        t.serializationConfigs.putAll(serializationConfigs);
        t.streamSteps.putAll(streamSteps);
    }
}
