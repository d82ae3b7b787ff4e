// Stand-in for the platform's deserializer interface: reads a Message from a stream.
package emds.epi.decl.server.communicationengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.message.Message;

import java.io.InputStream;
import java.util.Map;

public interface MessageDeSerializer {
    Message createMessageFromStream(InputStream in, Map<String, String> properties, boolean optimizeForMassData) throws EpiBaseException;
}
