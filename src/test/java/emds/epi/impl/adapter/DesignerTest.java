/*
 * Drives the designer side of the listener, sender and TCP server channel types without a running
 * host. The tests cover the default interface made on creation, editors that load a configuration
 * into Swing fields and save edits back, the frame-handler dialog, the validators and copyState.
 * Before each test a designer scenario is built, and its first two entries are taken as the server
 * and endpoint references used throughout. Editors are checked by collecting components of one
 * type in form order, reading or changing them by index, calling save, and comparing the
 * configuration and its derived parameter usage.
 */
package emds.epi.impl.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ServiceOperation;
import emds.epi.decl.server.communicationengine.SerializerMode;
import emds.epi.decl.server.landscape.entries.TCPData;
import emds.epi.decl.server.landscape.entries.TCPEndpointData;
import emds.epi.decl.validation.ChannelValidator;
import emds.epi.decl.validation.ValidationResult;
import emds.epi.graph.FormChannelEditor;
import emds.epi.host.AdapterHost;
import emds.epi.impl.adapter.tcpmsg.TCPMessageListenerConfig;
import emds.epi.impl.adapter.tcpmsg.TCPMessageListenerEditor;
import emds.epi.impl.adapter.tcpmsg.TCPMessageListenerValidator;
import emds.epi.impl.adapter.tcpmsg.TCPMessageSenderConfig;
import emds.epi.impl.adapter.tcpmsg.TCPMessageSenderEditor;
import emds.epi.impl.adapter.tcpmsg.TCPMessageSenderValidator;
import emds.epi.impl.adapter.tcpserver.JavaFrameHandlerEditor;
import emds.epi.impl.adapter.tcpserver.TCPServerInboundConfig;
import emds.epi.impl.adapter.tcpserver.TCPServerInboundEditor;
import emds.epi.impl.adapter.tcpserver.TCPServerInboundValidator;
import emds.epi.impl.adapter.tcpserver.ZeroByteFrameHandler;
import emds.util.Duration;
import emds.util.swing.JStringComboBox;
import emds.util.type.Parameter;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JTextField;

import org.junit.Before;
import org.junit.Test;

public class DesignerTest {
    /**
     * Rebuilt before every test, so no state carries over between tests.
     */
    private ProcessScenario scenario;
    private Reference<TCPData> server;
    private Reference<TCPEndpointData> endpoint;

    @SuppressWarnings("unchecked")
    @Before
    public void designerScenario() {
        AdapterHost.registerServices();
        scenario = AdapterHost.designerScenario();
        List<EnvironmentEntry> entries = scenario.getEntries();
        // The casts are unchecked, so if the scenario's entries had other types or another order,
        // the error would show up only where the references are used.
        server = (Reference<TCPData>) entries.get(0).getReference();
        endpoint = (Reference<TCPEndpointData>) entries.get(1).getReference();
    }

