/*
 * Turns each framed TCP packet into a request message, hands it to the process engine, and lets
 * the frame handler write the answer. init must run first: it always builds the inbound chain but
 * builds the outbound chain only for synchronous channels. handleInboundConnection fills
 * controlProps while reading the request. The frame handler then calls back into
 * writeResponseToStream through TCPResponseHandler, which passes the same controlProps to the
 * outbound chain. Request, success and error counters are plain per-instance fields that
 * resetState clears.
 */
package emds.epi.impl.adapter.tcpserver;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.StreamStepConfig;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.ChannelQOSLevel;
import emds.epi.decl.server.communicationengine.MessageDeSerializer;
import emds.epi.decl.server.communicationengine.MessageSerializer;
import emds.epi.decl.server.communicationengine.MessageSerializerFactory;
import emds.epi.decl.server.communicationengine.SerializerMode;
import emds.epi.decl.server.event.EventAction;
import emds.epi.decl.server.event.EventClient;
import emds.epi.decl.server.event.EventService;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.SystemEvent;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.dispatcher.FiredEvent;
import emds.epi.impl.adapter.comon.InboundStreamChain;
import emds.epi.impl.adapter.comon.MessageSerializerFactoryImpl;
import emds.epi.impl.adapter.comon.OutboundStreamChain;
import emds.epi.impl.adapter.comon.ProcessStandardhandler;
import emds.epi.impl.adapter.comon.SignalContainer;
import emds.epi.impl.adapter.tcp.TCPWorker;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.util.EventHelper;
import emds.util.LocalizedStringRepository;
import emds.util.LogHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Implements TCPResponseHandler so that the frame handler can call back here to serialize a
 * synchronous response with the outbound chain.
 */
public class TCPApplicationLayer implements TCPResponseHandler {
  private InboundStreamChain inboundStreamHandler;
  private OutboundStreamChain outboundStreamHandler;
  private TCPServerInboundConfig tcpConfiguration;
  private ChannelQOSLevel qosLevel;

  private QName name;

  private ProcessStandardhandler standardHandler;
  /**
   * Wait limit in milliseconds passed to the synchronous process call.
   */
  private long synchronousTimeout;

  /**
   * Counters read by the getters: requests is counted on entry, successfull after a completed
   * hand-off, and error in both failure paths.
   */
  private long requests;
  private long successfull;
  private long error;
  private String lastError;
  /**
   * Filled by the inbound chain while reading a request and handed to the outbound chain when
   * writing its response; cleared at the start of each request.
   */
  private Map<String, Object> controlProps = new HashMap<String, Object>();


  /**
   * Localized step names; handleInboundConnection keeps the current one in lastAction so the error
   * event and the frame handler can name the step that failed.
   */
  private static String ACTION_PREPARE = LocalizedStringRepository.get("description.TCPServer_ACTION_PREPARE");
  private static String ACTION_EXECUTE_PROCESS_SYNC = LocalizedStringRepository.get("description.TCPServer_ACTION_EXECUTE_PROCESS_SYNC");
  private static String ACTION_EXECUTE_PROCESS_ASYNC = LocalizedStringRepository.get("description.TCPServer_ACTION_EXECUTE_PROCESS_ASYNC");
  private static String ACTION_READ_REQUEST_MESSAGE = LocalizedStringRepository.get("description.TCPServer_ACTION_READ_REQUEST_MESSAGE");
  private static String ACTION_WRITE_RESPOSNE_MESSAGE = LocalizedStringRepository.get("description.TCPServer_ACTION_WRITE_RESPOSNE_MESSAGE");
  private static String ACTION_WRITE_ERROR_MESSAGE = LocalizedStringRepository.get("description.TCPServer_ACTION_WRITE_ERROR_MESSAGE");

