package calrobex;

import java.net.Inet4Address;
import java.net.InetAddress;

/**
 * This host's own identity.
 */
public class HostInfo {

    private static HostInfo instance = null;

    private final String ipAddress;

    public static synchronized HostInfo getInstance() {
        if (instance == null) {
            instance = new HostInfo();
        }
        return instance;
    }

    private HostInfo() {
        String ip = "127.0.0.1";
        try {
            InetAddress addr = InetAddress.getLocalHost();
            if (addr instanceof Inet4Address) {
                ip = addr.getHostAddress();
            }
        } catch (Exception e) {
        }
        ipAddress = ip;
    }

    // This host's IPv4 address, the loopback address where it cannot be found.
    public String getIpAddress() {
        return ipAddress;
    }
}
