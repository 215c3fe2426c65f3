package device;

/**
 * The connection state of each stream of a target; a stream with a nonzero state is active.
 */
public class ConnectionStatus {
    private final byte[] streams = new byte[3];

    public ConnectionStatus() {
    }

    public ConnectionStatus(ConnectionStatus other) {
        System.arraycopy(other.streams, 0, streams, 0, streams.length);
    }

    public static boolean isActive(byte state) {
        return state != 0;
    }

    public byte getStream(int index) {
        return index < streams.length ? streams[index] : 0;
    }

    public void setStream(int index, byte state) {
        streams[index] = state;
    }

    /**
     * One bit per active stream, bit 0 for the first.
     */
    public int getCode() {
        int code = 0;
        for (int i = 0; i < streams.length; i++) {
            if (isActive(streams[i])) {
                code |= 1 << i;
            }
        }
        return code;
    }
}
