/*
 * Keeps the live sessions in a concurrent map keyed by each session's random hex id. A lookup with
 * an unknown or null id gives null, so findUser returns null in both cases instead of failing.
 * killSession removes the session and then walks every device to unbind it wherever it is still
 * held.
 */
package session;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.obterel.KX.manager.main.ManagerFacade;

import device.Device;
import sdk.DeviceSessionInfo;
import sdk.SessionDevice;
import user.User;

/**
 * The sessions of the users logged in, in memory.
 */
public class SessionManager {
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    public Session create(User user, String deviceId) {
        Session session = new Session(user, deviceId);
        sessions.put(session.getId(), session);
        return session;
    }

    public Session getSession(String id) {
        // ConcurrentHashMap does not accept a null key, so a null id is answered with null before
        // get is called.
        return id == null ? null : sessions.get(id);
    }

    public Collection<Session> getSessions() {
        return sessions.values();
    }

    public User findUser(String sessionId) {
        Session session = getSession(sessionId);
        return session == null ? null : session.getLoginUser();
    }

    public void remove(String sessionId) {
        sessions.remove(sessionId);
    }

    /**
     * Ends the session and takes it off every device that holds it.
     */
    public void killSession(Session session) {
        // The session is removed from the map first, so findUser no longer resolves it while the
        // devices are being unbound.
        remove(session.getId());
        for (Device device : ManagerFacade.getDeviceFactory().listDevices(Integer.MAX_VALUE)) {
            if (device instanceof SessionDevice) {
                // Devices that are not SessionDevice are skipped. Each device that does find this
                // id has its binding dropped through the DeviceSessionInfo it returns.
                DeviceSessionInfo info = ((SessionDevice)device).findSession(session.getId());
                if (info != null) {
                    info.unbind();
                }
            }
        }
    }
}
