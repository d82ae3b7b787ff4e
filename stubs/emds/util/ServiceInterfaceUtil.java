// Stand-in for the platform's service interface helper: gives a channel its default operation and sets its parameters.
package emds.util;

import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ServiceExchangePattern;
import emds.epi.decl.modell.ServiceOperation;
import emds.util.type.Parameter;

import java.util.List;

public class ServiceInterfaceUtil {
    public ServiceInterfaceUtil(ProcessScenario scenario) {
    }

    public void createDefaultServiceInterface(Channel channel, ServiceExchangePattern pattern, String name, boolean withResponse, Object parent) {
        channel.setDefaultOperation(new ServiceOperation(name, pattern));
    }

    public void prepareInterface(ServiceOperation operation, List<Parameter> parameters) {
        operation.setParameters(parameters);
    }
}
