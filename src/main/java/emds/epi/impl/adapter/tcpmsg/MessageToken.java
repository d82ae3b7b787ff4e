package emds.epi.impl.adapter.tcpmsg;

/*
 *  Helper class for internal treatment of message string templates
 */
class MessageToken
{
    // --- DECLARATION -------------------------------------------------------
    enum TokenType { SPACE, LITERAL, VARIABLE, MESSAGEVAR };
    TokenType type;
    /**
     * Set by the parser after construction. For VARIABLE and MESSAGEVAR it holds the trimmed name
     * without "$(" and ")".
     */
    String value;
    // --- CONSTRUCTION ------------------------------------------------------
    MessageToken(TokenType type) {this.type = type;}
    // --- ACCESSING ---------------------------------------------------------
    @Override
    public String toString()
    {
        return this.type.name() + '(' + this.value + ')';
    }
}
