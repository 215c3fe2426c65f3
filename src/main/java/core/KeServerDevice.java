package core;

import device.Device;
import device.VersionParam;
import host.RemoteConnection;

/**
 * Another manager connected to this one, as in multi-redundancy.
 */
public class KeServerDevice extends Device implements RemoteConnection {
    private volatile long lastAccessRemoteTime;

    public KeServerDevice(String id, VersionParam version) {
        super(id, version);
    }

    /**
     * The peer manager's clock as its last heartbeat gave it.
     */
    @Override
    public void setLastAccessRemoteTime(long remoteTime) {
        this.lastAccessRemoteTime = remoteTime;
    }
}
