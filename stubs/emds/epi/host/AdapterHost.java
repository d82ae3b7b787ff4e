// Stand-in for the platform's server and designer: creates the channels of src/ and drives them in the platform's order.
package emds.epi.host;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.ArchiveService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.ChannelQOSLevel;
import emds.epi.decl.server.communicationengine.InboundChannel;
import emds.epi.decl.server.communicationengine.OutboundChannel;
import emds.epi.decl.server.communicationengine.data.AdapterState;
import emds.epi.decl.server.event.EventService;
import emds.epi.decl.server.landscape.LandscapeDirectory;
import emds.epi.decl.server.landscape.entries.TCPData;
import emds.epi.decl.server.landscape.entries.TCPEndpointData;
import emds.epi.decl.server.processengine.ErrorObject;
import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.processengine.dispatcher.EventPublisher;
import emds.epi.decl.server.processengine.dispatcher.FiredEvent;
import emds.epi.decl.validation.ChannelValidator;
import emds.epi.decl.validation.ValidationResult;
import emds.epi.graph.FormChannelEditor;
import emds.epi.impl.adapter.tcpmsg.TCPMessageAdapterConfig;
import emds.epi.impl.adapter.tcpmsg.TCPMessageListener;
import emds.epi.impl.adapter.tcpmsg.TCPMessageListenerConfig;
import emds.epi.impl.adapter.tcpmsg.TCPMessageListenerEditor;
import emds.epi.impl.adapter.tcpmsg.TCPMessageListenerValidator;
import emds.epi.impl.adapter.tcpmsg.TCPMessageSender;
import emds.epi.impl.adapter.tcpmsg.TCPMessageSenderConfig;
import emds.epi.impl.adapter.tcpmsg.TCPMessageSenderEditor;
import emds.epi.impl.adapter.tcpmsg.TCPMessageSenderValidator;
import emds.epi.impl.adapter.tcpserver.TCPServerInboundConfig;
import emds.epi.impl.adapter.tcpserver.TCPServerInboundEditor;
import emds.epi.impl.adapter.tcpserver.TCPServerInboundInstance;
import emds.epi.impl.adapter.tcpserver.TCPServerInboundValidator;
import emds.util.type.Parameter;

import java.awt.BorderLayout;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import soffico.ui.editorbase.Editor;
import soffico.ui.editorbase.EditorFrame;

public class AdapterHost {
    public static final String SCENARIO = "scenario";
    private static final LandscapeDirectory landscape = new LandscapeDirectory();
    private static long nextId = 1;

    /** The stand-in process: prints the event's variables and answers with a copy; a value ERROR fails it. */
    public static class StandInProcess implements EventPublisher {
        private final InboundChannel channel;

        public StandInProcess(InboundChannel channel) {
            this.channel = channel;
        }

        public void publish(FiredEvent event, String contextId) {
            Map<String, Object> variables = event.getEventProperties().getProperties();
            System.out.println("process " + event.getChannelName() + " got " + variables);
            VariableContainer result = new VariableContainer();
            ProcessSignal signal = ProcessSignal.SUCCESS;
            for (Map.Entry<String, Object> variable : variables.entrySet()) {
                result.setVariable(variable.getKey(), variable.getValue());
            }
            for (Map.Entry<String, Object> variable : variables.entrySet()) {
                if ("ERROR".equals(String.valueOf(variable.getValue()))) {
                    String reason = "process failed on " + variable.getKey() + "=ERROR";
                    signal = ProcessSignal.FAILURE;
                    result.setVariable("errorMessage", reason);
                    result.setDefaultError(new ErrorObject(reason));
                }
            }
            if (contextId != null) channel.onResponseMessage(signal, result, contextId);
        }
    }

    public static void registerServices() {
        ServiceRegistry.register("EventEngine", new EventService());
        ServiceRegistry.register("LandscapeDirectory", landscape);
        ServiceRegistry.register("ArchiveService", new ArchiveService());
    }

