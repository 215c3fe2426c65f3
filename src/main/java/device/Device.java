package device;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

import com.obterel.KX.manager.main.ManagerFacade;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.messages.commands.DeviceOperationCommand;
import com.obterel.KX.manager.messages.commands.HeartBeatCommand;
import com.obterel.KX.manager.messages.commands.ReceiveFile;
import com.obterel.KX.manager.messages.commands.ReceiveFileCommand;

import net.Connection;
import net.Packet;
import net.Peer;
import net.SdkConnection;
import transfer.FileReceiverDevice;
import user.User;

/**
 * A device that announced itself to the manager, and the peer it is reached through.
 */
public class Device extends DeviceBase implements Connection, FileReceiverDevice {
    private static final Logger log = Log.getLogger(Device.class);

    private final VersionParam version;
    private volatile Peer peer;
    private volatile boolean powerOn;
    private volatile long lastRefresh;
    private HeartBeatCommand heartBeat;
    private volatile byte mode = 1;
    private final UpgradeStatus upgradeStatus = new UpgradeStatus();
    private ByteArrayOutputStream data;
    private final Map<String, byte[]> storedData = new ConcurrentHashMap<>();
    private volatile int[] diStatus;
    private volatile short[] netlinks;
    private volatile short[] powerSupply;
    private volatile ReceiveFile receiveFile;

    public Device(String id, VersionParam version) {
        super(id, version.devName, "");
        this.version = version;
    }

    public String getIpStr() {
        try {
            return InetAddress.getByAddress(version.ipAddr).getHostAddress();
        } catch (UnknownHostException e) {
            return "";
        }
    }

    public byte[] getIpAddrBytes() {
        return version.ipAddr;
    }

    public VersionParam getDeviceModel() {
        return version;
    }

    /**
     * The session of the user logged in on the device; only receivers hold one.
     */
    public String getSessionId() {
        return null;
    }

    /**
     * 1 in desktop mode, the one users log in to.
     */
    public byte getMode() {
        return mode;
    }

    protected void setMode(byte mode) {
        this.mode = mode;
    }

    public UpgradeStatus getUpgradeStatus() {
        return upgradeStatus;
    }

    /**
     * Starts collecting data sent in parts, its type first; null drops what was collected.
     */
    public synchronized void startData(byte[] first) {
        data = null;
        if (first != null) {
            data = new ByteArrayOutputStream();
            data.write(first, 0, first.length);
        }
    }

    public synchronized void appendData(int sequence, byte[] part) {
        if (data != null) {
            data.write(part, 0, part.length);
        }
    }

    public synchronized byte getDataType() {
        return data == null || data.size() == 0 ? 0 : data.toByteArray()[0];
    }

    /**
     * Keeps the collected data by its type, for the user who sent it (none for a screenshot).
     */
    public synchronized void completeData(User user, int localPort, String remoteAddr, int remotePort) {
        if (data == null) {
            return;
        }
        byte[] all = data.toByteArray();
        byte[] body = java.util.Arrays.copyOfRange(all, 1, all.length);
        storedData.put(dataKey(user == null ? null : user.getId(), all[0]), body);
        log.debug("Data of type {} ({} bytes) from {}:{} to port {} stored", all[0], body.length, remoteAddr, remotePort, localPort);
        data = null;
    }

    private static String dataKey(String userId, byte type) {
        return userId + "/" + type;
    }

    /**
     * The workspace data of this type that the user last stored on the device, or none.
     */
    public byte[] getWorkspaces(String userId, byte type) {
        return storedData.getOrDefault(dataKey(userId, type), new byte[0]);
    }

    public int[] getDiStatus() {
        return diStatus;
    }

    public void setDiStatus(int[] diStatus) {
        this.diStatus = diStatus;
    }

    public short[] getNetlinks() {
        return netlinks;
    }

    public void setNetlinks(short[] netlinks) {
        this.netlinks = netlinks;
    }

    public short[] getPowerSupply() {
        return powerSupply;
    }

    public void setPowerSupply(short[] powerSupply) {
        this.powerSupply = powerSupply;
    }

    /**
     * Asks the device to carry out request (operation) id.
     */
    public void sendRequest(int id) {
        new DeviceOperationCommand(peer).sendOperation(id, (short)0, null, getSessionId());
    }

    @Override
    public ReceiveFile getReceiveFile() {
        return receiveFile;
    }

    @Override
    public void setReceiveFile(ReceiveFile file) {
        this.receiveFile = file;
    }

    /**
     * The file's original path goes to the SDK clients with the event.
     */
    @Override
    public void dispatch(int event, ReceiveFile file) {
        ManagerFacade.getEventDispatcher().forward(event, file.getOriginalPath(), null);
    }

    @Override
    public void acknowledge() {
        byte[] data = java.nio.ByteBuffer.allocate(4).putShort((short)(ReceiveFileCommand.INCOMMAND_ID + 1))
                .putShort((short)ResultCode.SUCCESS.getValue()).array();
        Packet ack = new Packet(data, data.length);
        try {
            peer.getAppConnection().send(ack);
        } catch (IOException e) {
            log.warn("Acknowledge to {} failed: {}", getId(), e.getMessage());
        }
    }

    public Peer getPeer() {
        return peer;
    }

    void setPeer(Peer peer) {
        this.peer = peer;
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

    /**
     * Starts beating on the device's connection, replacing an earlier heartbeat.
     */
    public synchronized void startHeartbeat(int reason) {
        stopHeartbeat();
        log.debug("Heartbeat to {} started ({})", getId(), reason);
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
            setPowerOn(false);
        }
    }
}
