package packet.format;

/**
 * A value that supplies its own bytes to a 'D' or 'V' field.
 */
public interface ByteSource {
    byte[] toBytes() throws FormatException;
}
