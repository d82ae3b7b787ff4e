package emds.epi.impl.adapter.tcpmsg;

import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.validation.ChannelValidator;
import emds.epi.decl.validation.ValidationResult;
import emds.epi.impl.validation.ValidationHelper;
import emds.util.LocalizedStringRepository;

/**
 * Implements ChannelValidator for the consistency of TCPMessageListenerConfig
 * instances used as channel configurations
 */
public class TCPMessageListenerValidator implements ChannelValidator {

    /**
     * Checks the adapter name and the message patterns of the listener configuration
     * @param scenario the process scenario to be validated
     * @param channel the channel to be validated
     * @param result a ValidationResult, were occuring problems are stored
     */
    public void validateChannel(ProcessScenarioReader scenario, Channel channel, ValidationResult result) {
        // Only registered for listener channels; any other Channel type fails this cast.
        TCPMessageListenerConfig config = (TCPMessageListenerConfig)channel;
        ValidationHelper.checkNullString(config, config.getName(),
                LocalizedStringRepository.get("exception.adapter_name_not_specified"), result);

        // Each pattern is checked separately, with its own label for the messages written to
        // result.
        config.validate(config.getInputPattern(), "input pattern", result);
        config.validate(config.getSuccessResult(), "success result", result);
        config.validate(config.getFailureResult(), "failure result", result);
    }

    public boolean needNullReferenceValidation(Channel element) {
        return true;
    }

}
