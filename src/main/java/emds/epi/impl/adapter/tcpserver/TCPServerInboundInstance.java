/*
 * Runtime side of the TCP server inbound channel. init reads the configuration and fills a pool of
 * TCPFramedNetworkLayer handlers, sized by the endpoint's getConnection value. start builds a
 * TCPServerWorkerPool that calls back into handleInboundConnection for each connection. That
 * method borrows a handler, runs it and returns it to the pool. getState sums counters over every
 * handler ever created. While running, the instance listens for landscape changes and rebuilds the
 * worker pool when its endpoint entry changes. init must come before start and stop, which read
 * tcpConfiguration and standardHandler.
 */
package emds.epi.impl.adapter.tcpserver;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.ChannelQOSLevel;
import emds.epi.decl.server.communicationengine.InboundChannel;
import emds.epi.decl.server.communicationengine.data.AdapterDetailList;
import emds.epi.decl.server.communicationengine.data.AdapterState;
import emds.epi.decl.server.event.ScenarioContext;
import emds.epi.decl.server.landscape.ConnectionFactory;
import emds.epi.decl.server.landscape.LandscapeChangeListener;
import emds.epi.decl.server.landscape.LandscapeDirectory;
import emds.epi.decl.server.landscape.entries.TCPEndpointData;
import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.processengine.dispatcher.EventPublisher;
import emds.epi.impl.adapter.comon.KpiChannelFactory;
import emds.epi.impl.adapter.comon.KpiChannelManager;
import emds.epi.impl.adapter.comon.ProcessStandardhandler;
import emds.epi.impl.adapter.tcp.CommunicationLayer;
import emds.epi.impl.adapter.tcp.TCPServerWorkerPool;
import emds.epi.impl.adapter.tcp.TCPWorker;
import emds.util.EventHelper;
import emds.util.LocalizedStringRepository;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

public class TCPServerInboundInstance  implements InboundChannel, CommunicationLayer, LandscapeChangeListener{

	private static Logger logger = Logger.getLogger("emds.runtime.adapter.tcp.mllp");	
	
	/**
	 * Created in init and passed to every application layer; also used by stop,
	 * assignEventPublisher and onResponseMessage.
	 */
	private ProcessStandardhandler standardHandler;
	
	private QName name;
	
	private TCPServerInboundConfig tcpConfiguration;
	
	private TCPServerWorkerPool tcpServer;
	
	private boolean isRunning;
	
	private Date startTime;
	
	/**
	 * Idle handlers ready for the next connection. Its monitor also guards allHandlers, so every
	 * access to either list synchronizes on this one.
	 */
	private List<TCPFramedNetworkLayer> passiveHandlers = new LinkedList<TCPFramedNetworkLayer>();
	
	/**
	 * Every handler created, idle or busy, used for statistics and reset. Nothing in this class
	 * removes entries.
	 */
	private List<TCPFramedNetworkLayer> allHandlers = new LinkedList<TCPFramedNetworkLayer>();
	
	private KpiChannelManager kpiManager=null;
	
	/**
	 * Borrows a handler, lets it serve the connection and returns it in finally, even when
	 * handling fails. If acquiring the handler fails, nothing was borrowed and nothing is
	 * released. Both failures surface as IOException, but only the acquisition error keeps the
	 * cause.
	 */
	public void handleInboundConnection( TCPWorker worker, InputStream in, OutputStream out) throws IOException {
		TCPFramedNetworkLayer protocollHandler=null;
		try {
			protocollHandler = getProtocolHandler();
		} catch (EpiBaseException e) {
			logger.log(Level.SEVERE, "Failed to acquire protocol handler",e);
			throw new IOException("Failed to acquire protocol handler "+e.getMessage(),e);
			
		}
		try {
			protocollHandler.handleInboundConnection(worker, in, out);
		
		} catch (EpiBaseException e) {
			logger.log(Level.SEVERE, "Protocoll handling failed",e);	
			throw new IOException(e.getLocalizedMessage());
		} finally {
			releaseProtocolHandler(protocollHandler);
		}
	}

	public QName getName() {
	return name;
	}

	/**
	 * Sums the network-layer counters of all handlers. Non-empty last errors are joined by
	 * newlines: last errors "a", null and "b" give "a\nb".
	 */
	private StateInfoRecord getNetworkState() {
		StateInfoRecord state = new StateInfoRecord();
		state.stateLastError="";	
		synchronized (passiveHandlers) {
			for (TCPFramedNetworkLayer networkLayer : allHandlers) {
				state.stateErrors += networkLayer.getErrors();
				state.stateRequests += networkLayer.getRequests();
				state.stateSucess += networkLayer.getSuccess();
				String lastError = networkLayer.getLastError();
				if (lastError != null && lastError.length() > 0) {
					if (state.stateLastError.length() > 0) {
						state.stateLastError += "\n";
					}
					state.stateLastError += lastError;
				}
			}
		}
		return state;
	}
	
