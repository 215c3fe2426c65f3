/*
 * Discovers the host's network interfaces and answers address and MAC queries, either from a
 * cached snapshot or from fresh scans. A lazily built singleton holds one entry for each usable
 * interface that has an IPv4 address, pairing that address with the interface's hardware address.
 * getAddresses rebuilds the singleton when more than a minute has passed, and the rebuild also
 * re-points the stored bound address at the IP now carried by the bound MAC. The constructor
 * compares a signature of the scanned IPv4 strings with the previous scan; on a change it rescans
 * with debug logging and publishes the new list to ManagerFacade. Separate static methods build
 * per-address property maps, one of them cached for ten seconds, and do IPv4 subnet arithmetic.
 */
package com.obterel.KX.manager.main;

import com.google.common.net.InetAddresses;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

import settings.BoundAddressStore;
import sun.net.util.IPAddressUtil;
import util.HexCodec;

public class NetworkAddressHelper {

    /**
     * Written only during the logging scan that follows a signature change, and only at debug
     * level.
     */
    final private static Logger logger =
            Log.getLogger(NetworkAddressHelper.class);

    private static final String IPV4_REGEX = "(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])";
    private static final Pattern ipv4Pattern = Pattern.compile("^"+IPV4_REGEX+"$");

 // Signature is used to tell whether network interface changed compared to last scanning

    private static final long refreshIntervalMillis = 1000 * 60; // Update interval

    private static final String SEPARATOR = ",";
    /**
     * Starts at class-load time, so the first rebuild through getAddresses comes only after a
     * minute; until then getInstance builds the helper once and reuses it.
     */
    static long lastRefreshTime = System.currentTimeMillis();
    /**
     * Static, so it survives instance replacement. Because it starts empty, the first scan that
     * finds any IPv4 address counts as a change and is published, while a scan that finds none
     * yields "" and publishes nothing.
     */
    static private String lastSignature = ""; /* The signature of a mapping of IP addresses and MAC addresses. */

    static private NetworkAddressHelper instance = null;

    /**
     * Only getAddresses replaces the instance; getFirstMac, getAllMacs and getMacByIp read
     * whichever helper is current, so their data can be as old as the last refresh through
     * getAddresses.
     */
    private synchronized static NetworkAddressHelper getInstance() {
        if (instance == null)
            instance = new NetworkAddressHelper();
        
        return instance; 
    }

