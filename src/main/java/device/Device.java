package device;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

import com.obterel.KX.manager.main.ManagerFacade;
import com.obterel.KX.manager.messages.commands.HeartBeatCommand;

import net.Connection;
import net.Peer;
import net.SdkConnection;

/**
 * A device that announced itself to the manager, and the peer it is reached through.
 */
public class Device implements Connection {
    private static final Logger log = Log.getLogger(Device.class);

    private final String id;
    private final VersionParam version;
    private volatile Peer peer;
    private volatile boolean powerOn;
    private volatile long lastRefresh;
    private HeartBeatCommand heartBeat;

    public Device(String id, VersionParam version) {
        this.id = id;
        this.version = version;
    }

    @Override
    public String getId() {
        return id;
    }

    public String getName() {
        return version.devName;
    }

    public Peer getPeer() {
        return peer;
    }

    void setPeer(Peer peer) {
        this.peer = peer;
        peer.getAppConnection().setConnectedDevice(this);
    }

    public boolean isPowerOn() {
        return powerOn;
    }

    @Override
    public void setPowerOn(boolean powerOn) {
        this.powerOn = powerOn;
    }

    /**
     * A device is managed while its connection to this manager is open.
     */
    public boolean isManaged() {
        Peer p = peer;
        return p != null && p.getAppConnection().isOpen();
    }

    /**
     * Records that the device has just announced itself.
     */
    public void refresh() {
        lastRefresh = System.currentTimeMillis();
    }

    public long getLastRefresh() {
        return lastRefresh;
    }

    /**
     * Starts beating on the device's connection, replacing an earlier heartbeat.
     */
    public synchronized void startHeartbeat(int reason) {
        stopHeartbeat();
        log.debug("Heartbeat to {} started ({})", id, reason);
        heartBeat = new HeartBeatCommand(peer);
        heartBeat.start();
    }

    public synchronized void stopHeartbeat() {
        if (heartBeat != null) {
            heartBeat.stop();
            heartBeat = null;
        }
    }

    /**
     * An event the device reported is passed on to the SDK clients.
     */
    public void onEvent(int eventType, String params) {
        ManagerFacade.getEventDispatcher().forward(eventType, params, peer.getAppConnection());
    }

    /**
     * The device is off line once its own connection ends.
     */
    public void connectionClosed(SdkConnection connection) {
        Peer p = peer;
        if (p != null && p.getAppConnection() == connection) {
            stopHeartbeat();
            powerOn = false;
        }
    }
}
