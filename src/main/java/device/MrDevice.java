package device;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.obterel.KX.manager.main.ManagerFacade;

import com.obterel.KX.manager.messages.commands.TargetListCommand;

import host.KillTarget;
import sdk.DeviceSessionInfo;
import sdk.SessionDevice;
import session.RxConnection;
import session.Session;

/**
 * A receiver: it holds the sessions of the users logged in on it and the state of its desktop.
 */
public class MrDevice extends Device implements SessionDevice, KillTarget {
    private final List<DeviceSessionInfo> sessions = new CopyOnWriteArrayList<>();
    private volatile int mrMainMonitorIndex;
    private volatile byte mrTotalMonitorNum;
    private volatile String mrMainTargetID = "";
    private volatile byte mrCurWorkSpace;
    private volatile Workspace[] mrWorkSpaceList = new Workspace[0];

    public MrDevice(String id, VersionParam version) {
        super(id, version);
    }

    private volatile byte[] lastTargetList;
    private final Map<Byte, byte[][]> edids = new ConcurrentHashMap<>();
    private final Map<String, Byte> attributes = new ConcurrentHashMap<>();

    public boolean isLoginRequired() {
        return ManagerFacade.getHostSettings().isRxLoginRequired();
    }

    @Override
    public String getSessionId() {
        return sessions.isEmpty() ? null : sessions.get(sessions.size() - 1).getSessionId();
    }

    @Override
    public DeviceSessionInfo findSession(String sessionId) {
        for (DeviceSessionInfo info : sessions) {
            if (info.getSessionId().equals(sessionId)) {
                return info;
            }
        }
        return null;
    }

    /**
     * Drops the bindings of sessions that have ended, keeping the valid ones.
     */
    @Override
    public void resetSession() {
        sessions.removeIf(info -> ManagerFacade.getSessionManager().getSession(info.getSessionId()) == null);
    }

    public boolean isLogined() {
        return getSessionId() != null;
    }

    public void setSessionId(String sessionId) {
        bind(sessionId);
    }

    /**
     * The streams a receiver takes.
     */
    public byte getEnabledStreams() {
        return 0x03;
    }

    public String getAltDesc() {
        return "[" + new StreamFlags(getEnabledStreams()).describe() + "]" + getDescription();
    }

    /**
     * The receiver's access to each target, in the order of the target list: the streams it has
     * open, and "Connected [streams]" or, with none, the target's own description.
     */
    public TargetAccess[] getTargetAccessArray() {
        Target[] targets = ManagerFacade.getDeviceFactory().listTargets();
        TargetAccess[] access = new TargetAccess[targets.length];
        for (int i = 0; i < targets.length; i++) {
            byte open = 0;
            for (RxConnection c : ManagerFacade.getConnectionManager().getConnections(null)) {
                if (c.getRxId().equals(getId()) && c.getTargetId().equals(targets[i].getId())) {
                    open |= c.getStreams();
                }
            }
            access[i] = new TargetAccess(targets[i], open,
                    open != 0 ? "Connected [" + new StreamFlags(open).describe() + "]" : targets[i].getAltDesc());
        }
        return access;
    }

    /**
     * Sends the receiver the state of the listed targets, or of all when not filtered.
     */
    public void requestActives(boolean filtered, String[] ids) {
        List<String> wanted = filtered ? List.of(ids) : null;
        Target[] targets = java.util.Arrays.stream(ManagerFacade.getDeviceFactory().listTargets())
                .filter(t -> wanted == null || wanted.contains(t.getId())).toArray(Target[]::new);
        lastTargetList = null;
        new TargetListCommand(getPeer()).sendTargets(targets);
    }

    /**
     * A target list is taken unless it is the one the receiver was sent last.
     */
    public synchronized boolean accepts(byte[] list) {
        if (java.util.Arrays.equals(list, lastTargetList)) {
            return false;
        }
        lastTargetList = list;
        return true;
    }

    public void bind(String sessionId) {
        if (findSession(sessionId) == null) {
            sessions.add(new DeviceSessionInfo(this, sessionId));
        }
    }

    public void unbind(DeviceSessionInfo info) {
        sessions.remove(info);
    }

    /**
     * Ends the sessions on this receiver of the named users ("a/b"), or all for "*".
     */
    @Override
    public void killSessions(String names) {
        List<String> list = List.of(names.split("/"));
        for (DeviceSessionInfo info : sessions) {
            Session session = ManagerFacade.getSessionManager().getSession(info.getSessionId());
            if (session != null && (names.equals("*") || list.contains(session.getUsername()))) {
                ManagerFacade.getSessionManager().killSession(session);
            }
        }
    }

    /**
     * The EDID blocks the receiver reported for a mode (0 or 0x80).
     */
    public void setEdid(byte mode, byte[] first, byte[] second) {
        edids.put(mode, new byte[][] {first, second});
    }

    public byte[][] getEdid(byte mode) {
        return edids.get(mode);
    }

    public void setAttribute(String name, byte value) {
        attributes.put(name, value);
    }

    public Byte getAttribute(String name) {
        return attributes.get(name);
    }

    public void setmrWorkingMode(byte mode) {
        setMode(mode);
    }

    public void setmrMainMonitorIndex(int index) {
        this.mrMainMonitorIndex = index;
    }

    public void setmrTotalMonitorNum(byte number) {
        this.mrTotalMonitorNum = number;
    }

    public void setmrMainTargetID(String id) {
        this.mrMainTargetID = id;
    }

    public void setmrCurWorkSpace(byte workspace) {
        this.mrCurWorkSpace = workspace;
    }

    public void setmrWorkSpaceList(Workspace[] workspaces) {
        this.mrWorkSpaceList = workspaces;
    }
}
