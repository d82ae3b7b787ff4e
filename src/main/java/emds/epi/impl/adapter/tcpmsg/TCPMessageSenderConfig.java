package emds.epi.impl.adapter.tcpmsg;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.SyntaxException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.landscape.entries.TCPData;
import emds.util.type.Parameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stores the settings for a TCP sender, sending messages over a socket and
 * reading synchronous replies from the server.
 */
public class TCPMessageSenderConfig extends TCPMessageAdapterConfig {
    /**
     * Resolved by the sender through the landscape directory on every call.
     */
    private Reference<TCPData> serverReference;
    private String outputPattern;
    /**
     * The sender treats only "base64" (any case) as encoded; null, empty or other values mean
     * plain text.
     */
    private String outputEncoder;
    private String answerPattern;

    public TCPMessageSenderConfig(String processSenarioID, long ID) {
        super(processSenarioID, ID);
    }
    
    public boolean supportsCopy() {
        return true;
    }
    
    @Override
    public void copyState(ProcessScenario scenario, Channel target) throws EpiBaseException {
        // The target must be a TCPMessageSenderConfig, or this cast throws ClassCastException.
        TCPMessageSenderConfig t = (TCPMessageSenderConfig)target;
        super.copyState(scenario, t);
        
        // Assigns the same Reference object, so both configs then hold one shared instance.
        t.serverReference = this.serverReference;
        t.outputPattern = this.outputPattern;
        t.outputEncoder = this.outputEncoder;
        t.answerPattern = this.answerPattern;
    }
    
    /**
     * Gets the reference to a TCP server
     * @return TCP server
     */
    public Reference<TCPData> getServerReference() {
        return serverReference;
    }

    /**
     * Sets the reference to a TCP server
     * @param serverReference TCP server
     */
    public void setServerReference(Reference<TCPData> serverReference) {
        this.serverReference = serverReference;
    }

    /**
     * Gets the referenced elements
     * @param scenario the process scenario this object belongs to
     * @param referenceList the list which should contain this elements references
     * @see emds.epi.decl.modell.ProcessScenarioElement
     */
     @Override
     public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList) {
        super.getReferenceElements(scenario, referenceList);
        // Added even when no server has been set, so the list can contain a null entry.
        referenceList.add(serverReference);
    }

    /**
     * Returns the pattern that is used to send something to the server.
     * @return the pattern that is used to send something to the server.
     */
    public String getOutputPattern() {
        return outputPattern;
    }

    /**
     * Sets the pattern that is used to send something to the server.
     * @param outputPattern the pattern that is used to send something to the server.
     */
    public void setOutputPattern(String outputPattern) {
        this.outputPattern = outputPattern;
    }

    /**
     * Returns the encoding of output messages, that are send base64 encoded.
     * @return encoding, is null if output is not encoded
     */
    public String getOutputEncoder() {
        return outputEncoder;
    }

    /**
     * Set the encoding of output messages, that are send base64 encoded.
     * @param outputEncoder encoding, is null if output is not encoded
     */
    public void setOutputEncoder(String outputEncoder) {
        this.outputEncoder = outputEncoder;
    }

    /**
     * Returns the pattern that has to match a reply from the server.
     * @return the pattern that has to match a reply from the server.
     */
    public String getAnswerPattern() {
        return answerPattern;
    }

    /**
     * Sets the pattern that has to match a reply from the server.
     * @param answerPattern the pattern that has to match a reply from the server.
     */
    public void setAnswerPattern(String answerPattern) {
        this.answerPattern = answerPattern;
    }

    /**
     * Parses the input and output settings and returns a list of the parameters used
     * @return list of all parameters
     * @throws emds.epi.decl.exceptions.SyntaxException error parsing outputPattern, answerPattern
     */
    public List<Parameter> parseParameters() throws SyntaxException {
        // Both patterns are parsed before any parameter is collected; either may throw
        // SyntaxException.
        List<MessageToken> outputs = parse(outputPattern);
        List<MessageToken> answers = parse(answerPattern);

        Map<String ,Parameter> parameters = new HashMap<String, Parameter>();
        // Variables in the output pattern are operation inputs; variables in the answer pattern
        // are operation outputs.
        addParameters(parameters, outputs, Parameter.UsagePattern.INPUT);
        addParameters(parameters, answers, Parameter.UsagePattern.OUTPUT);

        // Order follows HashMap iteration, not the order of the variables in the patterns.
        ArrayList<Parameter> result = new ArrayList<Parameter>(parameters.size());
        result.addAll(parameters.values());
        return result;
    }

    
}