    /** The components of a type in the panel, in the order of the form. */
    private static <T extends Component> List<T> find(Container container, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) found.add(type.cast(component));
            if (component instanceof Container) found.addAll(find((Container) component, type));
        }
        return found;
    }

    private static String parameters(Channel channel) {
        Map<String, Object> usage = new TreeMap<String, Object>();
        // A TreeMap sorts by parameter name, so the string compared in the tests, such as
        // {msgid=INPUT, text=INPUT}, does not depend on parameter order.
        for (Parameter parameter : channel.getDefaultOperation().getParameters()) usage.put(parameter.getName(), parameter.getUsagePattern());
        return usage.toString();
    }

    private List<String> rows(ChannelValidator validator, Channel channel) {
        ValidationResult result = new ValidationResult();
        validator.validateChannel(scenario, channel, result);
        List<String> rows = new ArrayList<String>();
        // Keeps only columns 0 and 2 of each result row, joined by a space, e.g. "ERROR no output
        // pattern specified".
        for (String[] row : result.getRows()) rows.add(row[0] + " " + row[2]);
        return rows;
    }

    @Test
    public void newChannelsGetTheirDefaultInterface() throws Exception {
        TCPMessageListenerConfig listener = new TCPMessageListenerConfig(AdapterHost.SCENARIO, 1);
        TCPMessageSenderConfig sender = new TCPMessageSenderConfig(AdapterHost.SCENARIO, 2);
        TCPServerInboundConfig tcpServer = new TCPServerInboundConfig(AdapterHost.SCENARIO, 3);
        // onCreation builds the default operation; without it getDefaultOperation has nothing to
        // check.
        listener.onCreation(scenario);
        sender.onCreation(scenario);
        tcpServer.onCreation(scenario);
        for (Channel channel : new Channel[] { listener, sender, tcpServer }) {
            ServiceOperation operation = channel.getDefaultOperation();
            assertEquals("DEFAULT_INTERFACE", operation.getName());
            // Only the TCP server channel has a request-response exchange; both message channels
            // get a plain request.
            assertEquals(channel == tcpServer ? "REQUEST_RESPONSE" : "REQUEST", operation.getExchangePattern().name());
        }
    }

    @Test
    public void listenerEditorShowsTheChannelAndWritesItBackWithItsParameters() throws Exception {
        TCPMessageListenerConfig config = new TCPMessageListenerConfig(AdapterHost.SCENARIO, 1);
        config.onCreation(scenario);
        config.setName("in");
        config.setListenerPort(9000);
        config.setSynchronous(true);
        config.setInputEncoder("BASE64");
        config.setInputPattern("CMD $(msgid)");
        config.setSuccessResult("ACK $(msgid) $(status)");
        config.setFailureResult("ERR $(errorMessage)");
        FormChannelEditor editor = new TCPMessageListenerEditor();
        Container panel = editor.open(config, scenario);
        List<JTextField> fields = find(panel, JTextField.class);
        List<JCheckBox> boxes = find(panel, JCheckBox.class);
        assertEquals("in", fields.get(0).getText());
        // Index 1 is the port field, whose value is an Integer, so it is compared with the int
        // 9000 rather than with text.
        assertEquals(9000, ((JFormattedTextField) fields.get(1)).getValue());
        assertEquals("CMD $(msgid)", fields.get(2).getText());
        // The configuration enables both synchronous mode and the BASE64 encoder, and both
        // checkboxes show as selected.
        assertTrue(boxes.get(0).isSelected() && boxes.get(1).isSelected());

        ((JFormattedTextField) fields.get(1)).setValue(9100);
        fields.get(2).setText("CMD $(msgid) $(text)");
        boxes.get(0).setSelected(false);
        boxes.get(1).setSelected(false);
        editor.save();
        assertEquals(9100, config.getListenerPort());
        assertEquals("CMD $(msgid) $(text)", config.getInputPattern());
        // Clearing the second checkbox saves the encoder as an empty string, not null.
        assertEquals("", config.getInputEncoder());
        // Parameters are derived again from the saved patterns. The new input variable text is
        // INPUT, and with synchronous cleared the answer variables status and errorMessage are
        // LOCAL while msgid stays INPUT.
        assertEquals("{errorMessage=LOCAL, msgid=INPUT, status=LOCAL, text=INPUT}", parameters(config));
    }

    @Test
    public void senderEditorShowsTheServerEntryAndWritesTheChannelBack() throws Exception {
        TCPMessageSenderConfig config = new TCPMessageSenderConfig(AdapterHost.SCENARIO, 2);
        config.onCreation(scenario);
        config.setServerReference(server);
        config.setOutputPattern("CMD $(msgid)");
        config.setAnswerPattern("ACK $(msgid) $(status)");
        FormChannelEditor editor = new TCPMessageSenderEditor();
        List<JTextField> fields = find(editor.open(config, scenario), JTextField.class);
        // The host and port come from the scenario's server entry, not from the channel, and the
        // port is shown as plain text.
        assertEquals("localhost", fields.get(1).getText());
        assertEquals("9000", fields.get(2).getText());
        assertEquals("CMD $(msgid)", fields.get(3).getText());

        fields.get(3).setText("CMD $(msgid) $(MSG)");
        editor.save();
        assertEquals(server, config.getServerReference());
        assertEquals("CMD $(msgid) $(MSG)", config.getOutputPattern());
        // MSG occurs only in the output pattern (INPUT), status only in the answer (OUTPUT), and
        // msgid in both (IN_OUT).
        assertEquals("{MSG=INPUT, msgid=IN_OUT, status=OUTPUT}", parameters(config));
    }

    @Test
    public void serverEditorTakesModeConnectionTestEndpointTimeoutAndFramingRound() throws Exception {
        TCPServerInboundConfig config = new TCPServerInboundConfig(AdapterHost.SCENARIO, 3);
        config.onCreation(scenario);
        config.setSynchronous(true);
        config.setSignalEndOfConnection(true);
        config.setTcpEndPoint(endpoint);
        config.setTimeout(new Duration(5000));
        config.setFrameHandlerClass(ZeroByteFrameHandler.class.getName());
        FormChannelEditor editor = new TCPServerInboundEditor();
        Container panel = editor.open(config, scenario);
        List<JStringComboBox> boxes = find(panel, JStringComboBox.class);
        List<JTextField> fields = find(panel, JTextField.class);
        // Combo boxes rather than checkboxes hold this editor's boolean choices; all three read
        // true for the configuration set up above.
        assertTrue(boxes.get(0).getBooleanVal() && boxes.get(1).getBooleanVal() && boxes.get(2).getBooleanVal());
        // The timeout of 5000 ms is shown in seconds as the Long 5.
        assertEquals(5L, ((JFormattedTextField) fields.get(1)).getValue());
        assertEquals(ZeroByteFrameHandler.class.getName(), fields.get(2).getText());

        boxes.get(0).selectByBoolean(false);
        boxes.get(1).selectByBoolean(false);
        // Selecting index 0 in the third box makes save store no frame handler class (null), even
        // though text field 2 still holds the class name.
        boxes.get(2).setSelectedIndex(0);
        ((JFormattedTextField) fields.get(1)).setValue(7);
        editor.save();
        assertEquals(false, config.isSynchronous() || config.isSignalEndOfConnection());
        assertEquals(endpoint, config.getTcpEndPoint());
        assertEquals(7000, config.getTimeout().getMillis());
        assertEquals(null, config.getFrameHandlerClass());
    }

    @Test
    public void frameHandlerDialogChecksTheClassName() {
        JavaFrameHandlerEditor dialog = new JavaFrameHandlerEditor();
        dialog.initialize(scenario, ZeroByteFrameHandler.class.getName());
        List<JTextField> fields = find((Container) dialog.getComponent(), JTextField.class);
        // Field 0 holds the class name and field 1 a status text that updates as soon as field 0's
        // text is set, with no further event needed.
        assertEquals("ok", fields.get(1).getText());
        fields.get(0).setText("java.lang.String");
        // java.lang.String loads but does not implement the frame-handler interface, so the check
        // reports it.
        assertEquals("failed to load class: exception.required_interface_Frame_Handler_not_implemented", fields.get(1).getText());
        fields.get(0).setText(" ");
        assertEquals("expecting full class name", fields.get(1).getText());
        // The getter returns the raw text even when the check has failed.
        assertEquals(" ", dialog.getFrameHandlerClass());
    }

    @Test
    public void validatorsReportEachMissingOrBrokenSetting() {
        TCPMessageListenerConfig listener = new TCPMessageListenerConfig(AdapterHost.SCENARIO, 1);
        listener.setInputPattern("CMD $(id");
        listener.setSuccessResult("OK");
        // Three errors, in this order: no name, an unclosed variable in the input pattern
        // (prefixed "input pattern: "), and no failure result; the success result is set, so it
        // gives no error.
        assertEquals("[ERROR exception.adapter_name_not_specified, ERROR input pattern: exception.expected_')'_in_message_description,"
                + " ERROR no failure result specified]", rows(new TCPMessageListenerValidator(), listener).toString());
        listener.setName("in");
        listener.setInputPattern("CMD $(id)");
        listener.setFailureResult("ERR");
        // With the name, a closed variable and a failure result, the listener validates with no
        // rows.
        assertEquals("[]", rows(new TCPMessageListenerValidator(), listener).toString());

        TCPMessageSenderConfig sender = new TCPMessageSenderConfig(AdapterHost.SCENARIO, 2);
        sender.setName("out");
        sender.setAnswerPattern("ACK");
        // The answer pattern is set, so only the server reference and the output pattern are
        // reported.
        assertEquals("[ERROR no Server entry selected, ERROR no output pattern specified]", rows(new TCPMessageSenderValidator(), sender).toString());
        sender.setServerReference(server);
        sender.setOutputPattern("CMD");
        assertEquals("[]", rows(new TCPMessageSenderValidator(), sender).toString());

        TCPServerInboundConfig tcpServer = new TCPServerInboundConfig(AdapterHost.SCENARIO, 3);
        tcpServer.setName("tcp");
        tcpServer.setFrameHandlerClass("java.lang.String");
        // A class that loads but is not a frame handler is reported next to the missing endpoint.
        assertEquals("[ERROR no TCP endpoint selected, ERROR Configuration of frame handler class is invalid]",
                rows(new TCPServerInboundValidator(), tcpServer).toString());
        tcpServer.setTcpEndPoint(endpoint);
        tcpServer.setFrameHandlerClass(ZeroByteFrameHandler.class.getName());
        assertEquals("[]", rows(new TCPServerInboundValidator(), tcpServer).toString());
    }

    @Test
    public void copyStateCopiesEachConfig() throws Exception {
        TCPMessageListenerConfig listener = new TCPMessageListenerConfig(AdapterHost.SCENARIO, 1);
        listener.setName("in");
        listener.setListenerPort(9000);
        listener.setSynchronous(true);
        listener.setInputEncoder("base64");
        listener.setInputPattern("CMD");
        listener.setSuccessResult("OK");
        listener.setFailureResult("ERR");
        TCPMessageListenerConfig listenerCopy = new TCPMessageListenerConfig(AdapterHost.SCENARIO, 4);
        // copyState writes into another channel object with its own id and leaves the source
        // unchanged.
        listener.copyState(scenario, listenerCopy);
        assertEquals("in 9000 true base64 CMD OK ERR", listenerCopy.getName() + " " + listenerCopy.getListenerPort() + " " + listenerCopy.isSynchronous()
                + " " + listenerCopy.getInputEncoder() + " " + listenerCopy.getInputPattern() + " " + listenerCopy.getSuccessResult() + " " + listenerCopy.getFailureResult());

        TCPMessageSenderConfig sender = new TCPMessageSenderConfig(AdapterHost.SCENARIO, 2);
        sender.setServerReference(server);
        sender.setOutputPattern("CMD");
        sender.setOutputEncoder("base64");
        sender.setAnswerPattern("ACK");
        TCPMessageSenderConfig senderCopy = new TCPMessageSenderConfig(AdapterHost.SCENARIO, 5);
        sender.copyState(scenario, senderCopy);
        assertEquals(server, senderCopy.getServerReference());
        assertEquals("CMD base64 ACK", senderCopy.getOutputPattern() + " " + senderCopy.getOutputEncoder() + " " + senderCopy.getAnswerPattern());

        TCPServerInboundConfig tcpServer = new TCPServerInboundConfig(AdapterHost.SCENARIO, 3);
        tcpServer.setTcpEndPoint(endpoint);
        tcpServer.setSynchronous(true);
        tcpServer.setSignalEndOfConnection(true);
        tcpServer.setTimeout(new Duration(5000));
        tcpServer.setFrameHandlerClass("x.Handler");
        // An empty step list for the INGOING direction is copied and shown as "[]".
        tcpServer.setStreamSteps(new ArrayList<>(), SerializerMode.INGOING);
        TCPServerInboundConfig serverCopy = new TCPServerInboundConfig(AdapterHost.SCENARIO, 6);
        tcpServer.copyState(scenario, serverCopy);
        assertEquals(endpoint, serverCopy.getTcpEndPoint());
        // The timeout survives the copy as 5000 ms.
        assertEquals("true true 5000 x.Handler []", serverCopy.isSynchronous() + " " + serverCopy.isSignalEndOfConnection() + " "
                + serverCopy.getTimeout().getMillis() + " " + serverCopy.getFrameHandlerClass() + " " + serverCopy.getStreamSteps(SerializerMode.INGOING));
    }
}
