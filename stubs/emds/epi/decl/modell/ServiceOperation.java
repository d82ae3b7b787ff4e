// Stand-in for the platform's service operation of a channel: name, exchange pattern and parameters.
package emds.epi.decl.modell;

import emds.util.type.Parameter;

import java.util.ArrayList;
import java.util.List;

public class ServiceOperation {
    private final String name;
    private final ServiceExchangePattern exchangePattern;
    private List<Parameter> parameters = new ArrayList<Parameter>();

    public ServiceOperation(String name, ServiceExchangePattern exchangePattern) {
        this.name = name;
        this.exchangePattern = exchangePattern;
    }

    public String getName() {
        return name;
    }

    public ServiceExchangePattern getExchangePattern() {
        return exchangePattern;
    }

    public List<Parameter> getParameters() {
        return parameters;
    }

    public void setParameters(List<Parameter> parameters) {
        this.parameters = parameters;
    }
}
