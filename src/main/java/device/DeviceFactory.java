package device;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

import com.obterel.KX.manager.main.ManagerFacade;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ResultException;
import com.obterel.KX.manager.messages.commands.DeviceVersionCommand;

import core.KeServerDevice;
import host.HostSettings;
import net.Packet;
import net.Peer;
import packet.format.PacketFormat;
import util.HexCodec;

/**
 * The devices known to the manager, by their hex id, each created as the kind its announced type
 * names.
 */
public class DeviceFactory {
    private static final Logger log = Log.getLogger(DeviceFactory.class);

    public static final int TYPE_TX = 0x01;
    public static final int TYPE_RX = 0x02;
    public static final int TYPE_MANAGER = 0x08;

    private final Map<String, Device> devices = new ConcurrentHashMap<>();
    private volatile boolean loading = true;

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public Device getDevice(String id) {
        return devices.get(id);
    }

    /**
     * The device announced on this peer's connection, created anew (a device that reconnects
     * replaces its earlier record) and bound to the connection.
     */
    public Device register(VersionParam param, Peer peer) throws ResultException {
        String id = HexCodec.toHex(param.devId);
        Device device;
        switch (param.devType) {
        case TYPE_TX:
            device = new BiTReceiverHolder(id, param);
            break;
        case TYPE_RX:
            device = new MrDevice(id, param);
            break;
        case TYPE_MANAGER:
            device = new KeServerDevice(id, param);
            break;
        default:
            throw new ResultException(ResultCode.FAIL, "Unknown device type " + param.devType + " of " + id);
        }
        Device old = devices.put(id, device);
        if (old != null) {
            old.stopHeartbeat();
        }
        device.setPeer(peer);
        log.info("Device {} ({}) registered from {}", id, device.getClass().getSimpleName(),
                peer.getAppConnection().getRemoteAddr());
        return device;
    }

    /**
     * Announces this manager to the devices listening on the discovery address, so that they
     * connect to it: its version information as DeviceVersionCommand answers.
     */
    public static void startDiscovery() {
        HostSettings settings = ManagerFacade.getHostSettings();
        Packet packet = PacketFormat.buildPacket(DeviceVersionCommand.FMT_VERSION_RESP, DeviceVersionCommand.INCOMMAND_ID + 1,
                ManagerFacade.buildVersionInfo(settings.getLocalAddress()));
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            socket.send(new DatagramPacket(packet.getData(), packet.getLength(),
                    InetAddress.getByName(settings.getDiscoveryAddress()), settings.getDiscoveryPort()));
            log.info("Discovery sent to {}:{}", settings.getDiscoveryAddress(), settings.getDiscoveryPort());
        } catch (IOException e) {
            log.warn("Discovery failed: {}", e.getMessage());
        }
    }
}
