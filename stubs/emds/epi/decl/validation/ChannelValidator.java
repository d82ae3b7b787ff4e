// Stand-in for the platform's channel validator interface that the designer runs.
package emds.epi.decl.validation;

import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenarioReader;

public interface ChannelValidator {
    void validateChannel(ProcessScenarioReader scenario, Channel channel, ValidationResult result);

    boolean needNullReferenceValidation(Channel element);
}
