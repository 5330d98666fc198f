package mil.bravinix.nrl.protosd.config;

import java.net.InetAddress;
import java.util.List;

/**
 * One network interface as the interface choices show it: its name (such as eth0), which
 * ProtoNetworkInterface accepts back, and its IPv4 addresses.
 */
public class InterfaceInfo {

    public String displayName;
    List<InetAddress> addresses;

    InterfaceInfo(String displayName, List<InetAddress> addresses) {
        this.displayName = displayName;
        this.addresses = addresses;
    }

    public String getFirstIPAddress() {
        return addresses.isEmpty() ? null : addresses.get(0).getHostAddress();
    }
}
