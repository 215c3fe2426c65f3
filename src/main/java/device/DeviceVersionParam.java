package device;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * A device's version broadcast (0x120), naming the manager it belongs to.
 */
public class DeviceVersionParam extends VersionParam {
    public byte[] primaryId;
    public byte[] primaryIpAddr;
    public String groupId;

    /**
     * The manager's host, from its address; blank when none was given.
     */
    public String mHost;

    public void init() {
        mHost = "";
        if (primaryIpAddr != null) {
            try {
                mHost = InetAddress.getByAddress(primaryIpAddr).getHostAddress();
            } catch (UnknownHostException e) {
                // not an address: no host
            }
        }
    }
}
