package net;

import com.obterel.KX.manager.main.ManagerFacade;

import device.Device;
import session.Session;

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

    /**
     * The session of the user logged in on the connected device, or null.
     */
    public Session getSession() {
        Connection device = getConnectedDevice();
        return device instanceof Device ? ManagerFacade.getSessionManager().getSession(((Device)device).getSessionId()) : null;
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
