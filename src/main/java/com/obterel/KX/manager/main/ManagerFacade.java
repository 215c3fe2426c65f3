package com.obterel.KX.manager.main;

import java.net.InetAddress;

/**
 * The manager: the one instance that holds its state and services.
 */
public class ManagerFacade {
    private static final ManagerFacade instance = new ManagerFacade();

    private volatile InetAddress[] localAddresses = new InetAddress[0];

    public static ManagerFacade getInstance() {
        return instance;
    }

    /**
     * The IPv4 addresses of this host, as the last interface scan found them.
     */
    public void setLocalAddresses(InetAddress[] addresses) {
        this.localAddresses = addresses;
    }
}
