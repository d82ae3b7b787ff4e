/*
 * Receives one message per TCP connection, matches it against a configured token pattern and
 * signals the extracted variables to the process engine, answering with a success or failure line.
 * start opens the server socket and a listener thread, which passes each socket to
 * handleConnection for reading, parsing and context commit or rollback. Parse failures publish an
 * error event and write the failure tokens; good messages go to a MessageResponder, run inline
 * when asynchronous or on a 10-thread pool when synchronous. setName must run before messages
 * arrive, as it creates the handler that signalling and stop use; counters, lastError and
 * isRunning are shared across these threads.
 */
package emds.epi.impl.adapter.tcpmsg;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.ChannelQOSLevel;
import emds.epi.decl.server.communicationengine.InboundChannel;
import emds.epi.decl.server.communicationengine.data.AdapterDetailList;
import emds.epi.decl.server.communicationengine.data.AdapterState;
import emds.epi.decl.server.event.EventAction;
import emds.epi.decl.server.event.EventClient;
import emds.epi.decl.server.event.EventService;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.SystemEvent;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.ProcessSignalType;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.processengine.dispatcher.EventPublisher;
import emds.epi.decl.server.processengine.dispatcher.FiredEvent;
import emds.epi.impl.adapter.comon.ProcessStandardhandler;
import emds.epi.impl.adapter.comon.SignalContainer;
import emds.epi.impl.adapter.stream.XMLDeSerializerConfig;
import emds.epi.impl.adapter.stream.XMLMessageDeSerializer;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.util.Base64;
import emds.util.EventHelper;
import emds.util.LocalizedStringRepository;
import emds.util.StreamHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

/** 
 * This adapter expects a single Message on a TCP port.<br/>
 * The message is delivered to the event queue, either synchronously or asynchronously depending on the
 * configuration. The adapter writes a success or failure response back to the sender of the message.
 *  <p/>
 * Encoding:<br/>
 * If the configured input encoder is "base64", the incoming message is read as a single
 * BASE64 encoded line and decoded before parsing.
 */
public class TCPMessageListener implements InboundChannel {

/** catch and log an exception */
private void logException(Exception e)
{
	// Keeps the localized message as lastError, which getState reports and callers copy into the
	// errorMessage variable of a failure response.
	lastError = e.getLocalizedMessage();
	execLogger.severe(lastError);
}
	
/** the TCPMessageListener receive the TCP messages in a seperate thread */
private class TCPListenerThread extends Thread
{
  TCPListenerThread()
  {
	  // Names the thread, so getName() inside run logs entering and exiting under this name rather
	  // than the channel name.
	  super("TCPListenerThread");
  }

	public void run()
	{
		execLogger.entering(getName(),"run");

		try
		{
			// Loops until stop clears isRunning; accept blocks, so the loop actually ends when
			// stop closes the server socket and accept throws a SocketException.
			while (isRunning)
			{
				Socket connection = serverSocket.accept();
				InetSocketAddress remoteAddress = (InetSocketAddress)connection.getRemoteSocketAddress();
				execLogger.fine("TCP message from " + remoteAddress);
				// A true result means the exchange is over and the socket is closed here; false
				// means a pool responder owns the socket and closes it after writing. An
				// IOException thrown by handleConnection ends this loop through the catch below.
				if (handleConnection(connection))
				{
					connection.close();
				}
			}
		}
		catch (SocketException se)
		{
			String msg = se.getMessage();
			// A SocketException whose message is exactly "socket closed" is taken as the normal
			// end caused by stop and not logged; any other socket error is logged as severe.
			if (!msg.equals("socket closed"))
			{ 
				execLogger.severe(msg);
			}
			return;
		}
		catch (IOException ioe)
		{
			logException(ioe);
			return;
		}
		finally
		{
			// Clearing isRunning on every exit path makes getState report the adapter as stopped
			// once the thread has ended, whether by stop or by an error.
			isRunning = false;
			execLogger.exiting(getName(),"run");
		}
	}
}

/**
 * the MessageResponder signals the message to the process engine
 * and writes the response message
 * 
 * <p/>
 * This class is internal  to {@link TCPMessageListener}
 * 
 *
 */
private class MessageResponder implements Runnable
{
	/**
	 * The parsed variables; on an EpiBaseException the errorMessage entry is overwritten before
	 * they are written as the failure response.
	 */
	private Map<String,Object> variables; // the variables
	/**
	 * Closed by run in synchronous mode; in asynchronous mode the listener thread closes it after
	 * handleConnection returns.
	 */
	private Socket connection; // socket encapsulates the complete connection
	private Writer writer;
	/**
	 * Context created with the channel's QOS value and handed to every signal call of this
	 * responder.
	 */
	private RuntimeContextHandle contextHandle;
	private FiredEvent firedEvent;

