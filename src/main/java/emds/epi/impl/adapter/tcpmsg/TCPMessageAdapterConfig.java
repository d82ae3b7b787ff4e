package emds.epi.impl.adapter.tcpmsg;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.SyntaxException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ServiceExchangePattern;
import emds.epi.decl.validation.ValidationResult;
import emds.epi.decl.validation.ValidationType;
import emds.util.LocalizedStringRepository;
import emds.util.ServiceInterfaceUtil;
import emds.util.type.BaseType;
import emds.util.type.Parameter;
import emds.util.type.PropertyTypes;
import emds.util.type.SimpleTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/*
 *  base class for TCP message adapter channels
 */

public abstract class TCPMessageAdapterConfig extends Channel
{
    

    // --- CONSTRUCTION ------------------------------------------------------
    
    /**
     * Constructs a new message channel based on TCP.
     * 
     * @param scenarioId  ID of the process scenario 
     * @param ID  the channel ID
     */
    public TCPMessageAdapterConfig(String scenarioId, long ID)
    {
        super(scenarioId, ID);
    }

    
    public void onCreation(final ProcessScenario scena) 
    throws EpiBaseException 
    {
        // create standard request service interface 
        final ServiceInterfaceUtil sifUtil = new ServiceInterfaceUtil(scena);
        // Every new channel of this kind starts with a default interface using the request
        // exchange pattern.
        sifUtil.createDefaultServiceInterface(this, 
                                              ServiceExchangePattern.REQUEST,
                                              "DEFAULT_INTERFACE", false, null);
    }
    
    
    // --- VALIDATION --------------------------------------------------------
    /**
     * Parse message string into list of message token. This is a helper method
     * for dealing with internal message string templates.
     * 
     * @param msgStr the message string to perform parsing on
     * @return the parsed result
     * @throws SyntaxException if the message string is syntactically incorrect
     */
    public static ArrayList<MessageToken> parse(String msgStr) 
    throws SyntaxException
    {
        // For example, "GET $(id) x" yields LITERAL(GET), SPACE( ), VARIABLE(id), SPACE( ),
        // LITERAL(x). An empty string yields an empty list, and a null string fails on length().
        final ArrayList<MessageToken> tokens = new ArrayList<MessageToken>();
        final int maxpos = msgStr.length();
        int cpos = 0;
        while (cpos < maxpos)
        {
            char c = msgStr.charAt(cpos);
            final StringBuilder buffer = new StringBuilder(20);
            // A '$' that is not directly followed by '(' falls through and is kept as ordinary
            // literal text.
            if ((c=='$') && (cpos+1 < maxpos) && (msgStr.charAt(cpos+1)=='('))   // check for variable
            {
                boolean closed = false;
                cpos += 2;      // skip $(
                // There is no escaping or nesting. The first ')' ends the name, so any '(' before
                // it becomes part of the name.
                while ((!closed) && (cpos<maxpos))
                {
                    c = msgStr.charAt(cpos);
                    if (c == ')') closed = true;
                    else buffer.append(c);
                    cpos++;
                }
                if (!closed)
                    throw new SyntaxException(LocalizedStringRepository.get(
                                              "exception.expected_')'_in_message_description"));
                
                // Surrounding blanks are dropped, so "$( id )" and "$(id)" refer to the same
                // variable.
                String varname = buffer.toString().trim();
                if (varname.length() == 0) 
                    throw new SyntaxException(LocalizedStringRepository.get(
                                              "exception.empty_variable_name_in_message_description"));
                                          
                final MessageToken token;
                // Only the "MSG" prefix selects a message-typed variable. Any other name becomes a
                // plain string variable.
                if (varname.startsWith("MSG"))
                    token = new MessageToken(MessageToken.TokenType.MESSAGEVAR);
                else
                    token = new MessageToken(MessageToken.TokenType.VARIABLE);
                token.value = varname;
                tokens.add(token);
            }
            else            // whitespace or literal
            {
                    // Whitespace runs are kept verbatim in one SPACE token, so the template's
                    // spacing is preserved.
                    if (Character.isWhitespace(c))  // subsequent whitespaces accepted
                    {
                        buffer.append(c);
                        cpos++;
                        while (cpos < maxpos)
                        {
                            c = msgStr.charAt(cpos);
                            if (!Character.isWhitespace(c)) break;
                            buffer.append(c);
                            cpos++;
                        }
                        final MessageToken token = new MessageToken(MessageToken.TokenType.SPACE);
                        token.value = buffer.toString();
                        tokens.add(token);
                    }
                    else
                    {
                        buffer.append(c);
                        cpos++;
                        while (cpos < maxpos)
                        {
                            c = msgStr.charAt(cpos);
                            if (Character.isWhitespace(c)) break;
                            // A literal stops right before "$(" so the next loop round parses the
                            // variable. For example, "a$(b)" gives LITERAL(a), VARIABLE(b).
                            if ((c=='$') && (cpos+1 != maxpos) && (msgStr.charAt(cpos+1)=='(')) break;
                            buffer.append(c);
                            cpos++;
                        }
                        final MessageToken token = new MessageToken(MessageToken.TokenType.LITERAL);
                        token.value = buffer.toString();
                        tokens.add(token);
                    }  
            }
        }
        return tokens;
    }
    
