// Stand-in for the platform's serializer interface: writes a Message to a stream.
package emds.epi.decl.server.communicationengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.message.Message;

import java.io.OutputStream;
import java.util.Map;

public interface MessageSerializer {
    void serializeMessage(Message message, OutputStream out, Map<String, Object> controlProps) throws EpiBaseException;
}
