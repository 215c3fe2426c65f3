package packet.format;

/**
 * The layout of a chunked transfer: each chunk carries a sequence number and its data, and the
 * last chunk's sequence has the top bit of the sequence field set.
 */
public class PacketAttr {
    private final String serializationFormat;
    private final int lastFlag;

    /**
     * A 2-byte sequence, as PacketFormat.sendChunked writes it.
     */
    public PacketAttr() {
        this("I2<sequence>V2<data>", 0x8000);
    }

    protected PacketAttr(String serializationFormat, int lastFlag) {
        this.serializationFormat = serializationFormat;
        this.lastFlag = lastFlag;
    }

    /**
     * The sequence number that marks the given one as the last.
     */
    public int nextCounter(int counter) {
        return counter | lastFlag;
    }

    public boolean isFirst(int sequence) {
        return getSequenceNumber(sequence) == 0;
    }

    public boolean isLast(int sequence) {
        return (sequence & lastFlag) != 0;
    }

    /**
     * The sequence without the last-chunk flag.
     */
    public int getSequenceNumber(int sequence) {
        return sequence & (lastFlag - 1);
    }

    public String getSerializationFormat() {
        return serializationFormat;
    }

    /**
     * The first chunk of a stream starts with its total length as an 8-byte long.
     */
    public int getTotalLengthByteCount() {
        return 8;
    }

    public int getMaxPacketCount() {
        return lastFlag - 1;
    }
}