	//application-state check
	private StateInfoRecord getApplicationState() {
		// Same aggregation as getNetworkState, but over each handler's application layer.
		StateInfoRecord state = new StateInfoRecord();
		state.stateLastError="";
		synchronized (passiveHandlers) {
			for (TCPFramedNetworkLayer networkLayer : allHandlers) {
				TCPApplicationLayer applicationLayer = networkLayer.getApplicationLayer();
				state.stateErrors += applicationLayer.getErrors();
				state.stateRequests += applicationLayer.getRequests();
				state.stateSucess += applicationLayer.getSuccess();
				String lastError = applicationLayer.getLastError();
				if (lastError != null && lastError.length() > 0) {
					if (state.stateLastError.length() > 0) {
						state.stateLastError += "\n";
					}
					state.stateLastError += lastError;
				}
			}
		}
		return state;
	}

	/**
	 * Reports 1 while running and 0 otherwise. Detail rows, including the summed network and
	 * application counters, are added only while running, since tcpServer and startTime are set
	 * only then.
	 */
	public AdapterState getState() {

		AdapterState adapterState = new AdapterState();
		AdapterDetailList details = new AdapterDetailList();

		adapterState
				.setAdapterState(isRunning ? 1 : 0);
		if (isRunning) {
			details.addAdapterDetail("Info", "Starttime", startTime);
			details.addAdapterDetail("Info", LocalizedStringRepository.get("description.endpoint"), tcpServer.getPort());
			details.addAdapterDetail("Info", "Active connections", tcpServer
					.getActiveSessions());
			details.addAdapterDetail("Info", "Connected endpoints", tcpServer
					.getConnectedEndpoints());
			details.addAdapterDetail("Info", "Passive connections", tcpServer
					.getPassiveSessions());
			
			StateInfoRecord networkState = getNetworkState();
			
			details.addAdapterDetail("Info", "MLLP-Requests",networkState.stateRequests);
			details.addAdapterDetail("Info", "MLLP-Successfull", networkState.stateSucess);
			details.addAdapterDetail("Info", "MLLP-Errors", networkState.stateErrors);
			details.addAdapterDetail("Info", "MLLP-Last Error", networkState.stateLastError);
			
			//application-state check
			StateInfoRecord appState = getApplicationState();

			details.addAdapterDetail("Info", "Application-Requests",appState.stateRequests);
			details.addAdapterDetail("Info", "Application-Successfull", appState.stateSucess);
			details.addAdapterDetail("Info", "Application-Errors", appState.stateErrors);
			details.addAdapterDetail("Info", "Application-Last Error", appState.stateLastError);
			
		}
		adapterState.setDetailInfo(details.getData());
		return adapterState;
	}

	/**
	 * Throws ConfigurationException when no endpoint reference is configured. Otherwise it
	 * pre-creates one handler per getConnection() of the resolved endpoint entry; a count of 0 or
	 * less creates none, and handlers are then made on demand.
	 */
	public void init(Channel config) throws EpiBaseException {
		kpiManager=KpiChannelFactory.getOrInit(config);
		this.tcpConfiguration = (TCPServerInboundConfig) config;	
		this.standardHandler = new ProcessStandardhandler(config.getQualifiedName().toString(),true);
		
		Reference<TCPEndpointData> endPoint = tcpConfiguration.getTcpEndPoint();
		if(endPoint==null) {
			throw new ConfigurationException("No TCP endpoint configured");
		}
		
			LandscapeDirectory landscapeDirectory = ServiceRegistry.getServiceInstance("LandscapeDirectory", LandscapeDirectory.class);
			ConnectionFactory connectionFactory = landscapeDirectory.getConnectionFactory(endPoint, ConnectionFactory.class);
			TCPEndpointData endpoint = (TCPEndpointData)connectionFactory.getEntry();
			synchronized(passiveHandlers) {
				for(int i=0;i<endpoint.getConnection();i++) {
					passiveHandlers.add(createProtocolHandler());
				}
			}
	}
	
	/**
	 * Takes the oldest idle handler, or creates a new one when none is idle. Under load the number
	 * of handlers can therefore exceed the pre-created count, and each extra one stays in the pool
	 * once released.
	 */
	private TCPFramedNetworkLayer getProtocolHandler() throws EpiBaseException {
		synchronized(passiveHandlers) {
			if(passiveHandlers.size()>0) return passiveHandlers.remove(0);
			return createProtocolHandler();
		}
	}
	
	/**
	 * Appends to the tail, so idle handlers are reused in first-in, first-out order.
	 */
	private void releaseProtocolHandler(TCPFramedNetworkLayer handler) {
		synchronized(passiveHandlers) {
			passiveHandlers.add(handler);
		} 		
	}

