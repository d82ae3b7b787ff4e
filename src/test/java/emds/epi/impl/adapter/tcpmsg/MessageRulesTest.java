/*
 * Checks the template rules used by the message channels: splitting a template into tokens,
 * deriving each variable's usage and type, matching incoming text or bytes against an input
 * pattern, and rejecting sender answers that do not match. The answering method starts a
 * one-connection server thread with a fixed answer; MessageChannelsTest uses it as well.
 */
package emds.epi.impl.adapter.tcpmsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.SyntaxException;
import emds.epi.host.AdapterHost;
import emds.epi.host.HostSupport;
import emds.util.type.Parameter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

public class MessageRulesTest {
    private static String tokens(String template) throws SyntaxException {
        StringBuilder text = new StringBuilder();
        // Tokens are concatenated through their toString, e.g. LITERAL(GET)SPACE( ).
        for (MessageToken token : TCPMessageAdapterConfig.parse(template)) text.append(token);
        return text.toString();
    }

    @Test
    public void templatesParseIntoLiteralsSpacesAndVariables() throws Exception {
        // A run of two spaces stays one SPACE token with both characters, and a $ without a
        // following ( stays part of the literal.
        assertEquals("LITERAL(GET)SPACE( )VARIABLE(id)SPACE(  )LITERAL(x$y)", tokens("GET $(id)  x$y"));
        // Spaces around a variable name are trimmed, and a name such as MSGbody becomes a
        // MESSAGEVAR token.
        assertEquals("LITERAL(a)VARIABLE(b)MESSAGEVAR(MSGbody)", tokens("a$(b)$( MSGbody )"));
        assertEquals("", tokens(""));
        for (String bad : new String[] { "CMD $(id", "CMD $( )" }) {
            try {
                TCPMessageAdapterConfig.parse(bad);
                fail(bad);
            } catch (SyntaxException e) {
                // An unclosed variable and a blank name give different error keys.
                assertEquals(bad.endsWith("id") ? "exception.expected_')'_in_message_description"
                        : "exception.empty_variable_name_in_message_description", e.getMessage());
            }
        }
    }

    private static Map<String, String> usage(List<Parameter> parameters) {
        Map<String, String> usage = new TreeMap<String, String>();
        for (Parameter parameter : parameters) usage.put(parameter.getName(), parameter.getUsagePattern() + " " + parameter.getType());
        return usage;
    }

    @Test
    public void listenerParametersMergeInputsWithAnswersThatAreOutputsOnlyWhenSync() throws Exception {
        TCPMessageListenerConfig config = new TCPMessageListenerConfig(AdapterHost.SCENARIO, 1);
        config.setInputPattern("CMD $(msgid) $(MSG)");
        config.setSuccessResult("ACK $(msgid) $(status)");
        config.setFailureResult("ERR $(errorMessage)");
        // When not synchronous, the answer variables status and errorMessage are LOCAL, and MSG
        // gets type message.
        assertEquals("{MSG=INPUT message, errorMessage=LOCAL string, msgid=INPUT string, status=LOCAL string}", usage(config.parseParameters()).toString());
        config.setSynchronous(true);
        // When synchronous, answer variables become OUTPUT, and msgid, found in both input and
        // answer, becomes IN_OUT.
        assertEquals("{MSG=INPUT message, errorMessage=OUTPUT string, msgid=IN_OUT string, status=OUTPUT string}", usage(config.parseParameters()).toString());
    }

    @Test
    public void senderParametersAreInputsOfTheOutputAndOutputsOfTheAnswer() throws Exception {
        TCPMessageSenderConfig config = new TCPMessageSenderConfig(AdapterHost.SCENARIO, 1);
        config.setOutputPattern("CMD $(msgid) $(text)");
        config.setAnswerPattern("ACK $(msgid) $(status)");
        assertEquals("{msgid=IN_OUT string, status=OUTPUT string, text=INPUT string}", usage(config.parseParameters()).toString());
    }

    @Test
    public void listenerMatchingRulesHoldForTextAndBase64Bytes() throws Exception {
        // Services are registered before any listener is initialised in the loop below.
        AdapterHost.registerServices();
        // Each case holds a pattern, an input, and either the expected variable map or the error
        // message. A double space in the pattern matches a single space, and a repeated variable
        // must bind the same value each time.
        String[][] cases = {
            { "$(MSG) END", "<a><b/></a> END", "{MSG=<a><b/></a>}" },
            { "CMD  $(MSG)", "CMD <a/>", "{MSG=<a/>}" },
            { "CMD $(a) $(a)", "CMD 1  1", "{a=1}" },
            { "CMD $(a)", "CMDx 1", "exception.expected_whitespace_in_answer" },
            { "CMD $(a)", "XYZ 1", "exception.expected_literal_CMD" },
            { "CMD $(a) $(a)", "CMD 1 2", "expected 1 but got 2" },
            { "CMD $(a)END", "CMD 1END more", "exception.unexpected_trailing_text_[ more]" },
        };
        // Every case runs twice, through the String and byte[] overloads of parseMessage, with the
        // same expected result.
        for (boolean bytes : new boolean[] { false, true }) {
            for (String[] c : cases) {
                TCPMessageListenerConfig config = new TCPMessageListenerConfig(AdapterHost.SCENARIO, 1);
                config.setInputPattern(c[0]);
                config.setSuccessResult("OK");
                config.setFailureResult("ERR");
                TCPMessageListener listener = new TCPMessageListener();
                // init without start is enough, because parseMessage needs no socket.
                listener.init(config);
                Map<String, Object> variables = new TreeMap<String, Object>();
                try {
                    if (bytes) listener.parseMessage(c[1].getBytes(), variables);
                    else listener.parseMessage(c[1], variables);
                    assertEquals(c[1], c[2], variables.toString());
                } catch (EpiBaseException e) {
                    assertEquals(c[1], c[2], e.getMessage());
                }
            }
        }
    }

    /** A server that answers the first line it reads with the given answer, or closes when it is null. */
    static int answering(final String answer) throws IOException {
        final ServerSocket server = new ServerSocket(0);
        new Thread(() -> {
            // try-with-resources closes the server socket after its single connection, so each
            // call serves exactly one client.
            try (ServerSocket s = server; Socket socket = s.accept()) {
                // Reads the whole request line and discards its content before it answers.
                new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
                if (answer != null) socket.getOutputStream().write((answer + "\r\n").getBytes());
            } catch (IOException e) {
                // An exception here only ends this thread and does not fail the test directly.
                throw new RuntimeException(e);
            }
        }).start();
        return server.getLocalPort();
    }

    @Test
    public void senderRefusesAnswersThatDoNotMatch() throws Exception {
        String[][] cases = {
            { "ACKx 7", "expected whitespace in answer" },
            { "NAK 7", "expected literal ACK" },
            { "ACK 8 OK", "expected 7 but got 8" },
        };
        for (String[] c : cases) {
            TCPMessageSender sender = HostSupport.sender(null, "ACK $(msgid) $(status)", answering(c[0]));
            sender.start();
            try {
                sender.serveMethod(MessageChannelsTest.arguments("7", "hi"), false);
                fail(c[0]);
            } catch (EpiBaseException e) {
                // Unlike the listener's error keys, the sender reports these mismatches as plain
                // text.
                assertEquals(c[1], e.getMessage());
            }
            // The same text is stored as the sender's last error.
            assertEquals(c[1], sender.getState().getLastError());
        }
    }
}
