package device;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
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
     * The known devices of these ids, in that order; unknown ids are left out.
     */
    public Device[] getDevices(String[] ids) {
        List<Device> result = new ArrayList<>();
        for (String id : ids) {
            Device device = devices.get(id);
            if (device != null) {
                result.add(device);
            }
        }
        return result.toArray(new Device[0]);
    }

    /**
     * Up to max known devices.
     */
    public Device[] listDevices(int max) {
        return devices.values().stream().limit(max).toArray(Device[]::new);
    }

    /**
     * Adds the hex form of each id to the list and returns how many there are. No list, or an
     * empty one, asks for every device: MAX_VALUE. A list naming the all-FF id asks for all as
     * well, marked MAX_VALUE - 1 for callers that tell the two apart.
     */
    public static int collectIds(byte[][] ids, List<String> out) {
        if (ids == null || ids.length == 0) {
            return Integer.MAX_VALUE;
        }
        for (byte[] id : ids) {
            out.add(HexCodec.toHex(id));
        }
        return out.contains("FFFFFFFFFFFFFFFF") ? Integer.MAX_VALUE - 1 : out.size();
    }

    /**
     * The device announced on this peer's connection, bound to it. A device that reconnects as
     * the same kind keeps its record, with its sessions and state; otherwise a new one of the
     * kind its type names is made.
     */
    public Device register(VersionParam param, Peer peer) throws ResultException {
        String id = HexCodec.toHex(param.devId);
        Class<? extends Device> kind;
        switch (param.devType) {
        case TYPE_TX:
            kind = BiTReceiverHolder.class;
            break;
        case TYPE_RX:
            kind = MrDevice.class;
            break;
        case TYPE_MANAGER:
            kind = KeServerDevice.class;
            break;
        default:
            throw new ResultException(ResultCode.FAIL, "Unknown device type " + param.devType + " of " + id);
        }
        Device device = devices.get(id);
        if (device == null || device.getClass() != kind) {
            try {
                device = kind.getConstructor(String.class, VersionParam.class).newInstance(id, param);
            } catch (ReflectiveOperationException e) {
                throw new ResultException(ResultCode.UNEXPECTED_FATAL_ERROR, e.toString());
            }
            devices.put(id, device);
        }
        device.stopHeartbeat();
        device.setPeer(peer);
        log.info("Device {} ({}) registered from {}", id, kind.getSimpleName(), peer.getAppConnection().getRemoteAddr());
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