    public static <T extends EnvironmentEntry> Reference<T> reference() {
        return new Reference<T>(SCENARIO, nextId++);
    }

    public static void startInbound(InboundChannel channel, Channel config) throws EpiBaseException {
        channel.setName(config.getQualifiedName());
        channel.setRequiredQOS(new ChannelQOSLevel());
        channel.init(config);
        channel.assignEventPublisher(new StandInProcess(channel));
        channel.start();
    }

    private static void printState(String name, AdapterState state) {
        System.out.println(name + ": state " + state.getAdapterState() + (state.getLastError() == null ? "" : ", last error " + state.getLastError()));
        for (Object[] row : state.getDetailInfo()) {
            System.out.println("  " + row[0] + " / " + row[1] + " = " + row[2]);
        }
    }

    /** state prints each channel's state, reset resets it, the end of input stops the channels. */
    private static void console(List<InboundChannel> channels) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            for (InboundChannel channel : channels) {
                if (line.trim().equals("state")) printState(channel.getName().toString(), channel.getState());
                else if (line.trim().equals("reset")) channel.resetAdapterState();
            }
        }
        for (InboundChannel channel : channels) channel.stop();
    }

    private static void listen(String[] args) throws Exception {
        TCPMessageListenerConfig config = new TCPMessageListenerConfig(SCENARIO, nextId++);
        config.setName("listener" + args[1]);
        config.setListenerPort(Integer.parseInt(args[1]));
        config.setInputPattern(args[2]);
        config.setSuccessResult(args[3]);
        config.setFailureResult(args[4]);
        for (int i = 5; i < args.length; i++) {
            if (args[i].equals("sync")) config.setSynchronous(true);
            if (args[i].equals("base64")) config.setInputEncoder("base64");
        }
        TCPMessageListener listener = new TCPMessageListener();
        startInbound(listener, config);
        System.out.println("listening on port " + args[1]);
        console(List.of(listener));
    }

    private static void send(String[] args) throws Exception {
        Reference<TCPData> server = reference();
        landscape.putEntry(server, new TCPData("server", server, args[1], Integer.parseInt(args[2])));
        TCPMessageSenderConfig config = new TCPMessageSenderConfig(SCENARIO, nextId++);
        config.setName("sender");
        config.setServerReference(server);
        config.setOutputPattern(args[3]);
        config.setAnswerPattern(args[4]);
        Map<String, Object> arguments = new HashMap<String, Object>();
        for (int i = 5; i < args.length; i++) {
            if (args[i].equals("base64")) config.setOutputEncoder("base64");
            else arguments.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
        }
        OutboundChannel sender = new TCPMessageSender();
        sender.setName(config.getQualifiedName());
        sender.init(config);
        sender.start();
        try {
            System.out.println("result " + sender.serveMethod(arguments, false));
        } catch (EpiBaseException e) {
            System.out.println("error " + e.getMessage() + (e.getCause() == null ? "" : ": " + e.getCause().getMessage()));
        }
        printState("sender", sender.getState());
        sender.stop();
    }

    private static void serve(String[] args) throws Exception {
        List<InboundChannel> channels = new ArrayList<InboundChannel>();
        for (int i = 1; i < args.length; i++) {
            String[] parts = args[i].split(":");
            Reference<TCPEndpointData> endpoint = reference();
            landscape.putEntry(endpoint, new TCPEndpointData("endpoint" + parts[0], endpoint, Integer.parseInt(parts[0]), 2));
            TCPServerInboundConfig config = new TCPServerInboundConfig(SCENARIO, nextId++);
            config.setName("tcp" + parts[0]);
            config.setTcpEndPoint(endpoint);
            for (int p = 1; p < parts.length; p++) {
                if (parts[p].equals("sync")) config.setSynchronous(true);
                else config.setFrameHandlerClass(parts[p]);
            }
            TCPServerInboundInstance channel = new TCPServerInboundInstance();
            startInbound(channel, config);
            channels.add(channel);
            System.out.println("serving port " + parts[0] + (config.isSynchronous() ? " sync" : " async")
                    + (config.getFrameHandlerClass() == null ? "" : " with " + config.getFrameHandlerClass()));
        }
        console(channels);
    }

    /** The designer scenario: one TCP server entry and one TCP endpoint entry. */
    public static ProcessScenario designerScenario() {
        ProcessScenario scenario = new ProcessScenario(SCENARIO);
        Reference<TCPData> server = reference();
        scenario.addEntry(new TCPData("tcp-server", server, "localhost", 9000));
        Reference<TCPEndpointData> endpoint = reference();
        scenario.addEntry(new TCPEndpointData("tcp-endpoint", endpoint, 9100, 2));
        return scenario;
    }

    private static void edit(String kind) throws Exception {
        ProcessScenario scenario = designerScenario();
        final Channel channel;
        final FormChannelEditor editor;
        final ChannelValidator validator;
        if (kind.equals("listener")) {
            TCPMessageAdapterConfig config = new TCPMessageListenerConfig(SCENARIO, nextId++);
            config.onCreation(scenario);
            channel = config;
            editor = new TCPMessageListenerEditor();
            validator = new TCPMessageListenerValidator();
        } else if (kind.equals("sender")) {
            TCPMessageAdapterConfig config = new TCPMessageSenderConfig(SCENARIO, nextId++);
            config.onCreation(scenario);
            channel = config;
            editor = new TCPMessageSenderEditor();
            validator = new TCPMessageSenderValidator();
        } else {
            TCPServerInboundConfig config = new TCPServerInboundConfig(SCENARIO, nextId++);
            config.onCreation(scenario);
            channel = config;
            editor = new TCPServerInboundEditor();
            validator = new TCPServerInboundValidator();
        }
        channel.setName("new " + kind);
        SwingUtilities.invokeAndWait(() -> {
            EditorFrame frame = new EditorFrame("Designer: " + kind + " channel");
            Editor.setMainFrame(frame);
            frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
            frame.add(editor.open(channel, scenario), BorderLayout.CENTER);
            JButton save = new JButton("Save");
            save.addActionListener(e -> save(scenario, channel, editor, validator));
            frame.add(save, BorderLayout.SOUTH);
            frame.pack();
            frame.setVisible(true);
        });
    }

    private static void save(ProcessScenario scenario, Channel channel, FormChannelEditor editor, ChannelValidator validator) {
        try {
            editor.save();
            for (Parameter parameter : channel.getDefaultOperation().getParameters()) {
                System.out.println("parameter " + parameter.getName() + " " + parameter.getUsagePattern());
            }
        } catch (EpiBaseException e) {
            System.out.println("save failed: " + e.getMessage());
        }
        ValidationResult result = new ValidationResult();
        validator.validateChannel(scenario, channel, result);
        for (String[] row : result.getRows()) {
            System.out.println("validation " + row[0] + " [" + row[1] + "] " + row[2]);
        }
        System.out.println("validation rows: " + result.getRows().size());
    }

    public static void main(String[] args) throws Exception {
        registerServices();
        String command = args.length == 0 ? "" : args[0];
        if (command.equals("listen") && args.length >= 5) listen(args);
        else if (command.equals("send") && args.length >= 5) send(args);
        else if (command.equals("serve") && args.length >= 2) serve(args);
        else if (command.equals("edit") && args.length == 2 && List.of("listener", "sender", "server").contains(args[1])) edit(args[1]);
        else {
            System.out.println("usage: AdapterHost listen <port> <inputPattern> <successResult> <failureResult> [sync] [base64]\n"
                    + "     | AdapterHost send <host> <port> <outputPattern> <answerPattern> [base64] [name=value ...]\n"
                    + "     | AdapterHost serve <port>[:sync][:frameHandlerClass] ...\n"
                    + "     | AdapterHost edit listener|sender|server");
        }
    }
}