	/**
	 * Runs on the listener thread, so the writer, context and event exist before the responder is
	 * queued or called; every parsed variable, including the errorMessage placeholder, is copied
	 * into the event properties.
	 */
	MessageResponder(Socket connection,Map<String,Object> variables) throws IOException
	{
		this.connection = connection;
		this.variables = variables;
		OutputStream out = connection.getOutputStream();
		writer = new OutputStreamWriter(new BufferedOutputStream(out));
		contextHandle = RuntimeContext.createContext(false, qosLevel.getQos());
		firedEvent = new FiredEvent(getName(),qosLevel.getQos(),config.getReference());
		VariableContainer eventProperties = firedEvent.getEventProperties();
		for (Map.Entry<String,Object> entry : variables.entrySet())
		{
			eventProperties.setVariable(entry.getKey(),entry.getValue());
		}
	}
	
	/** signal the message synchronously, write the result and close the connection */
	public void run()
	{
		try
		{
				try
				{
					// Blocks this pool thread for the process result, passing 250000L as the wait
					// limit; the response is then built from the variables in the returned
					// container, not from the parsed ones.
					SignalContainer container = standardHandler.signalSynchronousMessage(contextHandle,firedEvent,250000L,qosLevel);
					VariableContainer vars = container.getData();
					// Only the SUCESS signal type selects the success tokens; any other type
					// yields the failure tokens.
					if (container.getProcessSignal().getSignalType() == ProcessSignalType.SUCESS)
					{
						writeResult(successTokens,writer,vars.getProperties());
					}
					else
					{
						writeResult(failureTokens,writer,vars.getProperties());
					}
				} 
				catch (EpiBaseException ebe)
				{
					logException(ebe);
					// Replaces the "unknown error" placeholder so a failure pattern that names
					// errorMessage shows the real cause.
					variables.put("errorMessage",lastError);
					writeResult(failureTokens, writer,variables);
				}
		} 
		catch (InterruptedException ie) 
		{
			logException(ie);
		}
		catch (IOException e)
		{
			logException(e);
		}

		// Kept outside the try above so the socket is closed whether the result was written or
		// writing failed.
		try
		{
			connection.close();
		}
		catch (IOException ioe)
		{
			logException(ioe);
		}
	}
	
	/**
	 * Called inline on the listener thread: it signals without waiting for the process, answers
	 * with the success tokens over the parsed variables and leaves the socket open for the
	 * listener to close.
	 */
	public void signalAsynchronousMessage()
	{

		try
		{
			try
			{
				standardHandler.signalAsynchronousMessage(contextHandle,firedEvent,qosLevel);
				writeResult(successTokens,writer,this.variables);
			} 
			catch (EpiBaseException ebe)
			{
				logException(ebe);
				variables.put("errorMessage",lastError);
				writeResult(failureTokens, writer,variables);
			}
		} 
		catch (IOException ioe) { logException(ioe); }
	}
}

	private TCPMessageListenerConfig config;
	
	/**
	 * True when the configured input encoder is base64 in any letter case; selects the byte-level
	 * reading and parsing path.
	 */
	private boolean encodeBase64;
	/**
	 * Token lists built by init from the input, success and failure patterns; parseMessage walks
	 * inputTokens, writeResult walks the other two.
	 */
	private ArrayList<MessageToken> inputTokens;
	private ArrayList<MessageToken> successTokens;
	private ArrayList<MessageToken> failureTokens;
	
	/**
	 * Created by setName; all signalling, the publisher assignment and the stop notice go through
	 * it.
	 */
	private ProcessStandardhandler standardHandler;
	/**
	 * Set by init only when the event service is registered; handleConnection publishes error
	 * events through it.
	 */
	private EventClient eventClient; 
	private ServerSocket serverSocket;
	private TCPListenerThread listenerThread;
	/**
	 * Configured by init to ignore trailing text, so input after an embedded XML message stays for
	 * the remaining tokens.
	 */
	private XMLMessageDeSerializer deserializer;
	/**
	 * Recreated by each start; runs the synchronous responders.
	 */
	private ThreadPoolExecutor threadPoolExecutor;
	
