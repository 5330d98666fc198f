package mil.bravinix.nrl.protosd.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;

import mil.bravinix.nrl.protosd.api.imp.DiscoveryInstanceTracker;

/**
 * Replaces the group and port callers pass in with the address of the current discovery instance
 * from DiscoveryInstanceTracker, or with the DEFAULT_MDNS_* values when none is set. The socket is
 * registered under that address so that leaveGroup and send use it later.
 */
public class MulticastSocket extends java.net.MulticastSocket {
	

	/**
	 * Used as a default group address when using legacy API where "joinGroup" method is called without specifying
	 * a SocketAddress
	 */
	public static String DEFAULT_MDNS_MC_ADDRESS = "224.0.1.186";
	public static int DEFAULT_MDNS_MC_PORT = 5353;
	public static int DEFAULT_MDNS_TTL = 7;
	
	
	/**
	 * Sets the default mDNS group address.
	 * 
	 * @param mcGroupAddress the group address, e.g "224.2.2.3"
	 */
	public static void setMdnsGroupAddress(String mcGroupAddress) {
		// Read at each join, so only later joins see it; sockets that are already registered keep
		// their address.
		DEFAULT_MDNS_MC_ADDRESS = mcGroupAddress;
	}
	public MulticastSocket() throws IOException {
		super();
	}
	
	/**
	 * The port argument is not used; the socket binds to the port of the current discovery
	 * instance's address, or to DEFAULT_MDNS_MC_PORT when none is set.
	 */
	public MulticastSocket(int port) throws IOException {
		super(DiscoveryInstanceTracker.getCurrentDiscoveryInstanceMulticastSocketAddress() == null ? DEFAULT_MDNS_MC_PORT
				: DiscoveryInstanceTracker.getCurrentDiscoveryInstanceMulticastSocketAddress().getPort());
	}
	
	public MulticastSocket(SocketAddress socketAddress) throws IOException {
		super(socketAddress);
	}
	
	/**
	 * The inetAddress argument is not used; the group joined always comes from the tracker or the
	 * defaults.
	 */
	@Override
	public void joinGroup(InetAddress inetAddress) throws IOException {
		InetAddress inetAddressForSocket;
		
		InetSocketAddress inetSockAddress = DiscoveryInstanceTracker.getCurrentDiscoveryInstanceMulticastSocketAddress();
		
		
		if (inetSockAddress != null) {
			/**
			 * The Discovery Instance Id has been set, so we need to add this socket to the group/port associated with that Instance Id
			 */
			inetAddressForSocket = inetSockAddress.getAddress();			
			DiscoveryInstanceTracker.register(this, inetSockAddress);
			
		} else {
			/**
			 * Just ignore the setting of a discovery instance id and use the default address/port
			 */
			inetAddressForSocket = InetAddress.getByName(DEFAULT_MDNS_MC_ADDRESS);
			DiscoveryInstanceTracker.register(this, new InetSocketAddress(DEFAULT_MDNS_MC_ADDRESS, DEFAULT_MDNS_MC_PORT));
		}
		
		super.joinGroup(inetAddressForSocket);
	}
	
	@Override
	public void leaveGroup(InetAddress inetAddress) throws IOException {
		
		// Leaves the group recorded at join time rather than the one passed in.
		InetSocketAddress inetSockAddress = DiscoveryInstanceTracker.getSocketMulticastSocketAddress(this);
	
		//TODO: May need to add something that de-registers the socket ????
		
		super.leaveGroup(inetSockAddress.getAddress());
		
	}
	
	@Override
	public void joinGroup(SocketAddress socketAddress, NetworkInterface networkInterface) throws IOException {
		InetSocketAddress inetSockAddress = DiscoveryInstanceTracker.getCurrentDiscoveryInstanceMulticastSocketAddress();
		InetSocketAddress inetAddressForSocket;
		
		if (inetSockAddress != null) {
			/**
			 * User has set the Discovery Instance Id so we will join the socket to that group and register that group as the one that is associated with this socket 
			 */
			inetAddressForSocket = inetSockAddress;
		} else {
			/**
			 * Just use the default when the Discovery Instance Id is not set
			 */
			inetAddressForSocket = new InetSocketAddress(DEFAULT_MDNS_MC_ADDRESS, DEFAULT_MDNS_MC_PORT);
		}
		// Registered only after the join succeeds, so a failed join leaves no mapping behind.
		super.joinGroup(inetAddressForSocket, networkInterface);
		DiscoveryInstanceTracker.register(this, inetAddressForSocket);
	}
	
	@Override
	public void leaveGroup(SocketAddress socketAddress, NetworkInterface networkInterface) throws IOException {
		InetSocketAddress inetSockAddress = DiscoveryInstanceTracker.getSocketMulticastSocketAddress(this);
		super.leaveGroup(inetSockAddress, networkInterface);
	}
	
	@Override
	public void setTimeToLive(int ttl) throws IOException {
		super.setTimeToLive(ttl);
	}

	@Override
	public int getTimeToLive() throws IOException {
		return super.getTimeToLive();
	}
	
	/**
	 * For a registered socket the packet's address and port are overwritten in place, so the
	 * caller's destination is discarded. Unregistered sockets send the packet as addressed.
	 */
	@Override
	public void send(DatagramPacket datagramPacket) throws IOException {
		InetSocketAddress inetSockAddress = DiscoveryInstanceTracker.getSocketMulticastSocketAddress(this);
		
		if (inetSockAddress != null) {
			datagramPacket.setAddress(inetSockAddress.getAddress());
			datagramPacket.setPort(inetSockAddress.getPort());
			super.send(datagramPacket);
		} else {
			super.send(datagramPacket);
		}
	}
	
}
