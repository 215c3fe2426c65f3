package session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The latest connection status each receiver reported, per session and device.
 */
public class MrStatusStore {
    private final Map<String, MrStatus[]> statuses = new ConcurrentHashMap<>();

    public void update(String sessionId, String deviceId, MrStatus[] status) {
        statuses.put(sessionId + "/" + deviceId, status);
    }

    public MrStatus[] get(String sessionId, String deviceId) {
        return statuses.get(sessionId + "/" + deviceId);
    }
}
