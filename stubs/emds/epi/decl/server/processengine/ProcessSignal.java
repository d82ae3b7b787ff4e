// Stand-in for the platform's process signal: success or failure of a process.
package emds.epi.decl.server.processengine;

public enum ProcessSignal {
    SUCCESS(ProcessSignalType.SUCESS), FAILURE(ProcessSignalType.FAILURE);

    private final ProcessSignalType signalType;

    ProcessSignal(ProcessSignalType signalType) {
        this.signalType = signalType;
    }

    public ProcessSignalType getSignalType() {
        return signalType;
    }
}