	/**
	 * Set by start, cleared by stop and by the listener thread's exit.
	 */
	private boolean isRunning;
	private Date startedAt;
	/**
	 * goodMessages counts parsed messages, before any signalling; badMessages counts messages that
	 * could not be read or parsed. resetAdapterState clears both.
	 */
	private int goodMessages;
	private int badMessages;
	private String lastError;

	private QName name;

	/**
	 * Read from the config by init; start binds the server socket to it.
	 */
	private int port;

	protected static Logger execLogger = Logger.getLogger("emds.runtime");

	/** handle an incoming tcp connection */
	public boolean handleConnection(Socket connection) throws IOException
	{

		// Returns true when the caller should close the socket, false when a pool responder took
		// it over. Reading and parsing happen here on the listener thread, so a slow sender delays
		// every later connection.
		execLogger.fine("handle connection");
		InputStream in = null; 
		try 
		{
			in = connection.getInputStream();
		}
		catch (IOException ioe)
		{
			logException(ioe);
			// Nothing can be read, so the socket is simply handed back for closing.
			return true;
		}
	
		Map<String,Object> variables = new HashMap<String,Object>();
		// Placeholder so a failure response has an errorMessage value even when no cause is set.
		variables.put("errorMessage","unknown error");
		// Committed only after a successful parse, rolled back on failure and closed in every case
		// by the finally block.
		RuntimeContextHandle contextHandle = RuntimeContext.createContext(false);

		try
		{
			if (encodeBase64)
			{
				BufferedInputStream inputStream = new BufferedInputStream(in);
				// Stops at the first NUL, LF or CR byte, so the Base64 text must be one line
				// without embedded breaks.
				byte[] endbytes = { 0,'\n','\r' }; // read up to the NUL or NL or CR character
				byte[] bMessage = StreamHelper.readUntil(inputStream, endbytes);
		        // The decoded bytes are parsed as bytes, not as a decoded string.
		        byte[] inputMessage = Base64.decode(bMessage,0,bMessage.length);
				parseMessage(inputMessage, variables);
			}
			else
			{
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				// Reads one line in the platform charset; if the peer closes first, readLine
				// returns null and parseMessage throws, which the catch below treats as a bad
				// message.
				String inputMessage = reader.readLine();
				execLogger.finer(inputMessage);
				parseMessage(inputMessage, variables);
			}
		    contextHandle.commit();
		} 
		catch (Exception e) // all non fatal and non expected errors
		{
			// Any exception, including runtime ones from parsing or skipXML, is counted, reported
			// as an ERROR system event, rolled back and answered with the failure tokens.
			++badMessages;
			lastError = e.getLocalizedMessage();
			execLogger.warning(lastError);

			SystemEvent errorEvent = new SystemEvent(EventType.ERROR,
					EventSource.CHANNEL_INSTANCE,EventAction.UNDEFINED,
					"handleConnection",
	                 EventHelper.createScenarioContext(
	                 "tcp polling",
	                 config.getReference().getProcessScenarioID(),
	                 EventHelper.createElementContext(config.getReference()), null),EventHelper
	                .createFromThrowable("handleConnection",e));
			
			eventClient.publishEventEnforced(errorEvent);
			
			contextHandle.rollback();
			try
			{
				// A fresh writer on the socket, as no responder exists yet; a failure to write is
				// only logged.
				OutputStream out = connection.getOutputStream();
				Writer writer = new OutputStreamWriter(new BufferedOutputStream(out));
				variables.put("errorMessage",lastError);
				writeResult(failureTokens,writer,variables);
			}
			catch (IOException ioe)
			{
				logException(ioe);
			}
			
			// The listener closes the socket after the failure line.
			return true;
		}
		finally
		{
			contextHandle.close();
		}
		
		// Counted once parsing succeeded, whatever the process later answers.
		++goodMessages;
		
		// The constructor can throw IOException, which propagates to the listener thread and ends
		// it.
		MessageResponder responder = new MessageResponder(connection,variables);
		// Synchronous mode: the pool waits for the process result, so the socket must stay open;
		// returning false keeps the listener from closing it.
		if (config.isSynchronous())
		{
			threadPoolExecutor.execute(responder);
			return false;
		}
		else
		{
			// Asynchronous mode replies at once on this thread and lets the listener close the
			// socket.
			responder.signalAsynchronousMessage();
			return true;
		}
	
	}

	
	/**
	 * Writes the tokens in order; a VARIABLE token writes the map value's toString and is skipped
	 * if the name is absent or null, every other token writes its own value text. For tokens
	 * LITERAL "OK " and VARIABLE "id" with id=42 the line is "OK 42" followed by CRLF.
	 */
	private void writeResult(ArrayList<MessageToken> tokenlist, 
			Writer writer,
			Map<String,Object> variables) throws IOException
	{
		for (MessageToken token : tokenlist)
		{
			if (token.type == MessageToken.TokenType.VARIABLE)
			{
				Object value = variables.get(token.value);
				if (value == null)
				{
					continue;
				}
				writer.write(value.toString());
			}
			else
			{
				writer.write(token.value);
			}
		}
		writer.write("\r\n"); // insert CR LF
		// The writer is buffered and never closed, only the socket is, so without this flush the
		// response could be lost.
		writer.flush(); // and immediate flush
	}
	
	
	
