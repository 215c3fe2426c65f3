package packet.format;

/**
 * A format string or a value that does not fit its format.
 */
public class FormatException extends Exception {
    private static final long serialVersionUID = 1L;

    public FormatException(String message) {
        super(message);
    }

    public FormatException(Exception cause, String message) {
        super(message, cause);
    }
}
