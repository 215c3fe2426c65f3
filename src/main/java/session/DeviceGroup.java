package session;

import java.util.ArrayList;
import java.util.List;

import com.obterel.KX.manager.main.ManagerFacade;

import device.Device;
import device.MrDevice;

/**
 * A group of devices, as the data file lists it by device id.
 */
public class DeviceGroup {
    private String name;
    private List<String> devices = new ArrayList<>();

    public boolean contains(String deviceId) {
        return devices.contains(deviceId);
    }

    /**
     * The receivers of the group that have announced themselves.
     */
    public MrDevice[] getDevices() {
        List<MrDevice> result = new ArrayList<>();
        for (String id : devices) {
            Device device = ManagerFacade.getDeviceFactory().getDevice(id);
            if (device instanceof MrDevice) {
                result.add((MrDevice)device);
            }
        }
        return result.toArray(new MrDevice[0]);
    }
}
