package internal;

import device.MrDevice;

/**
 * A message the manager posts to itself about a receiver.
 */
public class InternalMessage {
    private final int id;
    private final MrDevice device;

    public InternalMessage(int id, MrDevice device) {
        this.id = id;
        this.device = device;
    }

    public int getId() {
        return id;
    }

    public MrDevice getDevice() {
        return device;
    }
}
