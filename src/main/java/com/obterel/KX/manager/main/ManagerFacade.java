/*
 * Holds one process-wide manager whose services are created eagerly and partly replaced by start()
 * from a JSON data file. start reads the file or the bundled resource and fills users,
 * preferences, groups, presets, cameras and targets. It then opens a device port and an SDK port,
 * each served by an acceptor thread that starts one thread per socket. Static getters hand out the
 * instance's services, and instance methods serve requests: session checks, target and camera
 * lists, login and logout, and notices to the receivers attached to a transmitter. The initialized
 * flag blocks a second start and is reported in the version info.
 */
package com.obterel.KX.manager.main;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.map.ObjectMapper;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

import com.obterel.KX.manager.security.LoginManager;
import com.obterel.KX.manager.security.LoginResult;

import app.camera.CameraDevice;
import connection.ConnectionManager;
import com.obterel.KX.manager.messages.commands.ChangedNotifyCommand;
import com.obterel.KX.manager.messages.commands.ScreenResolutionCommand;

import device.BiTReceiverHolder;
import device.Device;
import device.DeviceFactory;
import device.MrDevice;
import device.Preset;
import device.Target;
import events.EventDispatcher;
import host.HostSettings;
import internal.MessageQueue;
import model.VersionInfo;
import net.RequestContext;
import net.SdkConnection;
import preset.PresetService;
import props.ParamMap;
import session.DeviceGroup;
import session.GroupRegistry;
import session.MrStatusStore;
import session.RxConnection;
import session.Session;
import session.SessionManager;
import user.PreferenceManager;
import user.User;
import user.UserPreference;

/**
 * The manager: it loads its data file, holds the registries and services, and takes device
 * connections on the device port and SDK clients on the SDK port.
 */
public class ManagerFacade {
    private static final Logger log = Log.getLogger(ManagerFacade.class);

    /**
     * The data file that ships with the manager, used when no path is given.
     */
    public static final String DATA_RESOURCE = "/manager.json";

    /**
     * Created when the class loads; start() fills this one object rather than making a new one, so
     * getters called before start see the empty defaults from the field initializers.
     */
    private static final ManagerFacade instance = new ManagerFacade();

    /**
     * Volatile so that threads calling isInitialized or buildVersionInfo see the value set at the
     * end of start without taking the class lock.
     */
    volatile boolean initialized;
    /**
     * Replaced by start with the "settings" section of the data file; before that it holds a
     * default HostSettings.
     */
    private HostSettings settings = new HostSettings();
    private final DeviceFactory deviceFactory = new DeviceFactory();
    private final EventDispatcher eventDispatcher = new EventDispatcher();
    private final SessionManager sessionManager = new SessionManager();
    private final MrStatusStore mrStatusStore = new MrStatusStore();
    /**
     * The same map object is handed to loginManager on the next line, so users that start puts
     * here later are found by logins.
     */
    private final Map<String, User> users = new HashMap<>();
    private final LoginManager loginManager = new LoginManager(users);
    /**
     * preferenceManager, groupRegistry, presetService and cameras begin empty and are reassigned
     * once by start from the data file.
     */
    private PreferenceManager preferenceManager = new PreferenceManager(new ParamMap());
    private GroupRegistry groupRegistry = new GroupRegistry(List.of());
    private final ConnectionManager connectionManager = new ConnectionManager();
    private PresetService presetService = new PresetService(List.of());
    private CameraDevice[] cameras = new CameraDevice[0];
    /**
     * Cached pool behind submit: idle threads are reused and new ones are made when none is free.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final MessageQueue messageQueue = new MessageQueue();
    /**
     * A concurrent set because acceptor threads add to it, connection threads remove from it, and
     * getConnections callers iterate it at the same time.
     */
    private final Set<SdkConnection> connections = ConcurrentHashMap.newKeySet();
    private volatile InetAddress[] localAddresses = new InetAddress[0];
    /**
     * Holds the params text of the most recent applySetting call; each call overwrites it.
     */
    private volatile String redundancySetting;

    public static void main(String[] args) {
        try {
            // The first argument, when given, is the data file path; otherwise the bundled
            // resource is used.
            start(args.length > 0 ? args[0] : null);
        } catch (IOException e) {
            // Only IOException is caught; Jackson parse and mapping errors are IOException
            // subclasses and end here too.
            System.err.println("The manager cannot start: " + e.getMessage());
            System.exit(1);
        }
    }

