// Stand-in for the platform's syntax error in a pattern or expression: holds a message.
package emds.epi.decl.exceptions;

public class SyntaxException extends EpiBaseException {
    public SyntaxException(String message) {
        super(message);
    }
}
