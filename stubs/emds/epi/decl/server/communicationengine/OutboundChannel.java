// Stand-in for the platform's outbound channel interface: the calls the server makes on a sending channel.
package emds.epi.decl.server.communicationengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.server.communicationengine.data.AdapterState;

import java.util.Map;

import javax.xml.namespace.QName;

public interface OutboundChannel {
    QName getName();

    void setName(QName channelName);

    void init(Channel channel) throws EpiBaseException;

    void start() throws EpiBaseException;

    void stop() throws EpiBaseException;

    AdapterState getState();

    void resetAdapterState();

    void reConfigure(Channel config) throws EpiBaseException;

    Map<String, Object> serveMethod(Map<String, Object> arguments, boolean optimizeForMassData) throws EpiBaseException;
}
