/*
 * Checks a TCP server inbound channel: it needs a name and a TCP endpoint. When a frame handler
 * class is set, the class must load through TCPFramedNetworkLayer.loadFrameHandler for the
 * scenario's unique ID. Each failed check adds an entry to the ValidationResult instead of
 * throwing.
 */
package emds.epi.impl.adapter.tcpserver;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.validation.ChannelValidator;
import emds.epi.decl.validation.ValidationResult;
import emds.epi.impl.validation.ValidationHelper;
import emds.util.LocalizedStringRepository;

public class TCPServerInboundValidator implements ChannelValidator {
	
	public void validateChannel( ProcessScenarioReader scenario,
			Channel config, ValidationResult result) {
		
		TCPServerInboundConfig listenerConfig = (TCPServerInboundConfig) config;
		
		ValidationHelper.checkNullString(listenerConfig, config.getName(), LocalizedStringRepository.get("exception.adapter_name_not_specified"), result);	
		ValidationHelper.checkNullObject(listenerConfig, listenerConfig.getTcpEndPoint(), "no TCP endpoint selected", result);		
		
		String frameHandler = listenerConfig.getFrameHandlerClass();
		
		// Null or empty means default framing, so there is no class to load.
		if(frameHandler==null ||frameHandler.length()==0) return;
		
		try {
			TCPFramedNetworkLayer.loadFrameHandler(scenario.getUnqiueID(),listenerConfig.getFrameHandlerClass());
		} catch (EpiBaseException e) {
			// The EpiBaseException itself is dropped; only a fixed message is recorded for the
			// channel.
			ValidationHelper.addResult(config, "Configuration of frame handler class is invalid", result);
		}
	}
	
	public boolean needNullReferenceValidation(Channel element) {		
		return true;
	}
}