  /**
   * The fields must be assigned before the chains are built, because both create methods read
   * tcpConfiguration.
   */
  public void init(TCPServerInboundConfig tcpConfiguration, QName name, ChannelQOSLevel qosLevel, ProcessStandardhandler standardHandler) throws EpiBaseException {
    this.standardHandler = standardHandler;
    this.name = name;
    this.tcpConfiguration = tcpConfiguration;
    this.qosLevel = qosLevel;
    this.inboundStreamHandler = createInboundStreamChain();
    if (tcpConfiguration.isSynchronous()) {
      this.outboundStreamHandler = createOutboundStreamChain();
    }
    // With no configured timeout the default is 250000 ms, so a null Duration gives a 250 s wait;
    // otherwise Duration.getMillis is used.
    synchronousTimeout = tcpConfiguration.getTimeout() == null ? 250000 : tcpConfiguration.getTimeout().getMillis();
  }

  /**
   * Builds the deserializer from the ingoing serialization config of the channel's process
   * scenario and wraps it with the ingoing stream steps.
   */
  public InboundStreamChain createInboundStreamChain() throws EpiBaseException {
    MessageSerializationConfig serConfig = tcpConfiguration.getSerializationConfig(SerializerMode.INGOING);
    List<StreamStepConfig> steps = tcpConfiguration.getStreamSteps(SerializerMode.INGOING);
    MessageSerializerFactory serFactory = MessageSerializerFactoryImpl.getInstance();

    MessageDeSerializer deSerializer = serFactory.createMessageDeSerializer(tcpConfiguration.getProcessScenarioID(), serConfig);
    return new InboundStreamChain(deSerializer, steps, tcpConfiguration);
  }

  /**
   * Mirror of createInboundStreamChain for the outgoing direction.
   */
  public OutboundStreamChain createOutboundStreamChain() throws EpiBaseException {
    MessageSerializationConfig serConfig = tcpConfiguration.getSerializationConfig(SerializerMode.OUTGOING);
    List<StreamStepConfig> steps = tcpConfiguration.getStreamSteps(SerializerMode.OUTGOING);
    MessageSerializerFactory serFactory = MessageSerializerFactoryImpl.getInstance();

    MessageSerializer serializer = serFactory.createMessageSerializer(tcpConfiguration.getProcessScenarioID(), serConfig);
    return new OutboundStreamChain(serializer, steps, tcpConfiguration);
  }


