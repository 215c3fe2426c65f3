package sdk;

/**
 * A device that holds the sessions of the users logged in on it.
 */
public interface SessionDevice {
    /**
     * The session of the user logged in last, or null.
     */
    String getSessionId();

    DeviceSessionInfo findSession(String sessionId);

    /**
     * Takes the sessions that have ended off the device.
     */
    void resetSession();
}
