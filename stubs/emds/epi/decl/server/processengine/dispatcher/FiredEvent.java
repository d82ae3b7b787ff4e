// Stand-in for the platform's event fired to a process: channel name, qos, channel reference and properties.
package emds.epi.decl.server.processengine.dispatcher;

import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.processengine.VariableContainer;

import javax.xml.namespace.QName;

public class FiredEvent {
    private final QName channelName;
    private final int qos;
    private final Reference<Channel> channelReference;
    private final VariableContainer eventProperties = new VariableContainer();

    public FiredEvent(QName channelName, int qos, Reference<Channel> channelReference) {
        this.channelName = channelName;
        this.qos = qos;
        this.channelReference = channelReference;
    }

    public QName getChannelName() {
        return channelName;
    }

    public VariableContainer getEventProperties() {
        return eventProperties;
    }
}