  public void handleInboundConnection(TCPWorker worker, InputStream in, TCPIPProtocollHandler frameHandler, OutputStream out) throws IOException {
    // A runtime context is opened before reading so that a failure at any step has a context to
    // publish under and roll back.
    RuntimeContextHandle contextHandle = RuntimeContext.createContext(false, qosLevel.getQos());
    String lastAction = ACTION_PREPARE;
    Message responseMessage = null;
    Message requestMessage = null;
    requests++;
    controlProps.clear();
    try {
      Map<String, String> props = new HashMap<String, String>();
      // Tags the request with the channel's qualified name as its originator.
      props.put("ORIGINATOR", tcpConfiguration.getQualifiedName().toString());
      lastAction = ACTION_READ_REQUEST_MESSAGE;
      requestMessage = inboundStreamHandler.readMessageFromStream(in, props, qosLevel.isOptimizeForMassdata(), controlProps);
      FiredEvent firedEvent = new FiredEvent(name, qosLevel.getQos(), tcpConfiguration.getReference());
      // The request travels to the process as the event variable "MSG".
      firedEvent.getEventProperties().setVariable("MSG", requestMessage);

      if (tcpConfiguration.isSynchronous()) {
        lastAction = ACTION_EXECUTE_PROCESS_SYNC;
        // Blocks for up to synchronousTimeout. A fresh context then replaces the handle, so the
        // rollback and close below act on the new one and not on the one given to the engine.
        SignalContainer lastSignal = standardHandler.signalSynchronousMessage(contextHandle, firedEvent, synchronousTimeout, qosLevel);
        contextHandle = RuntimeContext.createContext(false, qosLevel.getQos());
        // The process returns its response in the same "MSG" variable of the signal data.
        responseMessage = (Message) lastSignal.getData().getVariable("MSG");

        // Only ProcessSignal.SUCCESS gets a normal response; any other signal is answered with the
        // signal's default error object.
        if (lastSignal.getProcessSignal() == ProcessSignal.SUCCESS) {
          lastAction = ACTION_WRITE_RESPOSNE_MESSAGE;
          frameHandler.writeResponseOnSuccess(worker.getClientSocket(), requestMessage, responseMessage, out, this);
        } else {
          lastAction = ACTION_WRITE_ERROR_MESSAGE;
          frameHandler.writeResponseOnErrror(worker.getClientSocket(), requestMessage, responseMessage, out, this, lastSignal.getData().getDefaultError());
        }
      } else {
        lastAction = ACTION_EXECUTE_PROCESS_ASYNC;
        standardHandler.signalAsynchronousMessage(contextHandle, firedEvent, qosLevel);
        // Setting the handle to null keeps the finally block from closing the context that was
        // handed to the asynchronous process.
        contextHandle = null;
      }
      successfull++;
    } catch (Exception e) {
      // Ensures a context exists for publishing and rollback even after the handle was released
      // following an asynchronous hand-off.
      if (contextHandle == null) {
        contextHandle = RuntimeContext.createContext(false, qosLevel.getQos());
      }

      EventService eventService = ServiceRegistry.getServiceInstance("EventEngine", EventService.class);
      EventClient eventClient = eventService.getEventClient();
      SystemEvent errorEvent = new SystemEvent(
          EventType.ERROR, EventSource.CHANNEL_INSTANCE, EventAction.UNDEFINED, e.getMessage(),
          EventHelper.createScenarioContext(lastAction, tcpConfiguration.getReference().getProcessScenarioID(), // processScenario reference
              EventHelper.createElementContext(tcpConfiguration.getReference()), // channel reference
              null),
          EventHelper.createFromThrowable(lastAction, e));
      eventClient.publishEventEnforced(errorEvent);

      error++;
      lastError = e.getMessage();
      LogHelper.logWarning("Orchestra application layer for HL7. Failed to handle request", e);

      // The frame handler decides whether the failure is answered to the client; false means it
      // must propagate to the caller.
      boolean result = frameHandler.writeResponseOnException(worker.getClientSocket(), requestMessage, responseMessage, out, e, lastAction);
      if (contextHandle != null) {
        contextHandle.rollback();
      }
      // An unhandled failure always reaches the caller as an IOException: an existing one is
      // rethrown as is, and anything else is wrapped.
      if (!result) {
        if (e instanceof IOException) {
          throw (IOException) e;
        }
        throw new IOException("failed to read TCP-Listener message", e);
      }
    } finally {
      // Closes whichever context the handle holds at the end, unless rollback or the engine
      // already closed it.
      if (contextHandle != null && !contextHandle.isClosed()) {
        contextHandle.close();
      }
    }
  }

  /**
   * A null response writes nothing. The outbound chain is only built for synchronous channels, and
   * a serialization failure counts as an error and is rethrown as an IOException.
   */
  public void writeResponseToStream(Socket socket, OutputStream baseTCPStream, Message responseMessage) throws IOException {
    if (responseMessage != null) {
      try {
        outboundStreamHandler.writeMessageToStream(baseTCPStream, responseMessage, null, controlProps);
      } catch (EpiBaseException e) {
        error++;
        lastError = e.getMessage();
        LogHelper.logWarning("Orchestra application layer failed. Failed to write response", e);
        throw new IOException(e);
      }
    }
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
   * Clears only the counters and the last error; controlProps and the chains stay as they are.
   */
  public void resetState() {
    error = 0;
    successfull = 0;
    requests = 0;
    lastError = null;
  }
}
