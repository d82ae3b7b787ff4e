/*
 * Runs real TCPMessageListener and TCPMessageSender channels over loopback sockets. The listen
 * method starts a listener on a new free port with fixed ACK answers through HostSupport.start,
 * and keeps its port and recorded events in fields. Each listener is stopped after the test. The
 * tests cover synchronous and asynchronous answers, adapter state counters, reconfiguration on a
 * new port, sender failures, round trips of non-ASCII text and XML with and without base64, and
 * the command-line Tester, whose standard output is captured.
 */
package emds.epi.impl.adapter.tcpmsg;

import static emds.epi.host.HostSupport.freePort;
import static emds.epi.host.HostSupport.line;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.communicationengine.data.AdapterState;
import emds.epi.decl.server.message.Message;
import emds.epi.host.AdapterHost;
import emds.epi.host.HostSupport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Test;

public class MessageChannelsTest {
    private final List<TCPMessageListener> listeners = new ArrayList<TCPMessageListener>();

    @After
    public void stopListeners() {
        for (TCPMessageListener listener : listeners) listener.stop();
    }

    private int port;
    /**
     * port and got are replaced by each listen call, so in a loop they always refer to the latest
     * listener.
     */
    private List<Map<String, Object>> got;

    private TCPMessageListener listen(String inputPattern, boolean sync, String encoder) throws Exception {
        port = freePort();
        TCPMessageListenerConfig config = new TCPMessageListenerConfig(AdapterHost.SCENARIO, 1);
        config.setName("listener");
        config.setListenerPort(port);
        config.setInputPattern(inputPattern);
        config.setSuccessResult("ACK $(msgid) OK");
        // Any variable in this failure answer that the input did not bind is written as empty, as
        // in "ACK  ERR: ..." below.
        config.setFailureResult("ACK $(msgid) ERR: $(errorMessage)");
        config.setSynchronous(sync);
        config.setInputEncoder(encoder);
        TCPMessageListener listener = new TCPMessageListener();
        got = HostSupport.start(listener, config);
        listeners.add(listener);
        return listener;
    }

    static Map<String, Object> arguments(String msgid, String text) {
        Map<String, Object> arguments = new HashMap<String, Object>();
        arguments.put("msgid", msgid);
        arguments.put("text", text);
        return arguments;
    }

    @Test
    public void syncListenerAnswersAfterTheProcessAndCountsInItsState() throws Exception {
        TCPMessageListener listener = listen("CMD $(msgid) $(text)", true, null);
        assertEquals("ACK 42 OK\r\n", line(port, "CMD 42 hello"));
        assertEquals("ACK 43 ERR: process failed on text=ERROR\r\n", line(port, "CMD 43 ERROR"));
        // XYZ does not match the pattern, so msgid stays unbound, the answer shows two spaces, and
        // the error text is the parse error key.
        assertEquals("ACK  ERR: exception.expected_literal_CMD\r\n", line(port, "XYZ"));
        assertEquals("hello", got.get(0).get("text"));

        AdapterState state = listener.getState();
        // A running listener reports state 1. After one good request, one process failure and one
        // parse failure, column 2 of detail rows 2 and 3 holds 2 and 1.
        assertEquals(1, state.getAdapterState());
        assertEquals("exception.expected_literal_CMD", state.getLastError());
        assertEquals(Arrays.asList(2, 1), Arrays.asList(state.getDetailInfo().get(2)[2], state.getDetailInfo().get(3)[2]));
        listener.resetAdapterState();
        // resetAdapterState sets the row-2 counter back to 0, and stop sets the state to 0.
        assertEquals(0, listener.getState().getDetailInfo().get(2)[2]);
        listener.stop();
        assertEquals(0, listener.getState().getAdapterState());
    }

    @Test
    public void asyncListenerAnswersAtOnceWithTheInputVariables() throws Exception {
        listen("CMD $(msgid) $(text)", false, null);
        // An asynchronous listener answers OK before the process runs, so even text ERROR gets a
        // success answer, while the event is still recorded.
        assertEquals("ACK 5 OK\r\n", line(port, "CMD 5 ERROR"));
        assertEquals(1, got.size());
    }

    @Test
    public void listenerHandsASingleXmlMessageToTheProcess() throws Exception {
        listen("$(MSG)", false, null);
        // The pattern binds no msgid, so the success answer has an empty value between its two
        // spaces.
        assertEquals("ACK  OK\r\n", line(port, "<order id=\"1\"/>"));
        assertEquals("<order id=\"1\"/>", got.get(0).get("MSG").toString());
        // A variable named MSG reaches the process as a Message object rather than a String.
        assertTrue(got.get(0).get("MSG") instanceof Message);
    }

    @Test
    public void listenerReconfiguredWhileRunningListensOnTheNewPort() throws Exception {
        TCPMessageListener listener = listen("CMD $(msgid) $(text)", false, null);
        TCPMessageListenerConfig config = new TCPMessageListenerConfig(AdapterHost.SCENARIO, 1);
        int newPort = freePort();
        config.setListenerPort(newPort);
        config.setInputPattern("GET $(msgid)");
        config.setSuccessResult("GOT $(msgid)");
        config.setFailureResult("NO");
        // The new configuration uses another port, and the listener must serve it without being
        // restarted.
        listener.reConfigure(config);
        assertEquals("GOT 9\r\n", line(newPort, "GET 9"));
    }