	/**
	 * Walks inputTokens once with cursor cpos: SPACE needs at least one whitespace and eats the
	 * whole run but matches nothing at the end of the text; LITERAL must appear exactly at cpos;
	 * MESSAGEVAR deserializes XML from cpos; any other token captures text as a variable. A
	 * mismatch or unconsumed text throws ConfigurationException.
	 */
	public void parseMessage(String message,Map<String,Object> variables) throws EpiBaseException
	{
		char c;
		int maxpos = message.length();
		int cpos = 0;
		int cnt = inputTokens.size();

		for (int idx = 0; idx < cnt; ++idx)
		{
			MessageToken token = inputTokens.get(idx);
			if (token.type == MessageToken.TokenType.SPACE)
			{
				if (cpos < maxpos)
				{
					c = message.charAt(cpos);
					if (!Character.isWhitespace(c)) 
					{
						throw new ConfigurationException(LocalizedStringRepository
								.get("exception.expected_whitespace_in_answer"));
					}
					
					// we always match the longest possible number of tokens
					++cpos;
					for (; cpos < maxpos; ++cpos)
					{
						c = message.charAt(cpos);
						if (!Character.isWhitespace(c)) break;
					}
				}

			}
			else if (token.type == MessageToken.TokenType.LITERAL) 
			{
				String literal = token.value;
				int len = literal.length();
				// regionMatches returns false when the literal would run past the end, so a
				// literal missing at the end also fails.
				if (!message.regionMatches(cpos,literal,0,len))
				{
					throw new ConfigurationException(LocalizedStringRepository
							.get("exception.expected_literal_{0}", new Object[]{ literal }));
				}
				cpos += len;
			}
			else if (token.type == MessageToken.TokenType.MESSAGEVAR)
			{
				String varname = token.value;

				HashMap<String,String> msgprops = new HashMap<String,String>();
				msgprops.put("ORIGINATOR","TCPReader");
				msgprops.put("Content-Type","application/xml");

				// The deserializer reads from its own copy of the remaining text in the platform
				// charset, so cpos is not moved by it.
				byte[] restbytes = message.substring(cpos).getBytes();
				ByteArrayInputStream inStream = new ByteArrayInputStream(restbytes);
				boolean forMassData = false;

				Message msg = deserializer.createMessageFromStream(inStream, msgprops, forMassData);
				
				// skipXML advances cpos past the one XML element, so the following tokens continue
				// right after it.
				cpos += skipXML(message,cpos);
				
				variables.put(varname, msg);
			}
			else // the default case, matches as much as possible characters
				 // until the next token does not match 
			{
				// Captures characters until the next token would match: whitespace when it is
				// SPACE, its literal when it is LITERAL, else to the end. With tokens id, SPACE,
				// LITERAL "END" and text "A1  END", id gets "A1", SPACE eats both blanks and END
				// ends at cpos 7, the text length.
				StringBuilder buffer = new StringBuilder(40);
				MessageToken nextToken = (idx + 1 < cnt) ? inputTokens.get(idx + 1) : null;

				for (; cpos < maxpos; ++cpos)
				{
					c = message.charAt(cpos);
					
					if (nextToken != null)
					{
						if (nextToken.type == MessageToken.TokenType.SPACE && Character.isWhitespace(c))
						{
							break;
						}

						if (nextToken.type == MessageToken.TokenType.LITERAL)
						{
							String literal = nextToken.value;
							int len = literal.length();
							if (message.regionMatches(cpos,literal,0,len))
							{
								break;
							}
						}
					}
					buffer.append(c);
				}
				String varname = token.value;
				String newValue = buffer.toString();
				// A name already in the map, from an earlier token or set by the caller, must
				// capture the same text again; a new name is stored. A capture is empty when the
				// next literal starts right at cpos.
				Object value = variables.get(varname);
				if (value != null)
				{
					String oldValue = value.toString();
					if (!oldValue.equals(newValue))
					{
						String msg = "expected " + oldValue + " but got " + newValue;
						throw new ConfigurationException(msg);
					}
				}
				else
				{
					variables.put(varname,newValue);
				}
			}
		}
		// Text left after the last token makes the whole message invalid.
		if (cpos < maxpos)
		{
			String trailing = message.substring(cpos);
			throw new ConfigurationException(LocalizedStringRepository
					.get("exception.unexpected_trailing_text_[{0}]", new Object[]{ trailing }));
		}

	}
	
	
	