    /**
     * Loads the data file (the shipped one when path is null) and starts listening. Only the
     * first call starts the manager.
     */
    public static synchronized void start(String path) throws IOException {
        // Synchronization plus this check means a later call, even with another path, returns
        // without reading anything once a start has succeeded.
        if (instance.initialized) {
            return;
        }
        ObjectMapper mapper = new ObjectMapper();
        // Lets Jackson fill fields of any visibility directly, so the data classes need no
        // setters.
        mapper.setVisibility(JsonMethod.FIELD, Visibility.ANY);
        JsonNode data;
        if (path == null) {
            try (InputStream in = ManagerFacade.class.getResourceAsStream(DATA_RESOURCE)) {
                data = mapper.readTree(in);
            }
        } else {
            File file = new File(path);
            // Checked first so that a missing path or a directory gives a clear IOException rather
            // than a parse error.
            if (!file.isFile()) {
                throw new IOException("data file " + path + " not found");
            }
            data = mapper.readTree(file);
        }
        instance.settings = mapper.readValue(data.path("settings"), HostSettings.class);
        for (User user : mapper.readValue(data.path("users"), User[].class)) {
            // Users are keyed by name, so a duplicate name in the file keeps the later entry.
            instance.users.put(user.getName(), user);
        }
        instance.preferenceManager = new PreferenceManager(mapper.readValue(data.path("preferenceDefaults"), ParamMap.class));
        instance.groupRegistry = new GroupRegistry(Arrays.asList(mapper.readValue(data.path("groups"), DeviceGroup[].class)));
        instance.presetService = new PresetService(Arrays.asList(mapper.readValue(data.path("presets"), Preset[].class)));
        instance.cameras = mapper.readValue(data.path("cameras"), CameraDevice[].class);
        // If either listen call below throws, initialized stays false and setLoading(false) is
        // never reached, so a later start call runs this whole sequence again.
        instance.deviceFactory.addTargets(mapper.readValue(data.path("targets"), Target[].class));

        HostSettings s = instance.settings;
        // The device port is opened first; fromSdk false marks its connections as device
        // connections.
        instance.listen(s.getDeviceInterfacePort(), false);
        instance.listen(s.getSdkPort(), true);
        instance.deviceFactory.setLoading(false);
        // Set last, so isInitialized turns true only after both ports are bound and loading has
        // ended.
        instance.initialized = true;
        log.info("Manager listening on {} ports {} (devices) and {} (SDK)", s.getLocalAddress(),
                s.getDeviceInterfacePort(), s.getSdkPort());
    }

