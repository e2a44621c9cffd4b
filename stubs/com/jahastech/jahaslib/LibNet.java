// Stand-in for the maker's utility library, which no registry serves:
// only the members that this program calls, written from their callers.
package com.jahastech.jahaslib;

import java.net.InetAddress;

public class LibNet {

    // A dotted IPv4 address, each part 0 to 255.
    public static boolean isValidIp(String s) {
        if (s == null) {
            return false;
        }
        String[] parts = s.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            if (!part.matches("[0-9]{1,3}") || Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }

    // The address of a host name, "" when it does not resolve.
    public static String getIpByHostname(String host) {
        try {
            return InetAddress.getByName(host).getHostAddress();
        } catch (Exception e) {
            return "";
        }
    }
}