	/** scann an xml document / xml tree out of an incoming string */
	private int skipXML(String message, int startpos) {
	
	/* min. length of an xml tag is four characters: "<t/>" */
		char c = message.charAt(startpos);
		// Returns how many characters one XML element starting at startpos spans, or 0 when no '<'
		// is there, by tracking tag depth in a small state machine. If the text ends before the
		// element closes, charAt throws StringIndexOutOfBoundsException.
		if (c != '<') return 0;
		int cpos = startpos + 1;

		final int IN_CONTENT = 0;
		final int IN_START_TAG = 10;
		final int IN_END_TAG = 20;
		final int IN_XML_HEADER = 11;
		final int IN_COMMENT_TAG = 12;
		final int AFTER_END_TAG = 13;

		final int IN_START_TAG_PRESET = 21;
		final int IN_COMMENT_TAG_PRESET = 22;
		final int IN_END_TAG_PRESET = 23;

		// IN_CONTENT is the only state not above zero, so the loop ends right after the character
		// that brings the state back to content at depth 0, the root's closing '>'. Tracing
		// "<a/>": 'a' gives depth 1, '/' depth 0, '>' content, and cpos 4 returns 4.
		int state = IN_START_TAG;
		int depth = 0;

		for (; (state > 0) || (depth > 0); ++cpos) {
			c = message.charAt(cpos);
			switch (state) {
			// In content a '<' begins an end tag, a comment or a nested start tag, decided by the
			// next character.
			case IN_CONTENT:
				if (c == '<') {
					state = IN_END_TAG;
				}
				break;
			// The first character after the opening '<': '!' and '?' mark a comment or header that
			// is skipped without changing the depth.
			case IN_START_TAG:
				switch (c) {
				case '!':
					state = IN_COMMENT_TAG;
					break;
				case '?':
					state = IN_XML_HEADER;
					break;
				default:
					state = IN_START_TAG_PRESET;
					depth++; // a new start tag
				}

				break;
			case IN_END_TAG:
				if (c == '!') {
					state = IN_COMMENT_TAG_PRESET;

				} else {
					if (c == '/') {
						state = IN_END_TAG_PRESET;
						depth--; // dec. the depth by a start tag
					} else {
						state = IN_START_TAG_PRESET;
						depth++; // enclosing <sometag>
					}
				}
				break;
			// Inside a tag name or attributes: '/' closes a self-closing tag and drops the depth,
			// '>' returns to content.
			case IN_START_TAG_PRESET:
				switch (c) {
				case '/':
					state = IN_END_TAG_PRESET;
					depth--; // dec. the depth by a start tag
					break;
				case '>':
					state = IN_CONTENT;
					break;
				default:
					break;
				}
				break;
			/* here we eat characters up to the next '>'-char */
			case IN_XML_HEADER:
			case IN_COMMENT_TAG:
				// Leaves cpos on the '>' itself; the loop increment then steps past it.
				while (c != '>') {
					++cpos;
					c = message.charAt(cpos);
				}
				state = AFTER_END_TAG;
				break;
			// After a leading header or comment, waits for the '<' of the root element.
			case AFTER_END_TAG:
				if (c == '<')
					state = IN_START_TAG;
				break;
			case IN_COMMENT_TAG_PRESET:
				/* here we eat characters up to the next '>'-char */
				while (c != '>') {
					++cpos;
					c = message.charAt(cpos);
				}
				state = IN_CONTENT;
				break;
			case IN_END_TAG_PRESET:
				if (c == '>') {
					state = IN_CONTENT;
				}
			}
		}

		return cpos - startpos;
	}
	
	
	/**
	 * Same token walk as the String version over raw bytes: each byte is cast to char for
	 * whitespace tests, literals are compared by their platform-charset bytes, and captured
	 * variables are decoded with the platform charset once complete.
	 */
	public void parseMessage(byte[] message,Map<String,Object> variables) throws EpiBaseException
	{
		char c;
		int maxpos = message.length;
		int cpos = 0;
		int cnt = inputTokens.size();

		for (int idx = 0; idx < cnt; ++idx)
		{
			MessageToken token = inputTokens.get(idx);
			if (token.type == MessageToken.TokenType.SPACE)
			{
				if (cpos < maxpos)
				{
					c = (char)message[cpos];
					if (!Character.isWhitespace(c)) 
					{
						throw new ConfigurationException(LocalizedStringRepository
								.get("exception.expected_whitespace_in_answer"));
					}
					
					// we always match the longest possible number of tokens
					++cpos;
					for (; cpos < maxpos; ++cpos)
					{
						c = (char)message[cpos];
						if (!Character.isWhitespace(c)) break;
					}
				}

			}
			else if (token.type == MessageToken.TokenType.LITERAL) 
			{
				String literal = token.value;
				byte[] literalBytes = literal.getBytes();
				int len = literalBytes.length;
				if (!regionMatches(message,cpos,literalBytes,len))
				{
					throw new ConfigurationException(LocalizedStringRepository
							.get("exception.expected_literal_{0}", new Object[]{ literal }));
				}
				cpos += len;
			}
			else if (token.type == MessageToken.TokenType.MESSAGEVAR)
			{
				String varname = token.value;

				HashMap<String,String> msgprops = new HashMap<String,String>();
				msgprops.put("ORIGINATOR","TCPReader");
				msgprops.put("Content-Type","application/xml");

				// The third argument is a length; since cpos plus maxpos passes the array end,
				// ByteArrayInputStream caps it there, so the stream covers cpos to the last byte.
				ByteArrayInputStream inStream = new ByteArrayInputStream(message,cpos,maxpos);
				boolean forMassData = false;

				Message msg = deserializer.createMessageFromStream(inStream, msgprops, forMassData);
				
				// Moves cpos past the XML element, as the stream above is read independently.
				cpos += skipXML(message,cpos);
				
				variables.put(varname, msg);
			}
			else // the default case, matches as much as possible characters
				 // until the next token does not match 
			{
				// the bytes are decoded together at the end, so multi-byte characters stay whole
				ByteArrayOutputStream buffer = new ByteArrayOutputStream(40);
				MessageToken nextToken = (idx + 1 < cnt) ? inputTokens.get(idx + 1) : null;

				for (; cpos < maxpos; ++cpos)
				{
					c = (char)message[cpos];
					
					if (nextToken != null)
					{
						if (nextToken.type == MessageToken.TokenType.SPACE && Character.isWhitespace(c))
						{
							break;
						}

						if (nextToken.type == MessageToken.TokenType.LITERAL)
						{
							String literal = nextToken.value;
							byte[] literalBytes = literal.getBytes(); 
							int len = literalBytes.length;
							if (regionMatches(message,cpos,literalBytes,len))
							{
								break;
							}
						}
					}
					buffer.write(message[cpos]);
				}
				String varname = token.value;
				// ByteArrayOutputStream.toString decodes the collected bytes with the platform
				// charset.
				String newValue = buffer.toString();
				Object value = variables.get(varname);
				if (value != null)
				{
					String oldValue = value.toString();
					if (!oldValue.equals(newValue))
					{
						String msg = "expected " + oldValue + " but got " + newValue;
						throw new ConfigurationException(msg);
					}
				}
				else
				{
					variables.put(varname,newValue);
				}
			}
		}
		if (cpos < maxpos)
		{
			// The unconsumed bytes are decoded with the platform charset for the error text.
			String trailing = new String(message,cpos,maxpos - cpos);
			throw new ConfigurationException(LocalizedStringRepository
					.get("exception.unexpected_trailing_text_[{0}]", new Object[]{ trailing }));
		}

	}
	
	
	
