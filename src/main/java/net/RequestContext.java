package net;

/**
 * A packet that arrived on a connection, as its handler sees it.
 */
public class RequestContext {
    private final SdkConnection connection;
    private final Packet rawPacket;

    public RequestContext(SdkConnection connection, Packet rawPacket) {
        this.connection = connection;
        this.rawPacket = rawPacket;
    }

    public Connection getConnectedDevice() {
        return connection.getConnectedDevice();
    }

    public SdkConnection getConnection() {
        return connection;
    }

    public Packet getRawPacket() {
        return rawPacket;
    }

    public int getResponseCmd() {
        return rawPacket.getCmd() + 1;
    }
}
