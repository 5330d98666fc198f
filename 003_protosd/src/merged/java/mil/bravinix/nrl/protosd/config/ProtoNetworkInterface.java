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
 * Abstraction class to use to get the following network related information
 * 	1) Host name
 *  2) Network interface name and address
 */
public class ProtoNetworkInterface {
	
	private static final Logger logger = Logger.getLogger(ProtoNetworkInterface.class.getName());

	InetAddress interfaceAddress;
	String interfaceName;
	String hostName;
	
	public ProtoNetworkInterface(){
		detectInterface();
	}
	
	/**
	 * A null name falls back to auto-detection, the same as the no-argument constructor.
	 */
	public ProtoNetworkInterface(String interfaceName) {
		
		this.interfaceName = interfaceName;
		if( interfaceName != null ){
			setInterface();
		} else {
			detectInterface();
		}
	}
	
	/**
	 * The given address is kept as is, and the host name comes from that address. A
	 * SocketException ends the process with status 1.
	 */
	public ProtoNetworkInterface(InetAddress intaddr){
		
		Exception excep = null;
		
		try {
			interfaceAddress = intaddr;
			interfaceName = NetworkInterface.getByInetAddress(intaddr).getName();
			hostName = intaddr.getHostName();
			} catch (SocketException e) {
				excep = e;
			} 
		if( excep != null ){
			logger.severe("Interface name/address " + interfaceName + "/" + interfaceAddress + " is invalid!!!, exiting ...");
			excep.printStackTrace();
			System.exit(1);
		}
		
	}
	
	/**
	 * Uses the first IPv4 address of the named interface. If there is no such interface, it has
	 * only IPv6 addresses, or the lookup throws, the name itself is resolved below. Resolution
	 * failures exit with status 1.
	 */
	private void setInterface() {
	
		NetworkInterface netint = null;
		InetAddress netaddr = null;
		try {
			netint = NetworkInterface.getByName(interfaceName);
			if( netint != null ){
				List<InterfaceAddress> addrs = netint.getInterfaceAddresses();
				// use the first IPv4 address of the interface
				for( Iterator<InterfaceAddress> it = addrs.iterator(); it.hasNext(); ){
					
					InterfaceAddress addr = (InterfaceAddress) it.next();
					InetAddress netad = addr.getAddress();
					if( netad instanceof Inet4Address ){
						netaddr =netad;
						break;
					}
				}
			}
		} catch (SocketException e) {
		} 
		
		try {
			if( netaddr != null ){
				interfaceAddress = netaddr;
			} else {
				interfaceAddress = InetAddress.getByName( interfaceName );
			}			
			} catch (UnknownHostException e) {
				logger.severe("Interface address " + interfaceAddress + " is invalid!!!, exiting ...");
				e.printStackTrace();
				System.exit(1);
			} 
		
		try {
			// Unlike the other paths, the host name here is the machine's local host name, not a
			// lookup of the interface address.
			hostName = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			logger.severe("Can't get local host name !!!");
			e.printStackTrace();
			System.exit(1);	
		}
		
	}
	
	/**
	 * Starts from the local host address. If no interface carries it, the address from
	 * ActiveNetworkInterface is used instead. Any failure ends the process with status 1.
	 */
	private void detectInterface() {
				
		Exception excep = null;		
		try {
			interfaceAddress = InetAddress.getLocalHost();
			NetworkInterface netint = null;
			
			netint = NetworkInterface.getByInetAddress(interfaceAddress);
			// A null network interface means the local host address isn't configured on any interface;
			// fall back to the active interface.
			
			if( netint == null ){
				
				System.out.println("Cannot find interface for localhost address....");
				
				try {
					interfaceAddress = ActiveNetworkInterface.getActiveInterface();
					netint = NetworkInterface.getByInetAddress(interfaceAddress);
					// A null interface for the fallback address is handled like a lookup failure,
					// so both end in the one UnknownHostException below.
					if( netint == null ){
						throw new IOException();
					}
				} catch (IOException e) {
					throw new UnknownHostException("Default Address + " + interfaceAddress + " does not have a valid network interface (fix by editing /etc/hosts) ... And I tried traceroute but you are not connected. Please fix one or the other ...");
				}
				
			}
				// netint is non-null here because both null cases throw above.
				interfaceName = netint.getName();
				hostName = interfaceAddress.getHostName();
			} catch (UnknownHostException e) {
				excep = e;
			} catch (SocketException e) {
				excep = e;
			}
		if( excep != null ){
			logger.severe("Sorry, interface address " + interfaceAddress + " is invalid!!!, exiting ...");
			excep.printStackTrace();
			System.exit(1);
		}
		
	}
	
	public InetAddress getInterfaceAddressObj(){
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
	 * For example, "myhost-eth0".
	 */
	public String getHostAndInterfacePair(){
		return getHostName() + "-" + getInterfaceName();
	}
	
	public String getHostAndInterfaceNameAddressPair(){
		return getHostName() + "/" + getInterfaceAddress() + "(" + getInterfaceName() + ")";
	}
	
	public String toString() {
		
		return 	"Net Config: Host=" + hostName + ", net interface (name/addr)=" + interfaceName + "/" + interfaceAddress.getHostAddress() ;		
	}

}