	/** scann an xml document / xml tree out of an incoming byte array */
	private int skipXML(byte[] message, int startpos) {
	
	/* min. length of an xml tag is four characters: "<t/>" */
		byte c = message[startpos];
		// Byte version of the String skipXML with the same states; an unclosed element runs past
		// the array and throws ArrayIndexOutOfBoundsException.
		if (c != '<') return 0;
		int cpos = startpos + 1;

		final int IN_CONTENT = 0;
		final int IN_START_TAG = 10;
		final int IN_END_TAG = 20;
		final int IN_XML_HEADER = 11;
		final int IN_COMMENT_TAG = 12;
		final int AFTER_END_TAG = 13;

		final int IN_START_TAG_PRESET = 21;
		final int IN_COMMENT_TAG_PRESET = 22;
		final int IN_END_TAG_PRESET = 23;

		int state = IN_START_TAG;
		int depth = 0;

		for (; (state > 0) || (depth > 0); ++cpos) {
			c = message[cpos];
			switch (state) {
			case IN_CONTENT:
				if (c == '<') {
					state = IN_END_TAG;
				}
				break;
			case IN_START_TAG:
				switch (c) {
				case '!':
					state = IN_COMMENT_TAG;
					break;
				case '?':
					state = IN_XML_HEADER;
					break;
				default:
					state = IN_START_TAG_PRESET;
					depth++; // a new start tag
				}

				break;
			case IN_END_TAG:
				if (c == '!') {
					state = IN_COMMENT_TAG_PRESET;

				} else {
					if (c == '/') {
						state = IN_END_TAG_PRESET;
						depth--; // dec. the depth by a start tag
					} else {
						state = IN_START_TAG_PRESET;
						depth++; // enclosing <sometag>
					}
				}
				break;
			case IN_START_TAG_PRESET:
				switch (c) {
				case '/':
					state = IN_END_TAG_PRESET;
					depth--; // dec. the depth by a start tag
					break;
				case '>':
					state = IN_CONTENT;
					break;
				default:
					break;
				}
				break;
			/* here we eat characters up to the next '>'-char */
			case IN_XML_HEADER:
			case IN_COMMENT_TAG:
				while (c != '>') {
					++cpos;
					c = message[cpos];
				}
				state = AFTER_END_TAG;
				break;
			case AFTER_END_TAG:
				if (c == '<')
					state = IN_START_TAG;
				break;
			case IN_COMMENT_TAG_PRESET:
				/* here we eat characters up to the next '>'-char */
				while (c != '>') {
					++cpos;
					c = message[cpos];
				}
				state = IN_CONTENT;
				break;
			case IN_END_TAG_PRESET:
				if (c == '>') {
					state = IN_CONTENT;
				}
			}
		}

		return cpos - startpos;
	}
	