    @Test
    public void senderBindsTheAnswerOfAListenerPlainAndBase64() throws Exception {
        for (String encoder : new String[] { "", "base64" }) {
            // Each pass starts a new listener on a new port, so got.get(0) is that pass's first
            // event; both ends use the same encoder.
            listen("CMD $(msgid) $(text)", true, encoder);
            TCPMessageSender sender = HostSupport.sender(encoder, "ACK $(msgid) $(status)", port);
            sender.start();
            Map<String, Object> result = sender.serveMethod(arguments("7", "hi"), false);
            // status is bound from the listener's answer "ACK 7 OK".
            assertEquals("OK", result.get("status"));
            assertEquals("hi", got.get(0).get("text"));
        }
    }

    @Test
    public void senderErrors() throws Exception {
        // Nothing listens on a new free port, and this sender has not been started yet.
        TCPMessageSender sender = HostSupport.sender(null, "ACK $(msgid) OK", freePort());
        try {
            sender.serveMethod(arguments("7", "hi"), false);
            fail("a sender that is not started must refuse");
        } catch (EpiBaseException e) {
            assertEquals("exception.tcp_message_sender_is_currently_not_running", e.getMessage());
        }
        sender.start();
        try {
            sender.serveMethod(arguments("7", "hi"), false);
            fail("nothing listens on the port");
        } catch (EpiBaseException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("exception.connect to localhost_failed"));
        }
        // The failed connect is counted in column 2 of detail row 2.
        assertEquals(1, sender.getState().getDetailInfo().get(2)[2]);

        // answering(null) accepts and reads the request line, then closes without writing an
        // answer.
        TCPMessageSender unanswered = HostSupport.sender(null, "ACK $(msgid) OK", MessageRulesTest.answering(null));
        unanswered.start();
        try {
            unanswered.serveMethod(arguments("7", "hi"), false);
            fail("the server closed without an answer");
        } catch (EpiBaseException e) {
            assertEquals("exception.read answer from localhost_failed", e.getMessage());
        }
        // The state's last error is plain text, while the exception carries a key.
        assertEquals("no answer from localhost", unanswered.getState().getLastError());
        assertEquals(1, unanswered.getState().getDetailInfo().get(2)[2]);

        try (ServerSocket server = new ServerSocket(0)) {
            // init with encoder, output pattern and answer pattern replaces the patterns that
            // HostSupport.sender set.
            sender.init(null, "CMD $(MSG)", "OK");
            Map<String, Object> arguments = new HashMap<String, Object>();
            arguments.put("MSG", new Message("no xml".getBytes(), null));
            try {
                // send connects directly to the given host and port, bypassing serveMethod.
                sender.send("localhost", server.getLocalPort(), arguments);
                fail("the message is no XML");
            } catch (EpiBaseException e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith("failed to serialize XML message"));
            }
            try (Socket socket = server.accept()) {
                socket.setSoTimeout(5000);
                // Reading -1 first means the sender connected and then closed without writing any
                // bytes of the failed message.
                assertEquals("the sender closed its socket", -1, socket.getInputStream().read());
            }
        }
    }

    @Test
    public void senderCarriesNonAsciiTextAndXmlToAListenerPlainAndBase64() throws Exception {
        for (String encoder : new String[] { "", "base64" }) {
            listen("CMD $(msgid) $(text) $(MSG)", false, encoder);
            TCPMessageSender sender = HostSupport.sender(encoder, "ACK $(msgid) OK", port);
            sender.init(encoder, "CMD $(msgid) $(text) $(MSG)", "ACK $(msgid) OK");
            sender.start();
            Map<String, Object> arguments = arguments("7", "Grüße");
            // The XML is passed as UTF-8 bytes, and the listener must hand back bytes that parse
            // to the same text.
            arguments.put("MSG", new Message("<a>Grüße</a>".getBytes(StandardCharsets.UTF_8), null));
            sender.serveMethod(arguments, false);
            assertEquals(encoder, "Grüße", got.get(0).get("text"));
            byte[] xml = ((Message) got.get(0).get("MSG")).getContent();
            assertEquals(encoder, "Grüße", DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml)).getDocumentElement().getTextContent());
        }
    }

    private static String tester(String... args) {
        // System.out is swapped for a buffer while Tester.main runs and is put back in finally,
        // even if main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            Tester.main(args);
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    @Test
    public void testerBuildsParsesAndSends() throws Exception {
        // build fills a fixed message around the given text and ends the line with CRLF.
        assertEquals("CMD 42 user1 START hello END\r\n", tester("build", "hello"));
        // The base64 form is printed as a single encoded line followed by CRLF.
        assertEquals("Q01EIDQyIHVzZXIxIFNUQVJUIGhlbGxvIEVORA==\r\n", tester("build", "hello", "base64"));
        // parse prints the bound variables as a map followed by a plain newline.
        assertEquals("{MSG=<a><b>x</b></a>, msgid=5}\n", tester("parse", "CMD $(msgid) $(MSG) END", "CMD 5 <a><b>x</b></a> END"));
        listen("CMD $(msgid) $(usrid) SEND $(MSG) END", true, null);
        // send prints the listener's answer last; msgid 42 comes from the message Tester builds.
        assertTrue(tester("send", "localhost", Integer.toString(port), "<order id=\"1\"/>").endsWith("\nACK 42 OK\n"));
        // Only the end is checked, so any content that Tester puts before the XML is allowed.
        assertTrue(got.get(0).get("MSG").toString().endsWith("<order id=\"1\"/>"));
    }
}