	/**
	 * Every caller holds the passiveHandlers lock, which covers the add to allHandlers. The frame
	 * handler class, signalEndOfConnection and qosLevel are taken from the configuration as it is
	 * when the handler is created.
	 */
	private TCPFramedNetworkLayer createProtocolHandler() throws EpiBaseException  {
		logger.entering(this.getClass().getSimpleName(), "createProtocollHandler");
		TCPApplicationLayer applicationLayer = new TCPApplicationLayer();
		TCPFramedNetworkLayer networkLayer = new TCPFramedNetworkLayer(tcpConfiguration.getFrameHandlerClass(),applicationLayer, kpiManager,tcpConfiguration.isSignalEndOfConnection(),tcpConfiguration.getReference());
		applicationLayer.init(tcpConfiguration,tcpConfiguration.getQualifiedName(), qosLevel , standardHandler);
		allHandlers.add(networkLayer);
		return networkLayer;
	}
	

	public void reConfigure(Channel config) throws EpiBaseException {		
		init(config);
	}

	public void resetAdapterState() {
		synchronized (passiveHandlers) {
			for (TCPFramedNetworkLayer networkLayer : allHandlers) {
				networkLayer.resetState();
			}
		}
		kpiManager.onResetChannel();
	}

	public void setName(QName channelName) {
		this.name = channelName;
	}
	
	private ScenarioContext createScenarioContext() {
		if(tcpConfiguration!=null) {
			return EventHelper.createScenarioContext(this.getClass().getSimpleName(),
					tcpConfiguration.getProcessScenarioID(), EventHelper.createElementContext(tcpConfiguration.getReference()),
					null);
		}
		
		return null;
	}
		
	/**
	 * Resolves the endpoint entry again through the landscape directory and starts the worker
	 * pool. It registers for landscape changes only after startup has succeeded.
	 */
	public void start() throws EpiBaseException {
		
		LandscapeDirectory landscapeDirectory = ServiceRegistry.getServiceInstance("LandscapeDirectory", LandscapeDirectory.class);
		ConnectionFactory connectionFactory = landscapeDirectory.getConnectionFactory(tcpConfiguration.getTcpEndPoint(), ConnectionFactory.class);
		
		tcpServer = new TCPServerWorkerPool(this, createScenarioContext());
		tcpServer.init((TCPEndpointData) connectionFactory.getEntry());
		
		tcpServer.startup();
		isRunning = true;
		startTime = new Date();
		landscapeDirectory.registerChangeListener(tcpConfiguration.getProcessScenarioID(),this);
	}	

	/**
	 * Unregisters the listener first. It then nulls tcpServer so a late onEnvironmentEntryChanged
	 * finds no server and does not restart it.
	 */
	public void stop() throws EpiBaseException {
		
		LandscapeDirectory landscapeDirectory = ServiceRegistry.getServiceInstance("LandscapeDirectory", LandscapeDirectory.class);
		landscapeDirectory.removeChangeListener(tcpConfiguration.getProcessScenarioID(), this);
		
		standardHandler.signalStopOfInboundChannels();
		
		if (tcpServer!=null)
		{
			tcpServer.shutdown();
			tcpServer = null;
		}
		
		isRunning = false;
	}
	
	/**
	 * Only changes to the configured endpoint reference are of interest.
	 */
	public boolean isInteresting(Reference<EnvironmentEntry> entry) {
		return entry.equals(tcpConfiguration.getTcpEndPoint());
	}
	
	/**
	 * Ignored while stopped (tcpServer is null). Otherwise the running pool is shut down and
	 * replaced by one initialized from the changed entry; the handler pool is left as it is.
	 */
	public void onEnvironmentEntryChanged(EnvironmentEntry environmentEntry) {
		
		if(tcpServer!=null) {
			tcpServer.shutdown();			
			tcpServer = new TCPServerWorkerPool(this, createScenarioContext());
			tcpServer.init((TCPEndpointData) environmentEntry);			
			
			tcpServer.startup();		
		}
	}
	
	public void assignEventPublisher(EventPublisher publisher) {
		standardHandler.assignEventPublisher(publisher);		
	}
	
	/**
	 * Called if the data was successfully set back.
	 */
	public void onResponseMessage(ProcessSignal processSignal, VariableContainer data, Serializable contextObject)
	{
		// Throws ClassCastException if the context object is not a String.
		standardHandler.signalReceivedData(processSignal,(String)contextObject,data);
	}
	
	/**
	 * Accumulates QOS requirements. setRequiredQOS merges into this one instance, which
	 * createProtocolHandler passes to each application layer.
	 */
	protected ChannelQOSLevel qosLevel=new ChannelQOSLevel();
	public void setRequiredQOS(ChannelQOSLevel qosLevel) 
	{
		this.qosLevel.combine(qosLevel);
	}

}
