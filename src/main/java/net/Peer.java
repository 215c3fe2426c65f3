package net;

/**
 * The far end that commands are sent to: the connection of a device or SDK client.
 */
public class Peer {
    private final SdkConnection connection;

    public Peer(SdkConnection connection) {
        this.connection = connection;
    }

    public SdkConnection getAppConnection() {
        return connection;
    }
}
