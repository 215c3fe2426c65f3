package session;

import java.util.List;

/**
 * The device groups of the data file.
 */
public class GroupRegistry {
    private final List<DeviceGroup> groups;

    public GroupRegistry(List<DeviceGroup> groups) {
        this.groups = groups;
    }

    /**
     * The group holding the device, or null.
     */
    public DeviceGroup findGroup(String deviceId) {
        for (DeviceGroup group : groups) {
            if (group.contains(deviceId)) {
                return group;
            }
        }
        return null;
    }
}
