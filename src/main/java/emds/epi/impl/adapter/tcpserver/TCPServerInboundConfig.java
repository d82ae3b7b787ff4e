package emds.epi.impl.adapter.tcpserver;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ServiceExchangePattern;
import emds.epi.decl.modell.StreamChannel;
import emds.epi.decl.server.landscape.entries.TCPEndpointData;
import emds.util.Duration;
import emds.util.ServiceInterfaceUtil;

import java.util.List;

/**
 * Configuration of a TCP server inbound channel, holding the endpoint reference, the synchronous
 * flag, the timeout, the frame handler class name and the end-of-connection signal flag. It
 * extends StreamChannel with its own reference listing, creation hook and state copying.
 */
public class TCPServerInboundConfig extends StreamChannel {
  private Reference<TCPEndpointData> tcpEndPoint;
  private boolean signalEndOfConnection;
  private boolean synchronous;
  private Duration timeout;
  private String frameHandlerClass;

  public TCPServerInboundConfig(String processSenarioID, long ID) {
    super(processSenarioID, ID);
  }

  /**
   * Appends the endpoint reference after the superclass references, even when it is null.
   */
  public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList) {
    super.getReferenceElements(scenario, referenceList);
    referenceList.add(tcpEndPoint);
  }

  /**
   * A new channel gets a default request-response service interface named "DEFAULT_INTERFACE".
   */
  public void onCreation(ProcessScenario scenario) throws EpiBaseException {
    ServiceInterfaceUtil interfaceUtil = new ServiceInterfaceUtil(scenario);
    interfaceUtil.createDefaultServiceInterface(this, ServiceExchangePattern.REQUEST_RESPONSE, "DEFAULT_INTERFACE", true, null);
  }

  public boolean supportsCopy() {
    return true;
  }

  /**
   * The target must be a TCPServerInboundConfig. The endpoint reference is shared with the target,
   * while the timeout is copied into a new Duration. A null timeout leaves the target's own
   * timeout untouched.
   */
  public void copyState(ProcessScenario scenario, Channel target) throws EpiBaseException {
    TCPServerInboundConfig targetConfig = (TCPServerInboundConfig) target;
    super.copyState(scenario, targetConfig);
    targetConfig.tcpEndPoint = tcpEndPoint;
    targetConfig.signalEndOfConnection = signalEndOfConnection;
    targetConfig.synchronous = synchronous;
    targetConfig.frameHandlerClass = frameHandlerClass;
    if (timeout != null) {
      targetConfig.timeout = new Duration(timeout);
    }
  }

  public boolean isSynchronous() {
    return synchronous;
  }

  public void setSynchronous(boolean synchronous) {
    this.synchronous = synchronous;
  }

  /**
   * A null timeout makes the application layer fall back to 250000 ms.
   */
  public Duration getTimeout() {
    return timeout;
  }

  public void setTimeout(Duration timeout) {
    this.timeout = timeout;
  }

  public Reference<TCPEndpointData> getTcpEndPoint() {
    return tcpEndPoint;
  }

  public void setTcpEndPoint(Reference<TCPEndpointData> tcpEndPoint) {
    this.tcpEndPoint = tcpEndPoint;
  }

  public boolean isSignalEndOfConnection() {
    return signalEndOfConnection;
  }

  public void setSignalEndOfConnection(boolean signalEndOfConnection) {
    this.signalEndOfConnection = signalEndOfConnection;
  }

  public String getFrameHandlerClass() {
    return frameHandlerClass;
  }

  public void setFrameHandlerClass(String frameHandlerClass) {
    this.frameHandlerClass = frameHandlerClass;
  }
}
