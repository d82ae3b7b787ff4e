/*
 * Serves one client connection. It creates a frame handler for the connection and reads packets
 * until end of stream or a null packet, passing each packet to the application layer while
 * tracking KPIs and counters. Connect and disconnect info events are published only when
 * showDisconnect is set. Errors are published as events and rethrown as IOException unless the
 * worker has already stopped, in which case they are dropped.
 */
package emds.epi.impl.adapter.tcpserver;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.ArchiveService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.EventAction;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.ScenarioContext;
import emds.epi.impl.adapter.comon.KpiChannelManager;
import emds.epi.impl.adapter.tcp.TCPWorker;
import emds.util.EventHelper;
import emds.util.LocalizedStringRepository;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TCPFramedNetworkLayer {
  private long requests;
  private long successfull;
  private long error;
  private String lastError;
  private final boolean showDisconnect;
  private final Reference<Channel> channelReference;
  /**
   * Built once in the constructor from channelReference, so it must be assigned after
   * channelReference.
   */
  private final ScenarioContext scenarioContext;
  private final KpiChannelManager kpiManager;
  private final TCPApplicationLayer applicationLayer;
  private final String frameHandlerClass;

  public TCPFramedNetworkLayer(final String frameHandlerClass, TCPApplicationLayer applicationLayer, KpiChannelManager kpiManager, boolean showDisconnect, Reference<Channel> channelReference) {
    this.applicationLayer = applicationLayer;
    this.kpiManager = kpiManager;
    this.showDisconnect = showDisconnect;
    this.channelReference = channelReference;
    this.scenarioContext = createScenarioContextInt();
    this.frameHandlerClass = frameHandlerClass;
  }

  public TCPApplicationLayer getApplicationLayer() {
    return applicationLayer;
  }

  private ScenarioContext createScenarioContextInt() {
    return EventHelper.createScenarioContext(this.getClass().getSimpleName(),
        channelReference.getProcessScenarioID(),
        EventHelper.createElementContext(channelReference),
        null);
  }

  public String getLastError() {
    return lastError;
  }

  public long getRequests() {
    return requests;
  }

  public long getSuccess() {
    return successfull;
  }

  public long getErrors() {
    return error;
  }

  /**
   * Clears this layer's counters and then cascades to the application layer's counters.
   */
  public void resetState() {
    error = 0;
    requests = 0;
    successfull = 0;
    lastError = null;
    if (applicationLayer != null) {
      applicationLayer.resetState();
    }
  }

  /**
   * A null or empty class name selects DefaultFrameHandler. Otherwise the class is loaded from the
   * scenario's archive and created with its no-argument constructor, and any failure is wrapped as
   * a TechnicalException.
   */
  private TCPIPProtocollHandler createFrameHandler() throws TechnicalException {
    if ((frameHandlerClass == null) || (frameHandlerClass.length() == 0)) {
      return new DefaultFrameHandler();
    } else {
      try {
        Class<?> handler = loadFrameHandler(channelReference.getProcessScenarioID(), frameHandlerClass);
        return (TCPIPProtocollHandler) handler.newInstance();
      } catch (Exception e) {
        throw new TechnicalException("Failed to load tcp/ip fram handler", e, false);
      }
    }
  }

  public void handleInboundConnection(TCPWorker worker, InputStream in, OutputStream out) throws IOException, TechnicalException {
    // Each connection gets its own handler instance.
    TCPIPProtocollHandler frameHandler = createFrameHandler();
    String clientInfo = worker.getClientInfo();
    InputStream paket = null;
    try {
      if (showDisconnect) {
        EventHelper.notifyEvent(EventType.INFO, EventSource.COMMUNICATION_ENGINE, EventAction.UNDEFINED, "TCP-Server: Client [%s] connected to TCP-Listener channel.", scenarioContext, null, clientInfo);
      }

      // Wrapped for EOF detection, as the frame handler contract requires.
      InputStreamWithEOFDetection eofDetectionStream = new InputStreamWithEOFDetection(in);
      // Stops when the stream reports EOF or the handler returns no packet; either way the
      // disconnect event follows.
      while (!eofDetectionStream.isEOF() && (paket = frameHandler.readNextPacket(worker.getClientSocket(), eofDetectionStream)) != null) {
        requests++;
        worker.setTimestamp();
        // An exception from the application layer skips onInvocationOk and successfull and ends
        // the loop for the whole connection.
        kpiManager.onInvocationStart();
        applicationLayer.handleInboundConnection(worker, paket, frameHandler, out);
        kpiManager.onInvocationOk();
        successfull++;
      }
      if (showDisconnect) {
        EventHelper.notifyEvent(EventType.WARNING, EventSource.COMMUNICATION_ENGINE, EventAction.UNDEFINED, "TCP-Server: Connection to client [%s] closed.", scenarioContext, null, clientInfo);
      }
    } catch (Exception e) {
      // A failure after the worker stopped returns quietly, with no KPI, counter or event.
      if (!worker.isRunning()) {
        return;
      }
      kpiManager.onInvocationErr();
      error++;
      lastError = e.getMessage();

      EventHelper.notifyEvent(EventType.ERROR, EventSource.COMMUNICATION_ENGINE, EventAction.UNDEFINED,
          "TCP-Server: Connection to client [%s] closed with error. [%s]", scenarioContext, EventHelper.createFromThrowable("TCP-Server", e), clientInfo, lastError);
      if (e instanceof IOException) {
        throw (IOException) e;
      }
      throw new IOException("TCP-Server: Failed to read packets from stream.", e);
    }
  }

  /**
   * Loads the class through the class loader of the scenario's archive. A missing class, or a
   * class that does not implement TCPIPProtocollHandler, raises a ConfigurationException.
   */
  public static Class<?> loadFrameHandler(String scenarioID, String className) throws EpiBaseException {

    try {
      ArchiveService archiveService = ServiceRegistry.getServiceInstance("ArchiveService", ArchiveService.class);
      ClassLoader classLoader = archiveService.getClassLoaderFromJar(scenarioID, null);
      Class<?> frameHandlerClass = classLoader.loadClass(className);
      if (!TCPIPProtocollHandler.class.isAssignableFrom(frameHandlerClass)) {
        throw new ConfigurationException(LocalizedStringRepository.get("exception.required_interface_Frame_Handler_not_implemented", className));
      }
      return frameHandlerClass;
    } catch (ClassNotFoundException e) {
      throw new ConfigurationException(LocalizedStringRepository.get("exception.failed_to_load_class_{0}", className), e);
    }
  }
}
