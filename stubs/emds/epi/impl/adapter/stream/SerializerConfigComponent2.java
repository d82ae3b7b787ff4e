// Stand-in for the platform's serializer settings panel: keeps the config and stream steps it is given.
package emds.epi.impl.adapter.stream;

import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.StreamStepConfig;
import emds.epi.decl.server.communicationengine.SerializerMode;

import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class SerializerConfigComponent2 extends JPanel {
    private MessageSerializationConfig config;
    private List<StreamStepConfig> filterSteps;

    public SerializerConfigComponent2(SerializerMode mode, Object parent) {
        add(new JLabel(mode + " serialization"));
    }

    public void initialize(ProcessScenario scenario) {
    }

    public void setConfig(MessageSerializationConfig config, List<StreamStepConfig> filterSteps) {
        this.config = config;
        this.filterSteps = filterSteps;
    }

    public MessageSerializationConfig getConfig() {
        return config;
    }

    public List<StreamStepConfig> getFilterSteps() {
        return filterSteps;
    }
}
