package session;

import java.security.SecureRandom;

import util.HexCodec;
import user.User;

/**
 * A user logged in to the manager, from a device or an SDK client.
 */
public class Session {
    private static final SecureRandom random = new SecureRandom();

    private final String id;
    private final User user;
    private final String deviceId;
    private final long creationTime = System.currentTimeMillis();
    private volatile int maxInactiveInterval;

    public Session(User user, String deviceId) {
        byte[] bytes = new byte[12];
        random.nextBytes(bytes);
        this.id = HexCodec.toHex(bytes);
        this.user = user;
        this.deviceId = deviceId;
    }

    public String getId() {
        return id;
    }

    public User getLoginUser() {
        return user;
    }

    public String getUsername() {
        return user.getName();
    }

    public String getUserId() {
        return user.getId();
    }

    public int getUserType() {
        return user.getRole();
    }

    /**
     * The device the user logged in from.
     */
    public String getDeviceId() {
        return deviceId;
    }

    public long getCreationTime() {
        return creationTime;
    }

    /**
     * Seconds the session may stay unused; 0 for no limit.
     */
    public void setMaxInactiveInterval(int seconds) {
        this.maxInactiveInterval = seconds;
    }
}
