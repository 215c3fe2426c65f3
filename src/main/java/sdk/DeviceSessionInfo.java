/*
 * Pairs a session id with the device that holds it, so unbind can hand this object back to that
 * device to drop.
 */
package sdk;

import device.MrDevice;

/**
 * One session bound to a device.
 */
public class DeviceSessionInfo {
    private final MrDevice device;
    private final String sessionId;

    public DeviceSessionInfo(MrDevice device, String sessionId) {
        this.device = device;
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void unbind() {
        device.unbind(this);
    }
}
