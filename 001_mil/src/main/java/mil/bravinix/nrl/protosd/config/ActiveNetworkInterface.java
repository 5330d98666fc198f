package mil.bravinix.nrl.protosd.config;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Finds this host's network interfaces that are up and carry IPv4 addresses. The active one is
 * the first that is not a loopback interface.
 */
public class ActiveNetworkInterface {

    public static List<InterfaceInfo> getNetworkInterfaces() throws IOException {
        List<InterfaceInfo> infos = new ArrayList<InterfaceInfo>();
        for (NetworkInterface netint : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            List<InetAddress> addresses = new ArrayList<InetAddress>();
            for (InetAddress address : Collections.list(netint.getInetAddresses())) {
                if (address instanceof Inet4Address) {
                    addresses.add(address);
                }
            }
            if (netint.isUp() && !addresses.isEmpty()) {
                infos.add(new InterfaceInfo(netint.getName(), addresses));
            }
        }
        return infos;
    }

    private static InterfaceInfo getActive() throws IOException {
        for (InterfaceInfo info : getNetworkInterfaces()) {
            if (!NetworkInterface.getByName(info.displayName).isLoopback()) {
                return info;
            }
        }
        throw new IOException("No network interface other than loopback is up");
    }

    public static InetAddress getActiveInterface() throws IOException {
        return getActive().addresses.get(0);
    }

    public static String getActiveInterfaceName() throws IOException {
        return getActive().displayName;
    }
}
