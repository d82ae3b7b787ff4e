// Stand-in for the platform's inbound channel interface: the calls the server makes on a listening channel.
package emds.epi.decl.server.communicationengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.server.communicationengine.data.AdapterState;
import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.processengine.dispatcher.EventPublisher;

import java.io.Serializable;

import javax.xml.namespace.QName;

public interface InboundChannel {
    QName getName();

    void setName(QName channelName);

    void setRequiredQOS(ChannelQOSLevel qosLevel);

    void init(Channel channel) throws EpiBaseException;

    void assignEventPublisher(EventPublisher publisher);

    void start() throws EpiBaseException;

    void stop() throws EpiBaseException;

    AdapterState getState();

    void resetAdapterState();

    void reConfigure(Channel config) throws EpiBaseException;

    void onResponseMessage(ProcessSignal processSignal, VariableContainer data, Serializable contextObject);
}
