// Stand-in for the platform's quality of service of a channel: a qos number and an optimize-for-mass-data flag.
package emds.epi.decl.server.communicationengine;

public class ChannelQOSLevel {
    private int qos;
    private boolean optimizeForMassdata;

    public int getQos() {
        return qos;
    }

    public boolean isOptimizeForMassdata() {
        return optimizeForMassdata;
    }

    /** Keeps the higher qos and asks for mass data optimisation when either level does. */
    public void combine(ChannelQOSLevel other) {
        qos = Math.max(qos, other.qos);
        optimizeForMassdata |= other.optimizeForMassdata;
    }
}
