/*
 * Sends one message per call to a TCP server and reads back a one-line answer. init turns the
 * output and answer patterns into token lists and sets up the XML serializer and encoding mode;
 * init(Channel) also keeps the config and the event client. serveMethod works only between start
 * and stop. It looks up host and port, and send opens a fresh socket, writes the message built by
 * writeMessage and returns the first answer line. parseAnswer then matches that line against the
 * answer tokens to extract variables. The counters and lastError are updated along this path,
 * reported by getState and cleared by resetAdapterState.
 */
package emds.epi.impl.adapter.tcpmsg;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.SyntaxException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.OutboundChannel;
import emds.epi.decl.server.communicationengine.data.AdapterDetailList;
import emds.epi.decl.server.communicationengine.data.AdapterState;
import emds.epi.decl.server.event.EventAction;
import emds.epi.decl.server.event.EventClient;
import emds.epi.decl.server.event.EventService;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.SystemEvent;
import emds.epi.decl.server.landscape.ConnectionFactory;
import emds.epi.decl.server.landscape.LandscapeDirectory;
import emds.epi.decl.server.landscape.entries.TCPData;
import emds.epi.decl.server.message.Message;
import emds.epi.impl.adapter.stream.XMLSerializer;
import emds.epi.impl.adapter.stream.XMLSerializerConfig;
import emds.epi.impl.util.Base64;
import emds.util.EventHelper;
import emds.util.LocalizedStringRepository;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

public class TCPMessageSender  implements OutboundChannel 
{
    protected static Logger execLogger = Logger.getLogger("emds.runtime");
    /**
     * Set only by init(Channel); it stays null if only the three-argument init was called, which
     * that init allows for when it reads the scenario id.
     */
    private TCPMessageSenderConfig config;
    private boolean encodeBase64;
    private ArrayList<MessageToken> outputTokens;
    private ArrayList<MessageToken> answerTokens;

    private EventClient eventClient;

    /**
     * Toggled by start and stop; serveMethod refuses every call while it is false.
     */
    private boolean isRunning;
    /**
     * The counters are updated without synchronization. numberInvocations counts each call that
     * passes the running check, goodMessages counts only calls whose answer parsed, and
     * badMessages counts only failures caught in send or parseAnswer.
     */
    private int numberInvocations;
    private int goodMessages;
    private int badMessages;
    private String lastError;

    private QName name;

    /** The encoding that is used for conversion of ServiceMessages into String: the platform default. */
    private static final String defaultEncoding = Charset.defaultCharset().name();

    /** Converter for message objects. */
    private XMLSerializer xmlSerializer;
        
    public void writeMessage(OutputStream out, Map<String, Object> arguments) throws IOException, EpiBaseException {
        // In base64 mode only the payload passes through the encoder; the encoder is flushed first
        // and the CR LF terminator is then written raw to the underlying stream, so the line end
        // follows the encoded data unencoded.
        if (encodeBase64) {
            BufferedOutputStream bufferedOutStream = new BufferedOutputStream(out);
            OutputStream encodingStream = new Base64.OutputStream(bufferedOutStream, 9);
            writeArguments(encodingStream, arguments);
            encodingStream.flush();
            bufferedOutStream.write('\r');
            bufferedOutStream.write('\n');
            bufferedOutStream.flush();
        }
        else {
            // Uses the platform default charset, in which serialized messages are written too.
            Writer writer = new OutputStreamWriter(new BufferedOutputStream(out));
            writeArguments(writer, arguments);
            writer.write("\r\n");
            writer.flush();
        }
    }

