package device;

import com.obterel.KX.manager.main.ManagerFacade;

/**
 * A receiver.
 */
public class MrDevice extends Device {
    private volatile String sessionId;

    public MrDevice(String id, VersionParam version) {
        super(id, version);
    }

    public boolean isLoginRequired() {
        return ManagerFacade.getHostSettings().isRxLoginRequired();
    }

    /**
     * The session of the user logged in on this receiver, or null.
     */
    public String getSessionId() {
        return sessionId;
    }
}
