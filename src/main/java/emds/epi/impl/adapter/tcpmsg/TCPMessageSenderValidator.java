package emds.epi.impl.adapter.tcpmsg;

import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.validation.ChannelValidator;
import emds.epi.decl.validation.ValidationResult;
import emds.epi.impl.validation.ValidationHelper;
import emds.util.LocalizedStringRepository;

/**
 * Checks that a TCP message sender channel has a name, a server reference, an output pattern and
 * an answer pattern.
 */
public class TCPMessageSenderValidator implements ChannelValidator
{

    @Override
    public void validateChannel(ProcessScenarioReader scenario, Channel channel, ValidationResult result) 
    {
        // The cast assumes only TCPMessageSenderConfig channels reach this validator.
        TCPMessageSenderConfig zexecConfig = (TCPMessageSenderConfig)channel;

        ValidationHelper.checkNullString(zexecConfig, zexecConfig.getName(), LocalizedStringRepository.get("exception.adapter_name_not_specified"), result);
        ValidationHelper.checkNullObject(zexecConfig, zexecConfig.getServerReference(), "no Server entry selected", result);
        zexecConfig.validate(zexecConfig.getOutputPattern(), "output pattern", result);
        zexecConfig.validate(zexecConfig.getAnswerPattern(), "answer pattern", result);
    }

    @Override
    public boolean needNullReferenceValidation(Channel element) 
    {
        // Returns true for every channel.
        return true;
    }
}