    /**
     * action names the current step, so the TechnicalException reports the step that failed, for
     * example "read answer from host" when the read breaks.
     */
    public String send(String hostname, int port, Map<String, Object> arguments) throws EpiBaseException {
        String action = "connect to " + hostname;
        Socket socket = null;
        
        try {
            InetAddress address = InetAddress.getByName(hostname);
            // A new connection is opened for every message; nothing is pooled or kept between
            // calls.
            socket = new Socket(address, port);
    
            action = "get output stream to " + hostname;
            OutputStream out = socket.getOutputStream();
            
            action = "get input stream to " + hostname;
            InputStream in = socket.getInputStream();
            // The answer is decoded with the platform default charset, the same one used for
            // writing.
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            
            action = "write message to " + hostname;
            execLogger.fine(action);
            writeMessage(out, arguments);
            
            action = "read answer from " + hostname;
            // Only the first line is read; anything the server sends after it is ignored. Blocks
            // until a line ends or the peer closes; a peer that closes first sent no answer.
            String answer = reader.readLine();
            // EOFException is an IOException, so a missing answer takes the same catch path as a
            // network error: it is counted, logged and published.
            if (answer == null) throw new EOFException("no answer from " + hostname);
            
            action = "close socket on " + hostname;
            socket.close();
            
            return answer;
        }
        catch (IOException e) {
            // Records the error, counts it, publishes an error event when an event client exists
            // (init(Channel) sets it), then rethrows it wrapped with the name of the failed step.
            lastError = e.getLocalizedMessage();
            execLogger.severe(lastError);
            badMessages++;
            SystemEvent errorEvent = new SystemEvent(EventType.ERROR, EventSource.COMMUNICATION_ENGINE, EventAction.UNDEFINED, "send message", null,
                    EventHelper.createFromThrowable("send message", e));
            if (eventClient != null)  eventClient.publishEventEnforced(errorEvent);
            throw new TechnicalException(LocalizedStringRepository.get("exception.{0}_failed", new Object[] {action}), e, true);
        }
        finally {
            // Closes the socket on the error paths too; the error itself has been reported above.
            try {
                if (socket != null) socket.close();
            }
            catch (IOException e) {
            }
        }
        
    }


    public Map<String, Object> serveMethod(Map<String, Object> arguments, boolean optimizeForMassData) throws EpiBaseException {
        if (!isRunning) throw new TechnicalException(LocalizedStringRepository.get("exception.tcp_message_sender_is_currently_not_running"), false);
        
        // Host and port are resolved through the landscape directory on every call, from the
        // config's server reference.
        LandscapeDirectory landscape = ServiceRegistry.getServiceInstance("LandscapeDirectory", LandscapeDirectory.class);
        ConnectionFactory connectionFactory = landscape.getConnectionFactory(config.getServerReference(), ConnectionFactory.class);
        TCPData serverEntry = (TCPData)connectionFactory.getEntry();
        String hostname = serverEntry.getHost();
        int port = serverEntry.getPort();
        
        // Counted before sending, so failed calls are included too; goodMessages rises only after
        // the answer has been parsed without error.
        numberInvocations++;
        String answer = send(hostname, port, arguments);
        Map<String, Object> result = parseAnswer(answer, arguments);
        goodMessages++;
        return result;
    }

    /**
     * Writes the tokens in order: a VARIABLE writes its argument's toString as platform-default
     * bytes, a MESSAGEVAR writes the argument serialized as XML, and any other token writes its
     * own value. For example, a literal ID= followed by variable id, with id=42, writes ID=42.
     */
    private void writeArguments(OutputStream out, Map<String, Object> arguments) throws IOException, EpiBaseException {
        byte[] bytes;
        for (MessageToken token : outputTokens) {
                if (token.type == MessageToken.TokenType.VARIABLE) {
                    Object value = arguments.get(token.value);
                    String strValue = value.toString();
                    bytes = strValue.getBytes();
                    out.write(bytes);
                }
                else if (token.type == MessageToken.TokenType.MESSAGEVAR) {
                    serializeMessage(out, (Message)arguments.get(token.value));
                }
                else {
                    bytes = token.value.getBytes();
                    out.write(bytes);
                }
            }
    }

