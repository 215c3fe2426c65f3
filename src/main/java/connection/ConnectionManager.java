/*
 * Keeps a list of receiver-to-target connections, each holding a bit mask of open streams. Opening
 * ORs bits into the existing connection for that receiver and target or adds a new one; closing
 * clears bits and drops the connection once none remain. Each open or close then asks the device
 * factory's target to refresh its status.
 */
package connection;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.obterel.KX.manager.main.ManagerFacade;

import device.Target;
import session.RxConnection;

/**
 * The streams open between receivers and targets, in memory.
 */
public class ConnectionManager {
    /**
     * A copy-on-write list, so getConnections and find iterate a snapshot while other threads add
     * or remove entries.
     */
    private final List<RxConnection> connections = new CopyOnWriteArrayList<>();

    public void connect(String sessionId, String rxId, String targetId, byte streams, byte mode) {
        openStreams(sessionId, rxId, targetId, streams, mode);
    }

    public void openStreams(String sessionId, String rxId, String targetId, byte streams, byte mode) {
        RxConnection c = find(rxId, targetId);
        if (c == null) {
            connections.add(new RxConnection(sessionId, rxId, targetId, streams, mode));
        } else {
            // Only the stream bits are merged, not the session or mode of this later open: e.g.
            // 0x01 then 0x02 gives 0x03.
            c.setStreams((byte)(c.getStreams() | streams));
        }
        refresh(targetId);
    }

    /**
     * Closes these streams between the receiver and the target; a connection left with none ends.
     */
    public void closeStreams(String rxId, String targetId, byte streams) {
        RxConnection c = find(rxId, targetId);
        if (c != null) {
            // Example: 0x03 with 0x01 closed leaves 0x02, and closing 0x02 as well reaches 0,
            // which removes the connection.
            c.setStreams((byte)(c.getStreams() & ~streams));
            if (c.getStreams() == 0) {
                connections.remove(c);
            }
        }
        // The refresh runs even when no connection matched.
        refresh(targetId);
    }

    /**
     * The connections of the session, or all of them for null.
     */
    public RxConnection[] getConnections(String sessionId) {
        return connections.stream().filter(c -> sessionId == null || sessionId.equals(c.getSessionId()))
                .toArray(RxConnection[]::new);
    }

    private RxConnection find(String rxId, String targetId) {
        for (RxConnection c : connections) {
            if (c.getRxId().equals(rxId) && c.getTargetId().equals(targetId)) {
                return c;
            }
        }
        return null;
    }

    private void refresh(String targetId) {
        Target target = ManagerFacade.getDeviceFactory().getTarget(targetId);
        if (target != null) {
            target.refreshStatus();
        }
    }
}
