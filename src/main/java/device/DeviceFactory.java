package device;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

import com.obterel.KX.manager.main.ManagerFacade;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ResultException;
import com.obterel.KX.manager.messages.commands.DeviceOperationCommand;
import com.obterel.KX.manager.messages.commands.DeviceVersionCommand;
import com.obterel.KX.manager.messages.commands.ReadPropertiesCommand;
import com.obterel.KX.manager.messages.commands.TargetAccessArrayCommand;
import com.obterel.KX.manager.messages.commands.TargetListCommand;

import core.KeServerDevice;
import error.ServiceException;
import host.HostSettings;
import net.Packet;
import net.Peer;
import packet.format.PacketFormat;
import session.DeviceGroup;
import session.RxConnection;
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
    private final Map<String, Target> targets = new ConcurrentHashMap<>();
    private final Map<String, byte[]> txAlarms = new ConcurrentHashMap<>();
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
            if (device instanceof BiTReceiverHolder) {
                targets.put(id, new Target((BiTReceiverHolder)device));
            }
        }
        device.stopHeartbeat();
        device.setPeer(peer);
        log.info("Device {} ({}) registered from {}", id, kind.getSimpleName(), peer.getAppConnection().getRemoteAddr());
        return device;
    }

    /**
     * The alarm bytes a transmitter last reported.
     */
    public void updateTxAlarm(Device tx, byte[] alarm) {
        txAlarms.put(tx.getId(), alarm);
    }

    public byte[] getTxAlarm(String id) {
        return txAlarms.get(id);
    }

    /**
     * The receivers with streams open to the transmitter's target.
     */
    public MrDevice[] listConnectedReceivers(String targetId) {
        return Arrays.stream(ManagerFacade.getConnectionManager().getConnections(null))
                .filter(c -> c.getTargetId().equals(targetId)).map(c -> devices.get(c.getRxId()))
                .filter(d -> d instanceof MrDevice && d.isManaged()).distinct().toArray(MrDevice[]::new);
    }

    /**
     * The targets of the data file, beside those of the transmitters.
     */
    public void addTargets(Target[] list) {
        for (Target target : list) {
            targets.put(target.getId(), target);
        }
    }

    public Target getTarget(String id) {
        return targets.get(id);
    }

    /**
     * Every target, ordered by id.
     */
    public Target[] listTargets() {
        return targets.values().stream().sorted(Comparator.comparing(Target::getId)).toArray(Target[]::new);
    }

    /**
     * The targets for a device, as copies; type is not used to choose among them.
     */
    public Target[] listTargets(String deviceId, String type, String tag) throws ResultException {
        if (devices.get(deviceId) == null) {
            throw new ResultException(ResultCode.DEVICE_NOT_FOUND, deviceId);
        }
        return Arrays.stream(listTargets()).map(Target::copy).toArray(Target[]::new);
    }

    /**
     * The receivers for a session: with includeOffline those whose connection has ended too,
     * with includeBuiltIn the receivers built into transmitters too.
     */
    public MrDevice[] listRxDevices(String sessionId, boolean includeOffline, boolean includeBuiltIn) throws ServiceException {
        checkSession(sessionId);
        List<MrDevice> result = new ArrayList<>();
        for (Device device : devices.values()) {
            MrDevice rx = device instanceof BiTReceiverHolder && includeBuiltIn ? ((BiTReceiverHolder)device).getBiTReceiver()
                    : device instanceof MrDevice ? (MrDevice)device : null;
            if (rx != null && (includeOffline || rx.isManaged())) {
                result.add(rx);
            }
        }
        return result.toArray(new MrDevice[0]);
    }

    /**
     * The receivers of the receiver's group, or the receiver alone when it is in none.
     */
    public MrDevice[] listRxDevicesFor(String sessionId, MrDevice rx) throws ServiceException {
        checkSession(sessionId);
        DeviceGroup group = ManagerFacade.getGroupRegistry().findGroup(rx.getId());
        return group == null ? new MrDevice[] {rx} : group.getDevices();
    }

    private static void checkSession(String sessionId) throws ServiceException {
        if (ManagerFacade.getSessionManager().getSession(sessionId) == null) {
            throw new ServiceException(ResultCode.SESSION_INVALID, sessionId);
        }
    }

    /**
     * The receivers that are on line.
     */
    public MrDevice[] filterRxDevices(MrDevice rx, MrDevice[] list, String tag) {
        return Arrays.stream(list).filter(Device::isManaged).toArray(MrDevice[]::new);
    }

    /**
     * The connections of this receiver.
     */
    public RxConnection[] filterConnections(Device device, RxConnection[] list, String tag) {
        return Arrays.stream(list).filter(c -> c.getRxId().equals(device.getId())).toArray(RxConnection[]::new);
    }

    /**
     * The properties text the device gives when asked, or null for an unknown device.
     */
    public String getDeviceProperties(String sessionId, String id, String propertyName) {
        Device device = devices.get(id);
        return device == null ? null : new ReadPropertiesCommand(device.getPeer()).getPropertiesText(propertyName);
    }

    /**
     * Sends the operation to each listed device that is on line.
     */
    public ResultCode performGroupAction(short operation, short selector, String[] ids, short shortParam, byte[] longParam,
            String sessionId) {
        ResultCode rc = ResultCode.DEVICE_NOT_FOUND;
        for (Device device : getDevices(ids)) {
            if (device.isManaged()) {
                log.debug("Group action {} (selector {}) to {}", operation, selector, device.getId());
                rc = new DeviceOperationCommand(device.getPeer()).sendOperation(operation, shortParam, longParam, sessionId);
            }
        }
        return rc;
    }

    /**
     * The receiver (not one built into a transmitter) at this address, or null.
     */
    public MrDevice findDevice(String ip) {
        for (Device device : devices.values()) {
            if (device instanceof MrDevice && device.getIpStr().equals(ip)) {
                return (MrDevice)device;
            }
        }
        return null;
    }

    public BiTReceiverHolder findBiTReceiver(String ip) {
        for (Device device : devices.values()) {
            if (device instanceof BiTReceiverHolder && device.getIpStr().equals(ip)) {
                return (BiTReceiverHolder)device;
            }
        }
        return null;
    }

    /**
     * Brings the receiver up to date: its target list, and its access to the target named (none
     * for "").
     */
    public void syncReceiver(MrDevice rx, String targetId, String tag) {
        new TargetListCommand(rx.getPeer()).sendTargets(listTargets());
        new TargetAccessArrayCommand(rx.getPeer()).sendTargetAccessArray(targetId, tag);
    }

    /**
     * Syncs the device's receiver, or the one built into it.
     */
    public void syncDevice(Device device, String tag) {
        MrDevice rx = device instanceof BiTReceiverHolder ? ((BiTReceiverHolder)device).getBiTReceiver()
                : device instanceof MrDevice ? (MrDevice)device : null;
        if (rx != null) {
            syncReceiver(rx, "", tag);
        }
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
