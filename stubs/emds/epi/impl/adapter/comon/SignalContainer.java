// Stand-in for the platform's answer of a process: its signal and data.
package emds.epi.impl.adapter.comon;

import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.VariableContainer;

public class SignalContainer {
    private final ProcessSignal processSignal;
    private final VariableContainer data;

    public SignalContainer(ProcessSignal processSignal, VariableContainer data) {
        this.processSignal = processSignal;
        this.data = data;
    }

    public ProcessSignal getProcessSignal() {
        return processSignal;
    }

    public VariableContainer getData() {
        return data;
    }
}
