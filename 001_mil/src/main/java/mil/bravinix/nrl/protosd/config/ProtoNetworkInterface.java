/*
 * Works out the local host name, a network interface name and an address on that interface. Which
 * route it takes depends on the constructor: automatic detection from the local host address, a
 * given interface name or host name, or a given address. Each route fills the three fields, and on
 * a failure it logs the error and ends the JVM with exit status 1 instead of throwing. The getters
 * build string forms and combined labels from the stored fields, and main prints the auto-detected
 * result.
 */
package mil.bravinix.nrl.protosd.config;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

/**
 * Determines a local host's network configurations. That is, the configured hostname and network interface
 * and address are determined.
 * 
 */
public class ProtoNetworkInterface {
	
	private static final Logger logger = Logger.getLogger(ProtoNetworkInterface.class.getName());
	
	/**
	 * The address getter and toString dereference this field without checking it.
	 */
	InetAddress interfaceAddress;
	/**
	 * In the name route this keeps the string exactly as passed, even if it was resolved as a host
	 * name rather than an interface.
	 */
	String interfaceName;
	/**
	 * In the name route this is the local host's name; in the other routes it is the
	 * reverse-lookup name of the chosen address.
	 */
	String hostName;
	
	public ProtoNetworkInterface () {
		detectInterface();
	}
	
	/**
	 * A null name falls back to automatic detection.
	 */
	public ProtoNetworkInterface (String interfaceName) {
		this.interfaceName = interfaceName;
		if (interfaceName != null) {
			setInterface ();
		} else {
			detectInterface();
		}
	}
	
	public ProtoNetworkInterface(InetAddress interfaceAddress) {
		Exception excep = null;
		try {
			this.interfaceAddress = interfaceAddress;
			// getByInetAddress returns null when no interface has the address; that case is turned
			// into a SocketException so it shares the exit path below.
			NetworkInterface netint = NetworkInterface.getByInetAddress(interfaceAddress);
			if (netint == null)
				throw new SocketException("No interface has the address " + interfaceAddress);
			this.interfaceName = netint.getName();
			// interfaceName is assigned only after the lookup succeeds, so the error log shows
			// null for the name.
			this.hostName = interfaceAddress.getHostName();
		} catch (SocketException e) {
			excep = e;
		}
		if (excep != null) {
			logger.severe("Interface name/address " + interfaceName + "/" + interfaceAddress + " is invalid!!!, exiting ...");
			excep.printStackTrace();
			System.exit(1);
		}
	}
	
	private void setInterface() {
		/*
		 * First try the interface as an interface - then try the interface as a name
		 */
		NetworkInterface netint = null;
		InetAddress netaddr = null;
		try {
			// The string is first treated as an interface name such as "eth0", and the first IPv4
			// address in that interface's list is taken; IPv6 addresses are skipped.
			netint = NetworkInterface.getByName(interfaceName);
			
			if (netint != null) {
				List<InterfaceAddress> addrs = netint.getInterfaceAddresses();
				Iterator<InterfaceAddress> iterator = addrs.iterator();
				while (iterator.hasNext()) {
					InterfaceAddress addr = iterator.next();
					InetAddress netad = addr.getAddress();
					if (netad instanceof Inet4Address) {
						netaddr = netad;
						break;
					}
				}
			}
						
		} catch (SocketException e) {
		}
		
		try {
			
			if (netaddr != null) {
				this.interfaceAddress = netaddr;
			} else {
				this.interfaceAddress = InetAddress.getByName(interfaceName);
			}
		} catch (UnknownHostException e) {
			logger.severe("Interface address " + interfaceAddress + " is invalid!!!, exiting ...");
			e.printStackTrace();
			System.exit(1);
		}
		try {
			// Unlike the other routes, the host name here is the local host's name, not the
			// reverse lookup of the chosen address.
			hostName = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			logger.severe("Can't get local host name !!!");
			e.printStackTrace();
			System.exit(1);
		}		
	}
	
	private void detectInterface() {
		Exception excep = null;
		try {
			interfaceAddress = InetAddress.getLocalHost();
			
			//if there isn't network interface configured for the local address ...
			NetworkInterface netin = NetworkInterface.getByInetAddress(interfaceAddress); 
			// If no interface carries the address that the local host name resolves to, the code
			// falls back to the address reported by ActiveNetworkInterface.
			if (netin == null) {
				System.out.println("Cannot find interface for localhost address....");
				try {
					InetAddress netaddr = ActiveNetworkInterface.getActiveInterface();
					interfaceAddress = netaddr;
					netin = NetworkInterface.getByInetAddress(interfaceAddress);
					if (netin == null) {
						// An empty IOException sends a second miss into the catch below, which
						// rethrows it as UnknownHostException so it reaches the logging exit path.
						throw new IOException();
					}
				} catch (IOException e) {
					throw new UnknownHostException("Default Address + " + interfaceAddress + " does not have a valid network interface (fix by editing /etc/hosts) ... And I tried traceroute but you are not connected. Please fix one or the other ...");
				}
			}

			interfaceName = netin.getName();
			hostName = interfaceAddress.getHostName();
		} catch (UnknownHostException e) {
			excep = e;
		} catch (SocketException e) {
			excep = e;
		}
		
		// Both lookup exception types share one handler: log the error, print the stack trace, and
		// exit with status 1.
		if (excep != null) {
			logger.severe("Sorry, interface address " + interfaceAddress + " is invalid!!!, exiting ...");
			excep.printStackTrace();
			System.exit(1);
		}
	}
	
	public InetAddress getInterfaceAddressObj() {
		return interfaceAddress;
	}
	
	public String getInterfaceName() {
		return interfaceName;
	}
	
	public String getInterfaceAddress() {
		return interfaceAddress.getHostAddress();
	}
	
	public String getHostName() {
		return hostName;
	}
	
	/**
	 * For example, host "node1" and interface "eth0" give "node1-eth0".
	 */
	public String getHostAndInterfacePair() {
		return getHostName() + "-" + getInterfaceName();
	}
	
	public String getHostAndInterfaceNameAddressPair () {
		return getHostName() + "/" + getInterfaceAddress() + "(" + getInterfaceName() + ")";
	}
	
	@Override
	public String toString() {
		return "Net Config: Host=" + hostName + ", net interface (name/addr)=" + interfaceName + "/" + interfaceAddress.getHostAddress();
	}
	
	public static void main(String[] args) {
		ProtoNetworkInterface pn = new ProtoNetworkInterface();
		System.out.println(pn.toString());
	}
}
