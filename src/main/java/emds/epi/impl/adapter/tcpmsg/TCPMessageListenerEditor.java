/*
 * Backs the Swing form that edits a TCP listener channel. createComponents builds the input fields
 * and layoutComponents places them under localized labels. readChannelState copies the channel's
 * TCPMessageListenerConfig into those fields, and writeChannelState copies them back; all three
 * rely on the fields that createComponents creates. After writing, writeChannelState also derives
 * the parameter list from the stored patterns and passes it to ServiceInterfaceUtil for the
 * channel's default operation, so the operation's interface follows each save.
 */
package emds.epi.impl.adapter.tcpmsg;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.graph.FormChannelEditor;
import emds.util.LocalizedStringRepository;
import emds.util.ServiceInterfaceUtil;
import emds.util.type.Parameter;

import java.text.NumberFormat;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JTextField;

/**
 * Implementation of ChannelEditor for listeners to tcp message streams. 
 * It is depending on swing
 */
public class TCPMessageListenerEditor extends FormChannelEditor {
    private JFormattedTextField serverPort;
    private JCheckBox synchronous;
    private JTextField inputPattern;
    private JCheckBox encodeBase64;
    private JTextField successResult;
    private JTextField failureResult;
        
    @Override
    protected void layoutComponents() {
        super.layoutComponents();

        appendComponent(LocalizedStringRepository.get("description.listener_port"), serverPort);
        appendComponent(LocalizedStringRepository.get("description.synchronous"), synchronous);

        appendSeparator(LocalizedStringRepository.get("description.message_patterns"));
        appendComponent(LocalizedStringRepository.get("description.input_pattern"), inputPattern);
        appendComponent(LocalizedStringRepository.get("description.base64_input_encoding"), encodeBase64);
        appendComponent(LocalizedStringRepository.get("description.success_result"), successResult);
        appendComponent(LocalizedStringRepository.get("description.failure_result"), failureResult);
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        
        // Plain integer format: grouping is off so port 8080 shows as 8080 rather than 8,080, and
        // at most five integer digits are allowed, which is enough for the largest port, 65535.
        NumberFormat portFormat = NumberFormat.getIntegerInstance();
        portFormat.setGroupingUsed(false);
        portFormat.setMaximumIntegerDigits(5);
        serverPort = new JFormattedTextField(portFormat);

        synchronous = new JCheckBox();

        inputPattern = new JTextField(30);
        encodeBase64 = new JCheckBox();
        successResult = new JTextField(30);
        failureResult = new JTextField(30);
    }

    @Override
    protected void readChannelState(boolean onInit) {
        super.readChannelState(onInit);
        
        TCPMessageListenerConfig c = (TCPMessageListenerConfig)channel;
        
        int port = c.getListenerPort();
        // The int is boxed to an Integer; a port that was never set shows as 0.
        serverPort.setValue(port);

        synchronous.setSelected(c.isSynchronous());
        
        inputPattern.setText(c.getInputPattern());
        
        String encoder = c.getInputEncoder();
        // The comparison ignores case, so base64 or BASE64 ticks the box; a null, empty or any
        // other encoder leaves it clear.
        boolean encode = encoder != null && encoder.toLowerCase().equals("base64");
        encodeBase64.setSelected(encode);
        
        successResult.setText(c.getSuccessResult());
        failureResult.setText(c.getFailureResult());
    }

    @Override
    protected void writeChannelState() throws EpiBaseException {
        super.writeChannelState();
        
        TCPMessageListenerConfig c = (TCPMessageListenerConfig)channel;

        // Cast to Number rather than Integer, because the value is either the Integer set by
        // readChannelState or whatever type the format parsed from user input.
        Number portValue = (Number)serverPort.getValue();
        c.setListenerPort(portValue.intValue());

        c.setSynchronous(synchronous.isSelected());
        
        c.setInputPattern(inputPattern.getText());
        // Stored as lowercase base64 or as an empty string, never null; readChannelState maps both
        // back to the same checkbox state.
        String encoder = encodeBase64.isSelected() ? "base64" : "";
        c.setInputEncoder(encoder);
        
        c.setSuccessResult(successResult.getText());
        c.setFailureResult(failureResult.getText());

        // Runs after all the setters, because parseParameters reads the patterns and the
        // synchronous flag just stored; an error from a bad pattern is thrown after the field
        // values have already been written to the config.
        ServiceInterfaceUtil interfaceHelper = new ServiceInterfaceUtil(scenario);
        List<Parameter> parameters = c.parseParameters();
        interfaceHelper.prepareInterface(c.getDefaultOperation(), parameters);
    }
    
}
