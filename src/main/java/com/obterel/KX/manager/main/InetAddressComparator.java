package com.obterel.KX.manager.main;

import java.util.Comparator;

/**
 * Orders IPv4 address strings by their numeric value, octet by octet.
 */
class InetAddressComparator implements Comparator<String> {
    final NetworkAddressHelper owner;

    InetAddressComparator(NetworkAddressHelper owner) {
        this.owner = owner;
    }

    @Override
    public int compare(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.min(pa.length, pb.length); i++) {
            int diff = Integer.parseInt(pa[i]) - Integer.parseInt(pb[i]);
            if (diff != 0) {
                return diff;
            }
        }
        // When all shared fields match, the shorter string sorts first, e.g. "10.0" before
        // "10.0.0"; a non-numeric field makes parseInt throw NumberFormatException.
        return pa.length - pb.length;
    }
}
