package device;

import packet.format.AppContext;

/**
 * A device's version announcement (0x200).
 */
public class VersionParam implements AppContext {
    public int devType;
    public int hwVersion;
    public int fwVersion;
    public byte[] devId;
    public String devName;
    public byte[] ipAddr;
    public int st200;

    /**
     * Devices announce their model as their name.
     */
    public String getModelName() {
        return devName;
    }
}
