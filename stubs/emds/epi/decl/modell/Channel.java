// Stand-in for the platform's channel model element: scenario id, id, name and default operation.
package emds.epi.decl.modell;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.List;

import javax.xml.namespace.QName;

public class Channel {
    private final String processScenarioID;
    private final long id;
    private String name;
    private ServiceOperation defaultOperation;

    public Channel(String processScenarioID, long id) {
        this.processScenarioID = processScenarioID;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProcessScenarioID() {
        return processScenarioID;
    }

    public Reference<Channel> getReference() {
        return new Reference<Channel>(processScenarioID, id);
    }

    public QName getQualifiedName() {
        return new QName(processScenarioID, String.valueOf(name));
    }

    public ServiceOperation getDefaultOperation() {
        return defaultOperation;
    }

    public void setDefaultOperation(ServiceOperation defaultOperation) {
        this.defaultOperation = defaultOperation;
    }

    public void copyState(ProcessScenario scenario, Channel target) throws EpiBaseException {
        target.name = name;
    }

    public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList) {
    }
}
