/*
 * Checks NetworkAddressHelper against a live scan of this host's interfaces made with java.net, so
 * the expected values depend on the machine running the tests. liveAddresses is the reference: one
 * IPv4 address per usable interface. It is compared with the helper's addresses, MAC lookups,
 * interface maps and printed subnet details. A rescan in updatesTheBoundAddressByMac moves the
 * shared bound address, and keepTheLoopbackBinding puts it back after every test.
 */
package com.obterel.KX.manager.main;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import com.google.common.net.InetAddresses;

import settings.BoundAddressStore;
import util.HexCodec;

public class NetworkAddressHelperTest {

    /** The first IPv4 address of each up, non-loopback, non-virtual interface, as scanned live. */
    static List<InetAddress> liveAddresses() throws Exception {
        List<InetAddress> result = new ArrayList<>();
        for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            // Skipping down, loopback, point-to-point and virtual interfaces gives the set the
            // helper is expected to report.
            if (!nic.isUp() || nic.isLoopback() || nic.isPointToPoint() || nic.isVirtual()) {
                continue;
            }
            for (InetAddress ip : Collections.list(nic.getInetAddresses())) {
                if (ip instanceof Inet4Address && !ip.isLoopbackAddress()) {
                    result.add(ip);
                    // Only the first IPv4 address of each interface counts.
                    break;
                }
            }
        }
        return result;
    }

    /** A rescan moves the manager's bound address; the other tests keep it on loopback. */
    @After
    public void keepTheLoopbackBinding() {
        BoundAddressStore.setBoundAddress("127.0.0.1");
    }

    @Test
    public void findsTheHostsAddressesAndMacs() throws Exception {
        List<InetAddress> live = liveAddresses();
        InetAddress[] found = NetworkAddressHelper.getAddresses();
        // An equal count plus every live address found means the two sets match, in any order.
        assertEquals(live.size(), found.length);
        assertTrue(Arrays.asList(found).containsAll(live));
        // With no usable interface, findAddress gives null even for loopback.
        if (found.length == 0) {
            assertNull(NetworkAddressHelper.findAddress("127.0.0.1"));
            return;
        }
        InetAddress last = found[found.length - 1];
        assertSame(last, NetworkAddressHelper.findAddress(last.getHostAddress()));
        assertSame(found[0], NetworkAddressHelper.findAddress("0.0.0.0"));
        assertSame(found[0], NetworkAddressHelper.findAddress(null));

        byte[] mac = NetworkInterface.getByInetAddress(last).getHardwareAddress();
        // Interfaces without a 6-byte hardware address skip the MAC checks.
        if (mac != null && mac.length == 6) {
            assertArrayEquals(mac, NetworkAddressHelper.getMacByIp(last.getHostAddress()));
            assertTrue(NetworkAddressHelper.getAllMacs().stream().anyMatch(m -> Arrays.equals(m, mac)));
            assertNotNull(NetworkAddressHelper.getFirstMac());
        }
        // An unparsable string and an address no interface owns both give null.
        assertNull(NetworkAddressHelper.getMacByIp("not-an-address"));
        assertNull(NetworkAddressHelper.getMacByIp("127.0.0.2"));
    }

    @Test
    public void updatesTheBoundAddressByMac() throws Exception {
        ManagerHarness.start();
        String mac = BoundAddressStore.getBoundMac();
        // The test is skipped when the harness found no MAC and wrote an empty boundMac.
        org.junit.Assume.assumeFalse(mac.isEmpty());
        assertEquals("127.0.0.1", BoundAddressStore.getBoundAddress());
        // Zeroing lastRefreshTime makes the next getAddresses call rescan, and that rescan must
        // move the bound address from loopback to the address whose MAC equals the bound one.
        NetworkAddressHelper.lastRefreshTime = 0;
        InetAddress bound = Arrays.stream(NetworkAddressHelper.getAddresses())
                .filter(a -> Arrays.equals(HexCodec.hexToBytes(mac), NetworkAddressHelper.getMacByIp(a.getHostAddress())))
                .findFirst().get();
        assertEquals(bound.getHostAddress(), BoundAddressStore.getBoundAddress());
    }

    @Test
    public void mapsInterfaces() throws Exception {
        // Entries are keyed by host address; mac is hex, or empty when the interface has no
        // hardware address.
        HashMap<String, HashMap<String, Object>> map = NetworkAddressHelper.getInterfaceMap();
        for (InetAddress ip : liveAddresses()) {
            HashMap<String, Object> entry = map.get(ip.getHostAddress());
            assertEquals(true, entry.get("v4"));
            assertEquals(true, entry.get("up"));
            byte[] mac = NetworkInterface.getByInetAddress(ip).getHardwareAddress();
            assertEquals(mac == null ? "" : HexCodec.toHex(mac), entry.get("mac"));
        }
        HashMap<String, HashMap<String, Object>> cached = NetworkAddressHelper.getCachedInterfaceMap();
        // Two cached calls give equal maps, and their prefix values are Short.
        assertEquals(cached, NetworkAddressHelper.getCachedInterfaceMap());
        for (InetAddress ip : liveAddresses()) {
            assertEquals(true, cached.get(ip.getHostAddress()).get("v4"));
            assertTrue(cached.get(ip.getHostAddress()).get("prefix") instanceof Short);
        }
    }

    @Test
    public void comparesSubnets() throws Exception {
        InetAddress a = InetAddress.getByName("10.0.90.125");
        assertTrue(NetworkAddressHelper.isSameSubnet(a, InetAddress.getByName("10.0.91.65"), 22));
        assertFalse(NetworkAddressHelper.isSameSubnet(a, InetAddress.getByName("10.0.92.65"), 22));
        assertTrue(NetworkAddressHelper.isSameSubnet(a, InetAddress.getByName("192.168.1.1"), 0));
        assertFalse(NetworkAddressHelper.isSameSubnet(a, InetAddress.getByName("10.0.90.126"), 32));

        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // printSubnetDetails writes to System.out, so its output is captured here and the stream
        // restored in finally.
        System.setOut(new PrintStream(buf));
        try {
            NetworkAddressHelper.printSubnetDetails(new String[0]);
        } finally {
            System.setOut(out);
        }
        String text = buf.toString();
        assertTrue(text.contains("Subnet test for /10.0.90.125 and /10.0.91.65: true"));
        assertTrue(text.contains("Subnet test for /10.0.90.125 and /10.0.92.65: false"));
        // There must be one broadcast line per live address.
        assertEquals(liveAddresses().size(), text.split("broadcast : ", -1).length - 1);
        for (InetAddress ip : liveAddresses()) {
            InterfaceAddress own = NetworkInterface.getByInetAddress(ip).getInterfaceAddresses().stream()
                    .filter(i -> ip.equals(i.getAddress())).findFirst().get();
            // Prefix 0 needs its own case because Java shifts an int by the count mod 32, so -1 <<
            // 32 stays -1, an all-ones mask; for /24, -1 << 8 gives 255.255.255.0.
            int mask = own.getNetworkPrefixLength() == 0 ? 0 : -1 << (32 - own.getNetworkPrefixLength());
            String network = InetAddresses.fromInteger(InetAddresses.coerceToInteger(ip) & mask).getHostAddress();
            assertTrue(text, text.contains("network : " + network + "\nbroadcast : " + own.getBroadcast().getHostAddress()));
        }
    }
}
