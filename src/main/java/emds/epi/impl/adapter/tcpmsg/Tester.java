/*
 * Command-line driver for the TCP message adapter with three commands. "build" fills an output
 * pattern and writes the telegram to standard output. "parse" splits a telegram into variables
 * with an input pattern and prints them. "send" turns XML text into a message, sends it to a host
 * and port and prints the answer. main wraps every run in a runtime context and loads a service
 * registry from a classpath configuration first.
 */
package emds.epi.impl.adapter.tcpmsg;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.message.Message;
import emds.epi.impl.adapter.stream.XMLDeSerializerConfig;
import emds.epi.impl.adapter.stream.XMLMessageDeSerializer;
import emds.epi.impl.configuration.ServiceRegistryImpl;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class Tester
{  
    /**
     * The argument map supplies values for the placeholder names used in the output pattern: msgid
     * 42, usrid user1 and text from the command line.
     */
    private void build(String text, String encoding) throws IOException, EpiBaseException
    {
        TCPMessageSender sender = new TCPMessageSender();
        sender.init(encoding, "CMD $(msgid) $(usrid) START $(text) END", "ACK $(msgId) OK");
        Map<String,Object> arguments = new HashMap<String,Object>();
        arguments.put("msgid", "42");
        arguments.put("usrid", "user1");
        arguments.put("text", text);
        
        sender.writeMessage(System.out, arguments);
    }
    
    private static void setUp() throws Exception
    {
        ServiceRegistryImpl serviceRegistry = new ServiceRegistryImpl();
        ClassLoader containerClassLoader = Tester.class.getClassLoader();
        // The configuration must be on the classpath under this package path for the registry to
        // initialize.
        InputStream in = containerClassLoader.getResourceAsStream("emds/epi/impl/adapter/tcpmsg/test_configuration.xml");
        try
        {
            serviceRegistry.initialize(in, true);
        }
        finally
        {
            in.close();
        }
    }


    private Message parseMessage(String content) throws EpiBaseException
    {
        XMLDeSerializerConfig messageDeSerializerConfig = new XMLDeSerializerConfig();
        // Text after the XML document is ignored instead of failing the parse.
        messageDeSerializerConfig.setIgnoreTrailingText(true);        
        XMLMessageDeSerializer deserializer = new XMLMessageDeSerializer();
        deserializer.configure(null, messageDeSerializerConfig);
        Map<String,String> msgprops = new HashMap<String,String>();
        msgprops.put("ORIGINATOR", "Tester");
        msgprops.put("Content-Type", "application/xml");
        // getBytes uses the platform default charset, so non-ASCII input depends on the JVM
        // settings.
        byte[] message = content.getBytes();
        ByteArrayInputStream inStream = new ByteArrayInputStream(message, 0, message.length);
        boolean forMassData = false;
        return deserializer.createMessageFromStream(inStream, msgprops, forMassData);
    }
    
    private void send(String host, int port, String encodedMessage, String encoding) throws Exception
    {
        Message msg = parseMessage(encodedMessage);
        TCPMessageSender sender = new TCPMessageSender();
        // The MSG placeholder receives a whole Message object rather than a string.
        sender.init(encoding, "CMD $(msgid) $(usrid) SEND $(MSG) END", "ACK $(msgId) OK");
        Map<String,Object> arguments = new HashMap<String,Object>();
        arguments.put("msgid", "42");
        arguments.put("usrid", "user1");
        arguments.put("MSG", msg);
        String answer = sender.send(host, port, arguments);
        System.out.println(answer);
    }
    
    private void parse(String pattern, String telegram, String encoding) throws Exception
    {
        Map<String,Object> variables = new HashMap<String,Object>();
        TCPMessageListener receiver = new TCPMessageListener();
        TCPMessageListenerConfig config = new TCPMessageListenerConfig("dummyScenario", 100L);
        config.setInputPattern(pattern);
        config.setSuccessResult("ACK $(msgid) OK");
        config.setFailureResult("ACK $(msgid) ERR: $(errorMessage)");
        receiver.init(config);
        // With "base64" the byte overload of parseMessage is used; any other value, including the
        // empty default, uses the String overload.
        if( encoding.equals("base64") )
        {
            receiver.parseMessage(telegram.getBytes(), variables);
        }
        else
        {
            receiver.parseMessage(telegram, variables);
        }
        System.out.println(variables);
    }

    public static void printUsage()
    {
        String progname = Tester.class.getName();
        System.out.println("Usage: java " + progname + " send <host> <port> <message> [base64]\n"
                         + "     | java " + progname + " build <message> [base64]\n"
                         + "     | java " + progname + " parse <pattern> <telegram> [base64]\n");
    }

    
    public static void main(String[] args)
    {
        // Fewer than two arguments prints usage before any runtime context is created.
        if( args.length < 2 )
        {
           printUsage();
           return;
        }
        RuntimeContextHandle runtimeContext = RuntimeContext.createContext(false);
        try
        {
            setUp();
            Tester tester = new Tester();
            String cmd = args[0];
            if( cmd.equals("build") )
            {
                if( args.length < 2 )
                {
                   printUsage();
                   return;
                }
                // Example: "build hello base64" gives message "hello" and encoding "base64";
                // without a third argument the encoding stays empty.
                String encodedMessage = args[1];
                String encoding = "";
                if( args.length > 2 )
                {
                    encoding = args[2];
                }
                
                tester.build(encodedMessage, encoding);
            }
            else
            if( cmd.equals("parse") )
            {
                // parse needs a pattern and a telegram; the fourth argument is the optional
                // encoding.
                if( args.length < 3)
                {
                   printUsage();
                   return;
                }
                String pattern = args[1];
                String telegram = args[2];
                String encoding = "";
                if( args.length > 3 )
                {
                    encoding = args[3];
                }
                
                tester.parse(pattern, telegram, encoding);
            }
            else
            if( cmd.equals("send") )
            {
                // send needs host, port and message; the fifth argument is the optional encoding.
                // For "send localhost 4000 <m/>" the port is 4000.
                if( args.length < 4 )
                {
                   printUsage();
                   return;
                }
                String host = args[1];
                String prt = args[2];
                String encodedMessage = args[3];
                String encoding = "";
                if( args.length > 4 )
                {
                    encoding = args[4];
                }
                
                // A non-numeric port throws NumberFormatException, which the catch below turns
                // into a rollback and a stack trace.
                int port = Integer.parseInt(prt);
                
                tester.send(host, port, encodedMessage, encoding);
            }
            else
            {
                // An unknown command prints usage and still reaches commit.
                printUsage();
            }
                
            // Reached only when no exception occurred. The usage returns inside the branches skip
            // commit, but the finally block still closes the context.
            runtimeContext.commit();
            
        }
        catch (Exception e)
        { 
            runtimeContext.rollback();
            e.printStackTrace();
        }
        finally
        {
            runtimeContext.close();
        }
    }

}