    /**
     * Rebuilds the singleton with a full scan. If the stored bound MAC string is longer than two
     * characters, each entry whose six-byte MAC matches it has its IP written as the bound address
     * when that IP differs from the stored one. Exceptions are printed and the new instance is
     * kept.
     */
    private synchronized static void updateBoundAddress() {
        instance = new NetworkAddressHelper();

        try{
            String boundMac = BoundAddressStore.getBoundMac();
            String boundAddr = BoundAddressStore.getBoundAddress();
            if (boundMac != null && boundMac.length() > 2) {
                for (int i = 0; i < instance.entries.size(); i++){
                    byte[] mac = instance.entries.get(i).mac;
                    InetAddress inetAddress = instance.entries.get(i).address;
                    // Exact string match, so the stored MAC must equal HexCodec.toHex output
                    // character for character, including letter case.
                    if (mac != null && mac.length == 6 &&
                        HexCodec.toHex(mac).equals(boundMac)){
                        // MAC matches the bound network interface
                        if (inetAddress.getHostAddress().equals(boundAddr)) {
                        	// IP address matches, no need to set again. Do nothing.
                        } else {
                        	// found better IP address to set...
                        	BoundAddressStore.setBoundAddress(inetAddress.getHostAddress());
                        }
                    }
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }

    }

    /**
     * Refreshes only when the elapsed time exceeds 60 000 ms. A call 61 000 ms after the last
     * rebuild rescans; one at 59 000 ms returns the current data as a newly built array.
     */
    public static InetAddress[] getAddresses() {
        long tick = System.currentTimeMillis();
        if (tick - lastRefreshTime > refreshIntervalMillis)
        {
            updateBoundAddress();
            lastRefreshTime = tick;
        }
        return getInstance().getAddressArray();
    }

    public static InetAddress findAddress(String boundAddress) {
        InetAddress defaultResult = null;
        InetAddress[] allAddress = getAddresses();
        // Returns null only when no usable IPv4 interface exists; otherwise the first entry is the
        // fallback.
        if (allAddress != null && allAddress.length >= 1){
            defaultResult = allAddress[0];
        }else{
            return null;
        }

        if (boundAddress == null) {
            // In case DB data is empty
            return defaultResult;
        }

        for (int i = 0; i < allAddress.length; i++){
            if (allAddress[i].getHostAddress().equals(boundAddress)){
                return allAddress[i];
            }
        }

        // In case the IP addresses of machine has changed
        return defaultResult;
    }

    public static byte[] getFirstMac() {
        return getInstance().getFirstMacAddress();
    }

    public static List<byte[]> getAllMacs() {
        return getInstance().getAllMacAddresses();
    }

    public static byte[] getMacByIp(String ip) {
        return getInstance().lookupMac(ip);
    }

    /**
     * Each element of entries represents an IPV4 address and the MAC address of its NIC.
     */
    private ArrayList<NetworkInterfaceEntry> entries = new ArrayList<NetworkInterfaceEntry>();

    /**
     * Kept in step with entries: scanInterfaces appends the NIC right after adding its entry, so
     * index i of both lists refers to the same interface.
     */
    private ArrayList<NetworkInterface> interfaces = new ArrayList<NetworkInterface>();

    /**
     * This function will scan current devices in the system and populate some result.
     */
    private NetworkAddressHelper() {
        try {

            // The first pass fills entries and interfaces without logging, and those results are
            // kept when the signature is unchanged. On a change the data is discarded, the scan is
            // repeated with debug logging, and the new address list is published to ManagerFacade.
            String signature = scanInterfaces(false);
            if (!lastSignature.equals(signature))
            {
                // discard existing data
                entries = new ArrayList<NetworkInterfaceEntry>();
                // Set to null so that the lazy creation in scanInterfaces starts a fresh list for
                // the second scan.
                interfaces = null;

                lastSignature = scanInterfaces(true);

                // Publishing happens only on a signature change, so an unchanged scan leaves the
                // previously published addresses in place.
                ManagerFacade.getInstance().setLocalAddresses(getAddressArray());

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For an IPv4 literal, searches the cached entries by exact host address and returns a
     * six-byte MAC with a nonzero byte sum. For an IPv6 literal, it scans live interfaces on each
     * call and returns the hardware address of the first up, non-loopback, non-point-to-point,
     * non-virtual interface carrying that address. Any other string, no match or an exception
     * gives null.
     */
    private byte[] lookupMac(String ip)
    {
        try {
            boolean isIpv4 = IPAddressUtil.isIPv4LiteralAddress(ip);
            boolean isIpv6 = IPAddressUtil.isIPv6LiteralAddress(ip);
            if (!isIpv4 && !isIpv6) return null;


            if (isIpv4)
            {
                for (int i = 0; i < entries.size(); ++i)
                {
                    byte[] mac = entries.get(i).mac;
                    if (entries.get(i).address.getHostAddress().equals(ip) &&
                        mac != null && mac.length == 6)
                    {
                        // The bytes are added as signed values; a sum of zero, as for an all-zero
                        // MAC, skips the entry and the search continues.
                        int checksum = 0;
                        for (int j = 0; j < mac.length; ++j) {
                            checksum += mac[j];
                        }

                        if (checksum != 0)
                            return mac;
                    }
                }
            }

            if (isIpv6)
            {
                Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
                while(networkInterfaces.hasMoreElements()){
                    NetworkInterface networkInterface = networkInterfaces.nextElement();

                    if (networkInterface.isUp() && !networkInterface.isLoopback() &&
                        !networkInterface.isPointToPoint() && !networkInterface.isVirtual()) {
                        // Find a non-loopback address...

                        Enumeration<InetAddress> adrs = networkInterface.getInetAddresses();
                        while (adrs.hasMoreElements())
                        {
                            InetAddress adr = adrs.nextElement();
                            if (adr.isLoopbackAddress()) continue;
                            if (adr instanceof Inet6Address) {
                                // Inet6Address host strings can carry a "%scope" suffix, so the
                                // caller's string must include the same suffix to match.
                                if (adr.getHostAddress().equals(ip))
                                {
                                    // This can be null for an interface without a hardware
                                    // address; the search stops here either way.
                                    return networkInterface.getHardwareAddress();
                                }
                            }
                        }

                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Builds a new array in entries order, which is empty when there are no entries.
     */
    private InetAddress[] getAddressArray() {
        InetAddress[] res = new InetAddress[entries.size()];
        for (int i = 0; i < entries.size(); ++i){
            res[i] = entries.get(i).address;
        }

        return res;
    }

    /**
     * Return the first valid Ethernet MAC address.
     */
    private byte[] getFirstMacAddress() {
        // Returns the stored array itself from the first entry, in scan order, whose MAC passes
        // the six-byte, nonzero-sum test, or null when none passes.
        for (int i = 0; i < entries.size(); ++i)
        {
            byte[] mac = entries.get(i).mac;
            if (mac != null && mac.length == 6)
            {
                int checksum = 0;
                for (int j = 0; j < mac.length; ++j) {
                    checksum += mac[j];
                }

                if (checksum != 0)
                {
                    return mac;
                }
            }
        }
        return null;
    }

    /**
     * Uses the same test as getFirstMacAddress but collects every passing MAC in entries order. It
     * gives an empty list when none passes and null only if an exception is thrown; the list holds
     * the entries' own arrays.
     */
    private List<byte[]> getAllMacAddresses() {
        List<byte[]> result = new ArrayList<byte[]>();
        try {
            for (int i = 0; i < entries.size(); ++i) {
                byte[] mac = entries.get(i).mac;
                if (mac != null && mac.length == 6) {
                    int checksum = 0;
                    for (int j = 0; j < mac.length; ++j) {
                        checksum += mac[j];
                    }

                    if (checksum != 0) {
                        result.add(mac);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            result = null;
        }

        return result;
    }

    private String scanInterfaces(boolean processInetAddress){
        ArrayList<String> ipAddrs = new ArrayList<String>();
        Enumeration<NetworkInterface> en;
        try {
            en = NetworkInterface.getNetworkInterfaces();

            boolean shouldProcess = processInetAddress;

            if (shouldProcess)
                logger.debug("Scanning network interfaces...");

            while(en.hasMoreElements()){
                NetworkInterface nic = en.nextElement();

                if (shouldProcess)
                    logger.debug("  Processing interface [{}][{}].", nic.getName(), nic.getDisplayName());

                // filter virtualbox and vmware
                if (!isUsableInterface(nic))
                {
                    if (shouldProcess)
                        logger.debug("  Loopback or virtual or ppp NIC [{}][{}] ignored.", nic.getName(), nic.getDisplayName());
                    continue;
                }

                Enumeration<InetAddress> ips = nic.getInetAddresses();

                NetworkInterfaceEntry ipv4entry = null;
                while(ips.hasMoreElements()){
                    InetAddress ip = ips.nextElement();

                    if (shouldProcess)
                        logger.debug("    Processing ip address [{}].", ip.getHostAddress());

                    if (ip.isLoopbackAddress()) {
                        if (shouldProcess)
                            logger.debug("   Loopback address [{}] ignored.", ip.getHostAddress());
                        continue;
                    }

                    if (ip instanceof Inet4Address)
                    {
                        // we found a IPV4 ethernet
                        // Please note: employ .add method, not .addAll.
                        if (ipv4entry == null)
                            ipv4entry = new NetworkInterfaceEntry(this);

                        ipAddrs.add(ip.getHostAddress());
                        // This can be null for an interface without a hardware address; the MAC
                        // getters skip such entries.
                        ipv4entry.mac = nic.getHardwareAddress();

                        if (shouldProcess)
                            logger.debug("   ++An IPV4 address added [{}].MAC: {}", ip.getHostAddress(), HexCodec.toHex(ipv4entry.mac));

                        ipv4entry.address = ip;

                        entries.add(ipv4entry);
                        if (interfaces == null) {
                            interfaces = new ArrayList<NetworkInterface>();
                        }

                        interfaces.add(nic);

                        // Stopping here means a NIC with several IPv4 addresses contributes one
                        // entry and one signature element.
                        break;
                    } else {
                        if (shouldProcess)
                            logger.debug("   Non-ipv4 address [{}] ignored.", ip.getHostAddress());
                    }
                }

            }

            if (shouldProcess)
                logger.debug("Total {} NIC added.", Integer.valueOf(entries.size()));

            // sort the IPV4 address strings so the signature is stable
            Collections.sort(ipAddrs, new InetAddressComparator(this));
            String[] ss = new String[ipAddrs.size()];
            ipAddrs.toArray(ss);

            return StringUtils.join(ss, SEPARATOR);
        } catch (SocketException e) {
            e.printStackTrace();
            // The signature is "" on failure, while entries may already hold the NICs scanned
            // before it.
            return "";
        }


    }

    /**
     * Filter the interface so to avoid error: only up, non-loopback, non-ppp,
     * non-virtual interfaces that are not VirtualBox or VMware adapters are usable.
     */
    private boolean isUsableInterface(NetworkInterface ni) throws SocketException {
        // An up, non-loopback interface is a real interface.
        if (!(ni.isUp() && !ni.isLoopback() && !ni.isPointToPoint() && !ni.isVirtual()))
            return false;
        else {

            String displayName = ni.getDisplayName();
            // The checks are case-sensitive substring matches, so a display name such as "VMware
            // Virtual Ethernet Adapter" is rejected.
            if (displayName != null && (displayName.contains("VirtualBox") || displayName.contains("VMware Virtual")) )
                return false;

            return true;
        }
    }

    // Converts length bytes starting at offset to a lowercase hex string, two digits per byte.
    private static String toHex(byte[] bytes, int offset, int length) {
        String s = "";
        // If offset + length runs past the array, the result is "" rather than a partial string.
        try {
            for (int i = 0; i < length; i++) {
                // Masking with 0xFF turns a negative byte such as -1 into 255, giving "ff" rather
                // than "ffffffff"; 0x0A gives "a", which is padded below to "0a".
                String t = Integer.toHexString(0xFF & bytes[i + offset]);
                if (t.length() == 1)
                    t = "0" + t;
                s += t;
            }
        } catch (ArrayIndexOutOfBoundsException ex) {
            System.out.println("!!!!!!!!Wrong mac string: " + new String(bytes));
            return "";
        }

        return s;
    }

    private static boolean isIpv4(String ip) {
    	return ipv4Pattern.matcher(ip).matches();
    }
    
	/**
	 * Builds a map keyed by host-address string for every non-loopback address on interfaces that
	 * are not loopback, point-to-point, virtual or named VirtualBox/VMware; unlike scanInterfaces,
	 * down interfaces are included with "up" false. Each value holds v4, up, prefix as an Integer,
	 * ip, ipCast, addrCast (both null without a broadcast), addrIP and the uppercase hex MAC (""
	 * when there is none). It returns null on SocketException, and an address seen twice keeps the
	 * later interface's values.
	 */
	public static HashMap<String, HashMap<String, Object>> getInterfaceMap() {
            HashMap<String, HashMap<String, Object>> map
                    = new HashMap<String, HashMap<String, Object>>();
            try {
                Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                while (interfaces.hasMoreElements()) {
                        NetworkInterface networkInterface = interfaces.nextElement();

                        // Filter non-connected/virtual interfaces.
                        if (networkInterface.isLoopback()) continue;
                        if (networkInterface.isPointToPoint()) continue;
                        if (networkInterface.isVirtual()) continue;
                        String displayName = networkInterface.getDisplayName();
                        if (displayName != null && (displayName.contains("VirtualBox")
                                        || displayName.contains("VMware Virtual"))
                                ) continue;

                       String mac = "";
                        byte[] adr = networkInterface.getHardwareAddress();
                        if (adr != null && adr.length > 0)
                        {
                                mac = toHex(adr, 0, adr.length);
                        }

                        List<InterfaceAddress> adrs = networkInterface.getInterfaceAddresses();
                        for (InterfaceAddress a: adrs)
                        {
                                InetAddress ip = a.getAddress();
                                if (ip.isLoopbackAddress()) continue;
                                InetAddress broadcast = a.getBroadcast();

                                // Scoped IPv6 addresses keep their "%scope" suffix here, in both
                                // the key and "ip".
                                String ipAddress = ip.getHostAddress();
                                short prefix = a.getNetworkPrefixLength();

                                HashMap<String, Object> ipmap = new HashMap<String, Object>();

                                ipmap.put("v4", isIpv4(ipAddress));
                                ipmap.put("up", networkInterface.isUp());
                                ipmap.put("prefix", (int)prefix);
                                ipmap.put("ip", ipAddress);
                                if (broadcast != null) {
                                        ipmap.put("ipCast", broadcast.getHostAddress());
                                        ipmap.put("addrCast", broadcast);
                                } else {
                                        ipmap.put("ipCast", null);
                                        ipmap.put("addrCast", null);
                                }
                                ipmap.put("addrIP", ip);

                                ipmap.put("mac", mac.toUpperCase());
                                map.put(ipAddress, ipmap);

                        }

                }
            } catch(SocketException ex) {
                ex.printStackTrace();
                return null;
            }
            return map;
    }

    /**
     * Epoch milliseconds of the last fill, read and written only inside synchronized(cache); 0
     * makes the first call scan.
     */
    static long cacheTime = 0;
    final static HashMap<String, HashMap<String, Object>> cache
                = new HashMap<String, HashMap<String, Object>>();
    /**
     * Returns a copy of the cache map while it is younger than 10 000 ms and non-empty; an
     * empty cache always rescans. A later call clears and refills the cache under its lock, so
     * a copy already returned is not changed.
     */
    public static HashMap<String, HashMap<String, Object>> getCachedInterfaceMap() {

        synchronized(cache)
        {
            // With a fill at time t, a call at t + 9 999 ms returns a copy and a call at t + 10
            // 000 ms rescans.
            if (System.currentTimeMillis() - cacheTime < 10 * 1000 && !cache.isEmpty())
            {
                return new HashMap<String, HashMap<String, Object>>(cache);
            }

            // Clearing before the scan means an interface that has vanished drops out instead of
            // lingering from the previous fill.
            cache.clear();

            try {
                    Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                    while (interfaces.hasMoreElements()) {
                            NetworkInterface networkInterface = interfaces.nextElement();

                            // Filter non-connected/virtual interfaces.
                            if (networkInterface.isLoopback()) continue;
                            if (networkInterface.isPointToPoint()) continue;
                            if (networkInterface.isVirtual()) continue;
                            String displayName = networkInterface.getDisplayName();
                            if (displayName != null && (displayName.contains("VirtualBox")
                                            || displayName.contains("VMware Virtual"))
                            ) continue;

                            String mac = "";
                            byte[] adr = networkInterface.getHardwareAddress();
                            if (adr != null && adr.length > 0)
                            {
                                    mac = toHex(adr, 0, adr.length);
                            }

                            List<InterfaceAddress> adrs = networkInterface.getInterfaceAddresses();
                            
                            for (InterfaceAddress a: adrs)
                            {
                                    // Unlike getInterfaceMap, loopback addresses are not skipped
                                    // here; they are stored with a "loopback" flag.
                                    InetAddress ip = a.getAddress();
                                    
                                    InetAddress broadcast = a.getBroadcast();

                                    String ipAddress = ip.getHostAddress();
                                    int index = ipAddress.indexOf('%');
                                    if (index > 0) {
                                            // For ipv6, need to cut scope information
                                            // e.g. fe80::250:56ff:fec0:8%6  => fe80::250:56ff:fec0:8
                                            ipAddress = ipAddress.substring(0, index);
                                    }
                                    
                                    HashMap<String, Object> ipmap = new HashMap<String, Object>();

                                    // The flags v4, v6, up, loopback and Local are put only when
                                    // true, so callers must treat a missing key as false.
                                    if (isIpv4(ipAddress))
                                    {
                                    	ipmap.put("v4", true);
                                    }
                                    
                                    if (ipAddress.contains(":"))  {
                                    	ipmap.put("v6", true);
                                    }
                                    
                                    if (networkInterface.isUp()) {
                                    	ipmap.put("up", true);
                                    }
                                    
                                    if (ip.isLoopbackAddress()) {
                                    	ipmap.put("loopback", true);
                                    }
                                    
                                    if (ip.isAnyLocalAddress()) {
                                    	ipmap.put("Local", true);
                                    }
                                    
                                    // This is stored as a boxed Short, whereas getInterfaceMap
                                    // stores an Integer, so casts must differ between the two
                                    // maps.
                                    ipmap.put("prefix", a.getNetworkPrefixLength());
                                    
                                    ipmap.put("ip", ipAddress);

                                    if (broadcast != null) {
                                            ipmap.put("ipCast", broadcast.getHostAddress());
                                            ipmap.put("bCast", broadcast);
                                    } 

                                    ipmap.put("inetAddr", ip);

                                    ipmap.put("mac", mac.toUpperCase());
                                    
                                    cache.put(ipAddress, ipmap);
                            }

                    }
            } catch(SocketException ex) {
                    ex.printStackTrace();
            } finally {
                // Set in finally, so even a failed scan starts a new 10-second window; an empty
                // cache still rescans on the next call.
                cacheTime = System.currentTimeMillis();
            }
            return new HashMap<String, HashMap<String, Object>>(cache);
        }
    }
    
    /**
     * Packs the first four bytes big-endian, so 10, 0, 90, 125 gives 0x0A005A7D. The array needs
     * at least four bytes, and any bytes after the fourth are ignored.
     */
    public static int bytesToInt(byte[] bytes) {
        return (((bytes[0] & 0xFF) << 8 | (bytes[1] & 0xFF)) << 8 | (bytes[2] & 0xFF)) << 8 | (bytes[3] & 0xFF);
    }

    public static boolean isSameSubnet(InetAddress ip1, InetAddress ip2, int prefix) {
    	int address1 = bytesToInt(ip1.getAddress());
        int address2 = bytesToInt(ip2.getAddress());
        int netmask = 0xFFFFFFFF;
        {
        	int subnet = 0;
        	for (int i=0; i<32-prefix; i++) {  // bits from lowest
        		subnet <<= 1;
        		subnet++;
        	}
        	netmask = netmask ^ subnet;
        }
    	
        return (address1 & netmask) == (address2 & netmask);
    }
    
    /**
     * Prints a fixed /22 subnet demonstration and then, for each address from getAddresses, its
     * network and broadcast addresses; args is not read.
     */
    public static void printSubnetDetails(String[] args) {

        try {
        	getInterfaceMap();
	        {
	        	int prefix = 22;
	        	
				int subnet = 0;

				for (int i=0; i<32-prefix; i++) {  // bits from lowest
					subnet <<= 1;
					subnet++;
				}
				
				InetAddress ip1 = InetAddress.getByName("10.0.90.125");

				InetAddress ip2bcast = InetAddresses.fromInteger( bytesToInt(ip1.getAddress()) | subnet );
				
				
				InetAddress ip3 = InetAddress.getByName("10.0.91.65");
				System.out.println(String.format("Subnet test for %s and %s: %s", ip1, ip3, isSameSubnet(ip1, ip3,  prefix)));
				InetAddress ip4 = InetAddress.getByName("10.0.92.65");
				System.out.println(String.format("Subnet test for %s and %s: %s", ip1, ip4, isSameSubnet(ip1, ip4,  prefix)));
				
	        }
        } catch (Exception ex) {
        	
        }
        NetworkAddressHelper helper = null;
        String mask = null;
        try
        {
    		// One try surrounds the whole loop, so an exception for one address, including get()
    		// finding no matching interface address, prints its trace and skips every address
    		// after it.
    		InetAddress[] addresses = getAddresses();
    		if (addresses != null && addresses.length > 0)
    		{
    			for (InetAddress iadr : addresses) {
    				NetworkInterface iface = null;
    				iface = NetworkInterface.getByInetAddress(iadr);
    				mask = null;
    				List<InterfaceAddress> interfaceAddresses = iface.getInterfaceAddresses();
    				if (interfaceAddresses.size() > 0)  // found the mask, to calc broadcast and subnet
    				{
    					short prefix = interfaceAddresses.stream().filter(a -> iadr.equals(a.getAddress())).findFirst().get().getNetworkPrefixLength();
    					StringBuilder sb = new StringBuilder();

    					final int parts = 4;
    					final int[] numbers = new int[parts];
    													
    					for (int i = 0; i < numbers.length; i++)
    					{
    						if (prefix >= 8)
    						{
    							numbers[i] = 0xFF & 255;
    						}
    						else if (prefix > 0)
    						{
    							numbers[i] = 0xFF & (0xFF << (8 - prefix));
    						}
    						else
    						{
    							numbers[i] = 0x00;
    						}
    						
    						prefix -= 8;
    						sb.append(numbers[i]);
    						if (i < numbers.length - 1)
    						{
    							sb.append(".");
    						}
    					}
    					mask = sb.toString();
    				}    				
    				if (mask != null && mask.length() > 0) {
    					Map<String, String> map = new HashMap<String, String>();
    					String netAdress = new String();
    					String brodcast = new String();
    					String addressOctets[] = iadr.getHostAddress().split("\\.");
    					String netmaskOctets[] = mask.split("\\.");
    					for (int i = 0; i<4; i++) { // Count along each octed of the address and netmask.
	    					int rawBroadcastOctet = 255;
    					 int netmaskOctet = Integer.valueOf(netmaskOctets[i]);
    					 // Host bits of the netmask octet, e.g. 255 ^ 248 = 7
    					 rawBroadcastOctet = rawBroadcastOctet ^ netmaskOctet & 0xff;
    					 int netAdressOctet = Integer.valueOf(addressOctets[i]);
    					 netAdressOctet = Integer.valueOf(addressOctets[i]) & Integer.valueOf(netmaskOctets[i]);
    					 netAdress += String.valueOf(netAdressOctet) + ".";
    					 brodcast += String.valueOf(netAdressOctet | rawBroadcastOctet) + ".";
    				}
    				// Each pass of the loop appends a trailing "."; substring drops the last one.
    				map.put("network" , netAdress.substring(0, netAdress.length()-1));
    				map.put("broadcast" , brodcast.substring(0, brodcast.length()-1));
    				System.out.println("network : " + netAdress.substring(0, netAdress.length()-1));
    				System.out.println("broadcast : " + brodcast.substring(0, brodcast.length()-1));
    				System.out.println("");
    				}
    			}
    		}

        } catch (Exception e) {
        	e.printStackTrace();
        }
    }    
	   
}
