package emds.epi.host;

import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.InboundChannel;
import emds.epi.decl.server.processengine.dispatcher.EventPublisher;
import emds.epi.decl.server.landscape.LandscapeDirectory;
import emds.epi.decl.server.landscape.entries.TCPData;
import emds.epi.decl.server.processengine.dispatcher.FiredEvent;
import emds.epi.impl.adapter.tcpmsg.TCPMessageSender;
import emds.epi.impl.adapter.tcpmsg.TCPMessageSenderConfig;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Test helpers: free ports, a loopback client, and a record of what the host's stand-in process got. */
public class HostSupport {
    /**
     * Binding port 0 lets the system choose an unused port; the socket is closed before the number
     * is returned, so the caller binds that port again later.
     */
    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Writes the request, half-closes when asked, and reads until the server closes the connection. */
    public static byte[] exchange(int port, byte[] request, boolean halfClose) throws IOException {
        try (Socket socket = new Socket("localhost", port)) {
            // The 5000 ms read timeout makes readAllBytes throw instead of blocking forever when
            // the server never closes the connection.
            socket.setSoTimeout(5000);
            socket.getOutputStream().write(request);
            // Shutting down output sends end-of-stream, which servers that read until the client
            // stops writing need before they answer.
            if (halfClose) socket.shutdownOutput();
            return socket.getInputStream().readAllBytes();
        }
    }

    public static String line(int port, String line) throws IOException {
        // Appends CRLF and does not half-close, so the server must answer per line and close by
        // itself; both directions use the platform default charset.
        return new String(exchange(port, (line + "\r\n").getBytes(), false));
    }

    /** Starts the channel as the host does, with a process that records each event's variables. */
    public static List<Map<String, Object>> start(InboundChannel channel, Channel config) throws Exception {
        AdapterHost.registerServices();
        AdapterHost.startInbound(channel, config);
        // Synchronized because the channel publishes from its own threads while the test thread
        // reads the list.
        final List<Map<String, Object>> got = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
        final EventPublisher process = new AdapterHost.StandInProcess(channel);
        channel.assignEventPublisher(new EventPublisher() {
            public void publish(FiredEvent event, String contextId) {
                // Copies the property map so the record does not change if the process later
                // alters the event's properties.
                got.add(new HashMap<String, Object>(event.getEventProperties().getProperties()));
                process.publish(event, contextId);
            }
        });
        return got;
    }

    /** A sender of CMD $(msgid) $(text) to a server entry at localhost:port, initialised but not started. */
    public static TCPMessageSender sender(String encoder, String answerPattern, int port) throws Exception {
        AdapterHost.registerServices();
        Reference<TCPData> server = AdapterHost.reference();
        // The sender finds its host and port through this reference, so the entry must exist
        // before init.
        ServiceRegistry.getServiceInstance("LandscapeDirectory", LandscapeDirectory.class).putEntry(server, new TCPData("server", server, "localhost", port));
        TCPMessageSenderConfig config = new TCPMessageSenderConfig(AdapterHost.SCENARIO, 2);
        config.setServerReference(server);
        config.setOutputPattern("CMD $(msgid) $(text)");
        config.setAnswerPattern(answerPattern);
        config.setOutputEncoder(encoder);
        TCPMessageSender sender = new TCPMessageSender();
        sender.init(config);
        return sender;
    }

    public static void await(List<?> list, int size) throws InterruptedException {
        // Polls at most 100 times at 50 ms, about 5 seconds, and returns quietly if the size is
        // never reached, so callers still have to assert on the list.
        for (int i = 0; i < 100 && list.size() < size; i++) Thread.sleep(50);
    }
}