	private boolean regionMatches(byte[] message, int cpos, byte[] literalBytes,
			int len) {
		// Fails instead of reading past the end when the literal is longer than the remaining
		// bytes; an empty literal always matches.
		if (cpos + len > message.length) return false;
		for (int i=0; i < len; ++i)
		{
			if (literalBytes[i] != message[cpos + i]) return false;
		}
		return true;
	}

	public void assignEventPublisher(EventPublisher publisher)
	{
		// Forwards to the handler, so setName must have run first.
		standardHandler.assignEventPublisher(publisher);
	}

	public void onResponseMessage(ProcessSignal processSignal,
			VariableContainer data,
			Serializable contextObject)
	{
		// The context object must be a String, otherwise the cast throws ClassCastException.
		standardHandler.signalReceivedData(processSignal, (String)contextObject, data);
	}

       /**
	 * the required {@link ChannelQOSLevel} of this channel
	 */
	protected ChannelQOSLevel qosLevel = new ChannelQOSLevel();

	/**
	 * combine given QOS with own qosLevel
	 * 
	 * @param qosLevel
	 */
	public void setRequiredQOS(ChannelQOSLevel qosLevel) {
		// Combines into the existing level instead of replacing it; each later MessageResponder
		// reads its QOS value from it.
		this.qosLevel.combine(qosLevel);
	}


	public AdapterState getState()
	{
		AdapterState adapterState = new AdapterState();
		AdapterDetailList details = new AdapterDetailList();
		// 1 while running, 0 otherwise; the details and lastError are reported only while running.
		adapterState.setAdapterState(isRunning ? 1 : 0);

		if (isRunning)
		{

			details.addAdapterDetail("Info", "Mode", "started");
			details.addAdapterDetail("Info", "Starttime", startedAt);
			details.addAdapterDetail("Info", "Successfully received", goodMessages);
			details.addAdapterDetail("Info", "Receive failures", badMessages);
			if (lastError != null)
			{
				adapterState.setLastError(lastError);
			}
		}
		
		
		adapterState.setDetailInfo(details.getData());
		return adapterState;
	}
	
