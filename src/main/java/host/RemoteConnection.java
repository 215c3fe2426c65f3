package host;

/**
 * A device whose own clock is tracked from its heartbeats.
 */
public interface RemoteConnection {
    void setLastAccessRemoteTime(long remoteTime);
}
