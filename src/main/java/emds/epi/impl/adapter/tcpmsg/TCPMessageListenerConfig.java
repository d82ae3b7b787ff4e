package emds.epi.impl.adapter.tcpmsg;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.SyntaxException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenario;
import emds.util.type.Parameter;
import emds.util.type.SimpleTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stores the settings for a TCP listener, listening to a socket and
 * responding to incoming messages.
 */
public class TCPMessageListenerConfig extends TCPMessageAdapterConfig {
    /**
     * Stored without a range check; the editor limits input to five digits, so values up to 99999
     * can reach this field.
     */
    private int listenerPort;
    private String inputPattern;
    private String inputEncoder;
    private String successResult;
    private String failureResult;
    /**
     * Decides whether reply variables are operation outputs or locals in parseParameters.
     */
    private boolean isSynchronous;
    
    /**
     * Creates a new TCPMessageListenerConfig
     * @param processSenarioID id of the process scenario this object belongs to
     * @param ID Initial id
     */
    public TCPMessageListenerConfig(String processSenarioID, long ID) {
        super(processSenarioID, ID);
    }

    public boolean supportsCopy() {
        return true;
    }
    
    @Override
    public void copyState(ProcessScenario scenario, Channel target) throws EpiBaseException {
        // The target must be a TCPMessageListenerConfig, or this cast throws ClassCastException.
        // The base state is copied first, then the listener fields.
        TCPMessageListenerConfig t = (TCPMessageListenerConfig)target;
        super.copyState(scenario, t);
        t.listenerPort = this.listenerPort;
        t.inputPattern = this.inputPattern;
        t.inputEncoder = this.inputEncoder;
        t.successResult = this.successResult;
        t.failureResult = this.failureResult;
        t.isSynchronous = this.isSynchronous;
    }

    /**
     * Returns the port to listen to
     * @return port to listen to
     */
    public int getListenerPort() {
        return listenerPort;
    }

    /**
     * Sets the port to listen to
     * @param listenerPort port to listen to
     */
    public void setListenerPort(int listenerPort) {
        this.listenerPort = listenerPort;
    }

    /**
     * Returns the pattern that has to match an input message so that the
     * input of the operation can be deposed into the process context.
     * @return the pattern that has to match an input message
     */
    public String getInputPattern() {
        return inputPattern;
    }

    /**
     * Sets the pattern that has to match an input message so that the
     * input of the operation can be deposed into the process context.
     * @param inputPattern the pattern that has to match an input message
     */
    public void setInputPattern(String inputPattern) {
        this.inputPattern = inputPattern;
    }

    /**
     * Returns the encoding of input messages, that are send base64 encoded.
     * @return encoding, is null or empty if input is not encoded
     */
    public String getInputEncoder() {
        return inputEncoder;
    }

    /**
     * Sets the encoding of input messages, that are send base64 encoded.
     * @param inputEncoder encoding, is null or empty if input is not encoded
     */
    public void setInputEncoder(String inputEncoder) {
        this.inputEncoder = inputEncoder;
    }

    /**
     * Returns the message to respond, if the message could be received
     * and the operation could be processed successfully. If it is null, then
     * the listener does not need to reply.
     * @return message to respond
     */
    public String getSuccessResult() {
        return successResult;
    }

    /**
     * Sets the message to respond, if the message could be received
     * and the operation could be processed successfully
     * @param successResult message to respond
     */
    public void setSuccessResult(String successResult) {
        this.successResult = successResult;
    }

    /**
     * Returns the message to respond, if the message could not be received
     * or the operation could not be processed successfully. If it is null, then
     * the listener does not need to reply.
     * @return message to respond
     */
    public String getFailureResult() {
        return failureResult;
    }

    /**
     * Sets the message to respond, if the message could not received
     * or the operation could not be processed successfully. If it is null, then
     * the listener does not need to reply.
     * @param failureResult message to respond
     */
    public void setFailureResult(String failureResult) {
        this.failureResult = failureResult;
    }

    public boolean isSynchronous() {
        return isSynchronous;
    }

    public void setSynchronous(boolean isSynchronous) {
        this.isSynchronous = isSynchronous;
    }

    /**
     * Parses the input and output settings and returns a list of the parameters 
     * used.
     */
    public List<Parameter> parseParameters() throws SyntaxException {
        // Any of the three patterns can throw SyntaxException, which aborts the call before any
        // parameter is collected.
        List<MessageToken> inputs = parse(inputPattern);
        List<MessageToken> outputs = parse(successResult);
        List<MessageToken> exceptions = parse(failureResult);

        // A map, so each key contributes exactly one parameter to the result.
        Map<String ,Parameter> parameters = new HashMap<String, Parameter>();

        // create parameter for error message
        addParameter(parameters, "errorMessage", SimpleTypes.STRING, Parameter.UsagePattern.LOCAL);

        addParameters(parameters, inputs, Parameter.UsagePattern.INPUT);
        // The success and failure variables are outputs of the operation only in synchronous mode;
        // otherwise they stay local.
        Parameter.UsagePattern answerPattern = isSynchronous ? Parameter.UsagePattern.OUTPUT : Parameter.UsagePattern.LOCAL;
        // Success and failure variables get the same usage pattern.
        addParameters(parameters, outputs, answerPattern);
        addParameters(parameters, exceptions, answerPattern);

        // Order follows HashMap iteration, not the order of the variables in the patterns.
        ArrayList<Parameter> result = new ArrayList<Parameter>(parameters.size());
        result.addAll(parameters.values());
        return result;
    }

}
