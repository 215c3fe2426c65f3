package host;

import java.util.ArrayList;
import java.util.List;

/**
 * The manager's settings, as the data file gives them.
 */
public class HostSettings {
    private String name = "KX manager";
    private String bindAddress = "127.0.0.1";
    private String boundMac = "";
    private int devicePort = 9100;
    private int sdkPort = 9101;
    private int deviceNetIdleTime = 10000;
    private int retryBeforeClose = 3;
    private int managerMode = 1;
    private int version;
    private String groupId = "";
    private List<String> allowedHosts = new ArrayList<>();
    private boolean anyGroupAllowed;
    private boolean fastLogin;
    private boolean rxLoginRequired = true;
    private String discoveryAddress = "127.0.0.1";
    private int discoveryPort = 9102;

    public String getName() {
        return name;
    }

    /**
     * The address the manager listens on, and gives as its own.
     */
    public String getLocalAddress() {
        return bindAddress;
    }

    public void setLocalAddress(String address) {
        bindAddress = address;
    }

    /**
     * The MAC (hex) of the interface the manager is bound to; empty for none.
     */
    public String getBoundMac() {
        return boundMac;
    }

    public int getDeviceInterfacePort() {
        return devicePort;
    }

    public int getSdkPort() {
        return sdkPort;
    }

    public int getDeviceNetIdleTime() {
        return deviceNetIdleTime;
    }

    public int getRetryBeforeClose() {
        return retryBeforeClose;
    }

    /**
     * 1 for a management manager.
     */
    public int getManagerMode() {
        return managerMode;
    }

    public boolean isManagementDevice() {
        return managerMode == 1;
    }

    public int getVersion() {
        return version;
    }

    public String getGroupId() {
        return groupId;
    }

    /**
     * The allowed manager host of that address, or null.
     */
    public String findByAddress(String address) {
        return allowedHosts.contains(address) ? address : null;
    }

    public boolean isAnyGroupAllowed() {
        return anyGroupAllowed;
    }

    public boolean isFastLogin() {
        return fastLogin;
    }

    public boolean isRxLoginRequired() {
        return rxLoginRequired;
    }

    public String getDiscoveryAddress() {
        return discoveryAddress;
    }

    public int getDiscoveryPort() {
        return discoveryPort;
    }
}
