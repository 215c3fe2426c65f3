package com.obterel.KX.manager.main;

import java.net.InetAddress;

/**
 * An IPv4 address of a usable interface and that interface's MAC.
 */
class NetworkInterfaceEntry {
    final NetworkAddressHelper owner;
    byte[] mac;
    InetAddress address;

    NetworkInterfaceEntry(NetworkAddressHelper owner) {
        this.owner = owner;
    }
}