    private void listen(int port, boolean fromSdk) throws IOException {
        // Backlog 50, bound only to the configured local address; an unknown address
        // (UnknownHostException) or a port in use throws an IOException out of start.
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName(settings.getLocalAddress()));
        Thread acceptor = new Thread(() -> {
            // The loop never ends: an accept failure is logged and the next pass tries again.
            while (true) {
                try {
                    Socket socket = server.accept();
                    SdkConnection connection = new SdkConnection(socket, fromSdk);
                    // Added before the handler thread starts and removed in finally, so the set
                    // holds the connections whose run has not returned, even when run throws.
                    connections.add(connection);
                    new Thread(() -> {
                        try {
                            connection.run();
                        } finally {
                            connections.remove(connection);
                        }
                    }, "Connection " + socket.getRemoteSocketAddress()).start();
                } catch (IOException e) {
                    log.warn("Accept on port {} failed: {}", port, e.getMessage());
                }
            }
        }, "Acceptor " + port);
        // The acceptor inherits daemon status from the caller; when started from main it is
        // non-daemon and keeps the JVM running.
        acceptor.start();
    }

    public static ManagerFacade getInstance() {
        return instance;
    }

    public static boolean isInitialized() {
        return instance.initialized;
    }

    public static DeviceFactory getDeviceFactory() {
        return instance.deviceFactory;
    }

    /**
     * The targets are kept by the device factory.
     */
    public static DeviceFactory getTargetService() {
        return instance.deviceFactory;
    }

    public static HostSettings getHostSettings() {
        return instance.settings;
    }

    /**
     * Returns the same object as getHostSettings.
     */
    public static HostSettings getConfig() {
        return instance.settings;
    }

    public static int getManagerMode() {
        return instance.settings.getManagerMode();
    }

    public static EventDispatcher getEventDispatcher() {
        return instance.eventDispatcher;
    }

    public static SessionManager getSessionManager() {
        return instance.sessionManager;
    }

    public static LoginManager getLoginManager() {
        return instance.loginManager;
    }

    /**
     * The preferences of a profile; every profile starts from the same defaults.
     */
    public static PreferenceManager getPreferenceManager(String profile) {
        // profile is not used; every caller gets the one shared manager that start built.
        return instance.preferenceManager;
    }

    public static GroupRegistry getGroupRegistry() {
        return instance.groupRegistry;
    }

    public static MrStatusStore getMrStatusStore() {
        return instance.mrStatusStore;
    }

    public static ConnectionManager getConnectionManager() {
        return instance.connectionManager;
    }

    public static PresetService getPresetService() {
        return instance.presetService;
    }

    public static MessageQueue getMessageQueue() {
        return instance.messageQueue;
    }

    public void updateDiStatus(Device device, int[] status) {
        device.setDiStatus(status);
    }

    public void updateNetlinks(Device device, short[] netlinks) {
        device.setNetlinks(netlinks);
    }

    public void updatePowerSupply(Device device, short[] states) {
        device.setPowerSupply(states);
    }

    /**
     * Tells the receivers connected to the transmitter its new key.
     */
    public void sendAesKey(BiTReceiverHolder tx) {
        // Receivers are looked up by the transmitter's id on each call, and the current key, which
        // may be null, is sent to each.
        for (MrDevice rx : deviceFactory.listConnectedReceivers(tx.getId())) {
            new ChangedNotifyCommand(rx.getPeer()).sendChange(ChangedNotifyCommand.TX_AES_KEY_CHANGED, tx.getAesKey());
        }
    }

    /**
     * Tells the receivers connected to the transmitter that its target changed.
     */
    public void sendStreamState(BiTReceiverHolder tx, byte streamType, byte state) {
        // streamType and state are not sent; each receiver only gets TARGET_LIST_CHANGED.
        for (MrDevice rx : deviceFactory.listConnectedReceivers(tx.getId())) {
            new ChangedNotifyCommand(rx.getPeer()).sendChange(ChangedNotifyCommand.TARGET_LIST_CHANGED);
        }
    }

    /**
     * Sends the transmitter's stream resolutions to the receivers connected to it.
     */
    public void sendResolution(BiTReceiverHolder tx) {
        for (MrDevice rx : deviceFactory.listConnectedReceivers(tx.getId())) {
            new ScreenResolutionCommand(rx.getPeer()).sendScreenResolution(tx);
        }
    }

    /**
     * Runs the task on the manager's worker threads.
     */
    public static void submit(Runnable task) {
        // The returned Future is dropped, so an exception thrown by the task stays inside it and
        // is not logged here.
        instance.executor.submit(task);
    }

    private void checkSession(String sessionId) throws ResultException {
        // An id that the session manager does not know gives SESSION_INVALID, with the id as the
        // message.
        if (sessionManager.getSession(sessionId) == null) {
            throw new ResultException(ResultCode.SESSION_INVALID, sessionId);
        }
    }

    /**
     * The targets for a session, as copies that a reply may change.
     */
    public Target[] getTargetList(String deviceId, String sessionId, String tag) throws ResultException {
        checkSession(sessionId);
        return deviceFactory.listTargets(deviceId, null, tag);
    }

    /**
     * The cameras (VMCNs) for a session.
     */
    public CameraDevice[] getVmcnList(String deviceId, String sessionId, String tag) throws ResultException {
        checkSession(sessionId);
        // deviceId and tag are not used; each camera goes through CameraDevice.copy into a new
        // array, so the loaded cameras array itself is never handed out.
        return Arrays.stream(cameras).map(CameraDevice::copy).toArray(CameraDevice[]::new);
    }

    public Preset[] getPresets(String sessionId, int type) throws ResultException {
        // No session check is done here; the id is passed on to presetService.
        return presetService.getPresets(sessionId, type);
    }

    public RxConnection[] getRxConnections(String sessionId) {
        // A null sessionId returns every connection.
        return connectionManager.getConnections(sessionId);
    }

    /**
     * Logs a user in from a device; extra is not used.
     */
    public LoginResult login(String username, String password, Object extra, String loginType, String remoteAddr,
            String deviceId) throws ResultException {
        log.info("{} login of {} from {} on {}", loginType, username, remoteAddr, deviceId);
        return loginManager.login(username, password, loginType, remoteAddr, deviceId);
    }

    /**
     * Ends the session and unbinds it from every receiver it was bound to.
     */
    public void logout(String sessionId) {
        // An unknown id does nothing, so a second logout of the same session has no effect.
        Session session = sessionManager.getSession(sessionId);
        if (session != null) {
            sessionManager.killSession(session);
        }
    }

    /**
     * The session, if it is known and (unless deviceId is null) was opened on that device.
     */
    public Session getSession(String sessionId, String deviceId) {
        Session session = sessionManager.getSession(sessionId);
        // Example: a session opened on device "A" and asked for with "B" gives null; asked for
        // with a null deviceId it is returned.
        return session != null && (deviceId == null || deviceId.equals(session.getDeviceId())) ? session : null;
    }

    public UserPreference getUserPreference(String sessionId, String userId) throws ResultException {
        // A valid session whose user has a different id is refused with SESSION_INVALID, the same
        // as an unknown session.
        User user = sessionManager.findUser(sessionId);
        if (user == null || !user.getId().equals(userId)) {
            throw new ResultException(ResultCode.SESSION_INVALID, sessionId);
        }
        return new UserPreference(user.getPreferences());
    }

    /**
     * Ends the sessions on the listed receivers, all but the caller's own.
     */
    public ResultCode killRxSessions(String sessionId, String[] rxIds) {
        ResultCode rc = ResultCode.SUCCESS;
        for (Device device : deviceFactory.getDevices(rxIds)) {
            String rxSession = device.getSessionId();
            if (rxSession == null) {
                continue;
            }
            if (rxSession.equals(sessionId)) {
                // The caller's own session stays open but the loop goes on; e.g. receivers with
                // sessions S1 (the caller's) and S2 end S2 and return SELF_SESSION_NOT_KILLED.
                rc = ResultCode.SELF_SESSION_NOT_KILLED;
            } else if (sessionManager.getSession(rxSession) != null) {
                sessionManager.killSession(sessionManager.getSession(rxSession));
            }
        }
        return rc;
    }

    /**
     * The open connections of devices and SDK clients.
     */
    public Set<SdkConnection> getConnections() {
        // The live set, not a copy: its iteration is weakly consistent and may show connections
        // opening or closing.
        return connections;
    }

    /**
     * This manager's version information, giving the local address a device reached it on.
     */
    public static VersionInfo buildVersionInfo(String localAddr) {
        HostSettings s = instance.settings;
        VersionInfo info = new VersionInfo();
        info.devType = DeviceFactory.TYPE_MANAGER;
        info.hwVersion = s.getVersion();
        info.fwVersion = s.getVersion();
        // The MAC goes into the start of devId, and arraycopy throws if it is longer than devId;
        // with no MAC, devId keeps the value VersionInfo gave it.
        byte[] mac = NetworkAddressHelper.getFirstMac();
        if (mac != null) {
            System.arraycopy(mac, 0, info.devId, 0, mac.length);
        }
        info.devName = s.getName();
        try {
            info.ipAddr = InetAddress.getByName(localAddr).getAddress();
        } catch (UnknownHostException e) {
            // On an unknown address this is only logged, and ipAddr keeps its initial value from
            // VersionInfo.
            log.warn("Local address {} unknown", localAddr);
        }
        // Narrowing casts: a port above 32767 reads as negative in the short, e.g. 40000 becomes
        // -25536.
        info.port = (short)s.getDeviceInterfacePort();
        info.mode = (byte)s.getManagerMode();
        info.status = (byte)(instance.initialized ? 1 : 0);
        // This manager reports itself as its own peer and primary; peerIpAddr is a separate copy,
        // while primaryIpAddr shares its array with ipAddr.
        info.peerId = info.devId;
        info.peerIpAddr = info.ipAddr.clone();
        info.primaryId = info.devId;
        info.primaryIpAddr = info.ipAddr;
        info.groupId = s.getGroupId();
        return info;
    }

    /**
     * The IPv4 addresses of this host, as the last interface scan found them.
     */
    public void setLocalAddresses(InetAddress[] addresses) {
        // The field is volatile, so readers see the whole new array once it is set.
        this.localAddresses = addresses;
    }

    /**
     * A multi-redundancy setting from another manager (or from a device speaking for one).
     */
    public void applySetting(RequestContext context, int type, String params) {
        log.info("Multi-redundancy setting {} from {}: {}", type, context.getConnection().getRemoteAddr(), params);
        // Only the last params string is kept; type is used only in the log line.
        redundancySetting = params;
    }
}
