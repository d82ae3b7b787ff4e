// Stand-in for the platform's callback of a detail setting panel: holds its serializer component.
package emds.util.swing;

import emds.epi.impl.adapter.stream.SerializerConfigComponent2;

public class JInfoDetailSerializerCompConfig {
    private final SerializerConfigComponent2 component;

    public JInfoDetailSerializerCompConfig(SerializerConfigComponent2 component) {
        this.component = component;
    }
}
