/*
 * Checks a TCP sender channel for a name, a selected server entry and valid output and answer
 * patterns. Every finding is added to the shared result instead of stopping at the first one.
 */
package emds.epi.impl.adapter.tcpmsg;

import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.validation.ChannelValidator;
import emds.epi.decl.validation.ValidationResult;
import emds.epi.impl.validation.ValidationHelper;
import emds.util.LocalizedStringRepository;

public class TCPMessageSenderValidator implements ChannelValidator
{

    @Override
    public void validateChannel(ProcessScenarioReader scenario, Channel channel, ValidationResult result) 
    {
        TCPMessageSenderConfig config = (TCPMessageSenderConfig)channel;

        ValidationHelper.checkNullString(config, config.getName(), LocalizedStringRepository.get("exception.adapter_name_not_specified"), result);
        ValidationHelper.checkNullObject(config, config.getServerReference(), "no Server entry selected", result);
        // Pattern checks are delegated to the config itself; the second argument labels which
        // pattern a finding refers to.
        config.validate(config.getOutputPattern(), "output pattern", result);
        config.validate(config.getAnswerPattern(), "answer pattern", result);
    }

    @Override
    public boolean needNullReferenceValidation(Channel element) 
    {
        // Returns true for every channel, without looking at the argument.
        return true;
    }
}