    /**
     * Validates the specified message string template. If the value is
     * missing or does not match the internal syntax for message string
     * templates a validation error is added to the specified validation result.
     * 
     * @param value the message string template to validate
     * @param kind the kind of message string template being validated,
     * used for error reporting
     * @param vresult the validation result to add error information to
     */
    public void validate(final String value, 
                         final String kind, 
                         final ValidationResult vresult)
    {
        // A missing or empty template is reported as absent instead of parsed, so null never
        // reaches parse.
        if ((value == null) || (value.length()==0))
        {
            vresult.addResult(ValidationType.ERROR,
                              this.getReference(), null, 
                              this.getName(), "no " + kind + " specified");
        }
        else try            // parse messagestring and store parsing error
        {
            // Only the syntax is checked here. The resulting tokens are discarded.
            parse(value);
        }
        catch (SyntaxException se)
        {
            vresult.addResult(ValidationType.ERROR,
                              this.getReference(), null, 
                              this.getName(), kind + ": " + se.getMessage());
        }   
    }
    
    
    protected static void addParameter(final Map<String, Parameter> parameters, 
                                       final String varname,
                                       final BaseType vartype, 
                                       final Parameter.UsagePattern usagePattern)
    {
        // The first call for a name fixes its type. Later calls with another type leave the
        // original type unchanged.
        Parameter par = parameters.get(varname);
        if (par == null)
        {
            par = new Parameter(varname, vartype, usagePattern);
            par.setRequired(true);
            parameters.put(varname, par);
        }
        else
        {   // set usage pattern
            // A LOCAL pattern is replaced by any incoming pattern, and an incoming LOCAL never
            // replaces another pattern. Two different non-LOCAL patterns combine into IN_OUT.
            final Parameter.UsagePattern oldPattern = par.getUsagePattern();
            if (oldPattern == Parameter.UsagePattern.LOCAL)
                par.setUsagePattern(usagePattern);
            else
            {
                if ( (usagePattern != Parameter.UsagePattern.LOCAL) &&
                     (usagePattern != oldPattern))  // set IN_OUT in that case
                    par.setUsagePattern(Parameter.UsagePattern.IN_OUT);
                // else: do not overwrite existing 
            }
        }   
    }

    
    protected static void addParameters(final Map<String, Parameter> parameters,
                                        final List<MessageToken> tokens, 
                                        final Parameter.UsagePattern usagePattern)
    {
        for (MessageToken token : tokens)
        {
            // SPACE and LITERAL tokens declare nothing. A repeated name is merged by addParameter
            // instead of being added twice.
            if (token.type == MessageToken.TokenType.VARIABLE)
                addParameter(parameters, token.value, SimpleTypes.STRING, usagePattern);
            else if (token.type == MessageToken.TokenType.MESSAGEVAR)
                addParameter(parameters, token.value, PropertyTypes.MESSAGE, usagePattern);
        }
    }
    
    
}
