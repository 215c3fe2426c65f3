package settings;

import com.obterel.KX.manager.main.ManagerFacade;

/**
 * The network interface the manager is bound to, as the manager's settings hold it: its MAC and
 * the address last seen on it.
 */
public class BoundAddressStore {
    public static String getBoundMac() {
        return ManagerFacade.getHostSettings().getBoundMac();
    }

    public static String getBoundAddress() {
        return ManagerFacade.getHostSettings().getLocalAddress();
    }

    public static void setBoundAddress(String address) {
        ManagerFacade.getHostSettings().setLocalAddress(address);
    }
}
