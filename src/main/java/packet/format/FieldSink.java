package packet.format;

/**
 * Receives each value that PacketFormat parses, in field order.
 */
public interface FieldSink {
    void setField(FormatTag tag, int index, Object value) throws Exception;
}