    private void serializeMessage(OutputStream out, Message msg) throws IOException, EpiBaseException {
        // The message is serialized into memory first and then copied, so the serializer never
        // writes directly to the socket or encoder stream.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);
        xmlSerializer.serializeMessage(msg, buffer, null);

        byte[] bytes = buffer.toByteArray();
        out.write(bytes);
    }

    /**
     * Mirrors the byte-stream writeArguments token by token, but leaves the encoding to the
     * writer.
     */
    private void writeArguments(Writer writer, Map<String, Object> arguments) throws IOException, EpiBaseException {
        for (MessageToken token : outputTokens) {
            if (token.type == MessageToken.TokenType.VARIABLE) {
                Object value = arguments.get(token.value);
                writer.write(value.toString());
            }
            else if (token.type == MessageToken.TokenType.MESSAGEVAR) {
                serializeMessage(writer, (Message)arguments.get(token.value));
            }
            else {
                writer.write(token.value);
            }
        }
    }

    private void serializeMessage(Writer writer, Message msg) throws IOException, EpiBaseException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);
        xmlSerializer.serializeMessage(msg, buffer, null);
        byte[] bytes = buffer.toByteArray();
        // defaultEncoding is also the serializer's configured encoding (see init) and the writer's,
        // so the writer re-encodes the XML in the encoding that it declares.
        String message = new String(bytes, defaultEncoding);
        writer.write(message);
     }

    /**
     * Walks the answer with cursor cpos, one token at a time. For example, answer "200 OK" with
     * tokens [variable code, SPACE, literal OK] works like this: code collects "200" and stops at
     * the blank, SPACE consumes it, and OK matches at position 4, so the result is {code=200}.
     * Characters left over after the last token are not checked.
     */
    private Map<String, Object> parseAnswer(String answer, Map<String, Object> arguments) throws EpiBaseException {
        int maxpos = answer.length();
        int cpos = 0;
        
        Map<String, Object> result = new HashMap<String, Object>();
        int cnt = answerTokens.size();
        MessageToken token;
        for (int idx = 0; idx < cnt; ++idx) {
            token = answerTokens.get(idx);
            if (token.type == MessageToken.TokenType.SPACE) {
                // SPACE needs at least one whitespace character and then skips the whole run; if
                // the answer has already ended, it matches nothing and no error is raised.
                if (cpos < maxpos) {
                    char c = answer.charAt(cpos);
                    if (!Character.isWhitespace(c)) {
                        lastError = "expected whitespace in answer";
                        execLogger.warning(lastError);
                        badMessages++;
                        throw new ConfigurationException(lastError);
                    }
                    cpos++;
                    for (; cpos < maxpos; cpos++) {
                        c = answer.charAt(cpos);
                        if (!Character.isWhitespace(c)) break;
                    }
                }
            }
            else if (token.type == MessageToken.TokenType.LITERAL) {
                String literal = token.value;
                int len = literal.length();
                // The literal must appear exactly at the cursor; there is no searching ahead.
                if (answer.regionMatches(cpos, literal, 0, len)) {
                    cpos += len;
                }
                else {
                    lastError = "expected literal " + literal;
                    execLogger.warning(lastError);
                    badMessages++;
                    throw new ConfigurationException(lastError);
                }
            }
            else {
                StringBuilder buffer = new StringBuilder(40);
                // Only the next token is looked at. A variable stops at whitespace before a SPACE
                // token or where the literal of a following LITERAL begins; otherwise it takes the
                // rest of the line. It may capture an empty string.
                MessageToken nextToken = idx+1 < cnt ? answerTokens.get(idx+1) : null;
                for (; cpos < maxpos; cpos++) {
                    char c = answer.charAt(cpos);
                    if (nextToken != null) {
                        if (nextToken.type == MessageToken.TokenType.SPACE && Character.isWhitespace(c)) break;
                        if (nextToken.type == MessageToken.TokenType.LITERAL) {
                            String literal = nextToken.value;
                            int len = literal.length();
                            if (answer.regionMatches(cpos, literal, 0, len)) break;
                        }
                    }
                    buffer.append(c);
                }

                String varname = token.value;
                String newValue = buffer.toString();
                Object value = arguments.get(varname);
                // An argument that already has a value, such as one that was sent, must be echoed
                // as the same string. Otherwise the captured value is stored in arguments, so a
                // later occurrence of the same variable must match it.
                if (value != null) {
                    String oldValue = value.toString();
                    if (!oldValue.equals(newValue)) {
                        lastError = "expected " + oldValue + " but got " + newValue;
                        execLogger.warning(lastError);
                        badMessages++;
                        throw new ConfigurationException(lastError);
                    }
                }
                else
                    arguments.put(varname, newValue);
                result.put(varname, newValue);
            }
        }

        return result;
    }

    public boolean supportsGlobalTransaction() {
        return false;
    }
    
    /**
     * State 1 means running and 0 means stopped. The counters and last error are added only while
     * running; when stopped, an empty detail list is set.
     */
    public AdapterState getState() {
        AdapterState adapterState = new AdapterState();
        AdapterDetailList details = new AdapterDetailList();
        
        adapterState.setAdapterState(isRunning ? 1 : 0);
        if (isRunning) {
            details.addAdapterDetail("Info", "Written messages", goodMessages);
            details.addAdapterDetail("Info", "Invocations", numberInvocations);
            details.addAdapterDetail("Info", "Errors", badMessages);
            
            if (lastError != null) adapterState.setLastError(lastError);
        }
        adapterState.setDetailInfo(details.getData());
        return adapterState;
    }

    /**
     * Can be used without a channel: config is then null and the serializer gets a null scenario
     * id. The encoder name is compared without regard to case, and both token lists are replaced
     * on each call.
     */
    public void init(String encoder, String outputPattern, String answerPattern) throws SyntaxException {
        encodeBase64 = encoder != null && encoder.toLowerCase().equals("base64");
        xmlSerializer = new XMLSerializer();
        XMLSerializerConfig serializerConfig = new XMLSerializerConfig();
        serializerConfig.setEncoding(defaultEncoding);
        // The serializer writes the platform default charset, which the writer of writeMessage
        // encodes with, so the XML is sent in the encoding that it declares.
        String scenarioId = config == null ? null : config.getProcessScenarioID();
        xmlSerializer.configure(scenarioId, serializerConfig);
        outputTokens = TCPMessageAdapterConfig.parse(outputPattern);
        answerTokens = TCPMessageAdapterConfig.parse(answerPattern);
    }
    
    public void init(Channel channel) throws EpiBaseException {
        config = (TCPMessageSenderConfig)channel;
        // The scenario id used by the serializer comes from the config assigned on the line
        // before, so that assignment has to come first.
        init(config.getOutputEncoder(), config.getOutputPattern(), config.getAnswerPattern());
        EventService eventService = ServiceRegistry.getServiceInstance("EventEngine", EventService.class);
        eventClient = eventService.getEventClient();
    }

    public void start() {
        isRunning = true;
    }

    public void stop() {
        isRunning = false;
    }
    
    /**
     * While running, the channel is stopped during re-initialization, so serveMethod refuses calls
     * in between. If init throws, start is never reached and the adapter stays stopped.
     */
    public void reConfigure(Channel config) throws EpiBaseException {
        if (isRunning) {
            stop();
            init(config);
            start();
        }
        else {
            init(config);
        }
    }

    /**
     * Clears only the statistics; the running flag, config and tokens stay as they are.
     */
    public void resetAdapterState() {
        lastError = null;
        goodMessages = 0;
        badMessages = 0;
        numberInvocations = 0;
    }
    
    public QName getName() {
        return name;
    }
    
    public void setName(QName channelName) {
        name = channelName;
    }
}