	public void init(Channel channel) throws EpiBaseException
	{
		// The event client is replaced only when the service is found; otherwise the previous one,
		// or null, stays.
		EventService eventService = ServiceRegistry.getServiceInstance("EventEngine",EventService.class);
		if (eventService != null)
		{
			eventClient = eventService.getEventClient();
		}
       
		// The channel must be a TCPMessageListenerConfig, else the cast throws ClassCastException.
		config = (TCPMessageListenerConfig)channel;
		String encoder = config.getInputEncoder();
		// A missing or any other encoder selects plain line reading.
		encodeBase64  =  (encoder != null && encoder.toLowerCase().equals("base64"));
		
		inputTokens = TCPMessageAdapterConfig.parse(config.getInputPattern());
		successTokens = TCPMessageAdapterConfig.parse(config.getSuccessResult());
		failureTokens = TCPMessageAdapterConfig.parse(config.getFailureResult());

		// Takes effect at the next start; reConfigure restarts a running adapter for this.
		port = config.getListenerPort();
		
		XMLDeSerializerConfig messageDeSerializerConfig = new XMLDeSerializerConfig();
		messageDeSerializerConfig.setIgnoreTrailingText(true);
		
		deserializer = new XMLMessageDeSerializer();
		deserializer.configure(config.getProcessScenarioID(), messageDeSerializerConfig);
		
		
	}

	public void reConfigure(Channel config) throws EpiBaseException
	{
		// A running adapter is stopped first so the new port and patterns apply to a fresh socket
		// and pool; a stopped one is only reconfigured.
		if (isRunning)
		{
			stop();
			init(config);
			start();
		} else
		{
			init(config);
		}
		
	}
	
	public void resetAdapterState()
	{
		// startedAt is left unchanged.
		lastError = null;
		goodMessages = 0;
		badMessages = 0;
	}

	public QName getName() {
		return name;
	}

	public void setName(QName channelName) {
		name = channelName;
		// A new handler is created on every call and used by all later signals.
		standardHandler = new ProcessStandardhandler(name.toString(),true);
	}
	
	public void start() throws ConfigurationException
	{
		// Does nothing while already running.
		if (!isRunning)
		{
			try
			{
				serverSocket = new ServerSocket(port);
			} 
			catch (IOException ioe)
			{
				// The cause is kept as lastError and attached to the thrown exception.
				lastError = ioe.getMessage();
				throw new ConfigurationException(LocalizedStringRepository
						.get("exception.cannot_open_server_socket"),ioe);
			}
			
			// Unbounded queue for synchronous responders; with core and maximum size both 10,
			// queued responders wait for a free thread.
			BlockingQueue<Runnable> responderQueue = new LinkedBlockingQueue<Runnable>();
			// an unbounded queue keeps the pool at its core size, so all 10 threads are core threads
			threadPoolExecutor = new ThreadPoolExecutor(10, 10, 30, TimeUnit.SECONDS, responderQueue);
			// Idle threads, core ones included, end after 30 seconds without work.
			threadPoolExecutor.allowCoreThreadTimeOut(true);

			listenerThread = new TCPListenerThread();
			// Set before the thread starts, otherwise its loop could see false and exit at once.
			isRunning = true;
			listenerThread.start();
			startedAt = new Date();
		}
	}

	public void stop()
	{
		// also after the listener thread died, which leaves the server socket open
		if (serverSocket != null && !serverSocket.isClosed())
		{
			try
			{
				// The handler is told before the socket closes.
				standardHandler.signalStopOfInboundChannels();
			
				try
				{
					// Cleared before close so the listener loop ends when accept throws.
					isRunning = false;
					serverSocket.close();
				}
				catch (IOException ioe)
				{
					logException(ioe);
				}
			
				// Waits at most 2 seconds for the listener to end.
				listenerThread.join(2000);
				if (listenerThread.isAlive())
				{
					execLogger.severe("listener thread is still alive");
				}
				
				// shutdown lets queued and running responders finish; waiting is limited to 10
				// seconds, after which stop returns anyway.
				threadPoolExecutor.shutdown();
				threadPoolExecutor.awaitTermination(10, TimeUnit.SECONDS);
			}
			catch (InterruptedException e)
			{
				execLogger.warning(e.getMessage());
			}
		}
	}
	
	
	
}
