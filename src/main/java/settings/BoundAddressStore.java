package settings;

/**
 * The network interface the manager is bound to: its MAC and the address last seen on it.
 */
public class BoundAddressStore {
    private static volatile String boundMac;
    private static volatile String boundAddress;

    public static String getBoundMac() {
        return boundMac;
    }

    public static String getBoundAddress() {
        return boundAddress;
    }

    public static void setBoundAddress(String address) {
        boundAddress = address;
    }
}
