/*
 * Keeps process-wide static maps from discovery instances and from multicast sockets to their
 * multicast group addresses, plus one current discovery instance.
 * getCurrentDiscoveryInstanceMulticastSocketAddress joins the two by looking up the address
 * registered for whichever instance was last set as current. It returns null when that instance
 * was never registered or has since been removed.
 */
package mil.bravinix.nrl.protosd.api.imp;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import mil.bravinix.nrl.protosd.net.MulticastSocket;

public class DiscoveryInstanceTracker {

	private static Map<DiscoveryInstance, InetSocketAddress> sdMCMappings = Collections.synchronizedMap(new HashMap<DiscoveryInstance, InetSocketAddress>());
	private static Map<MulticastSocket, InetSocketAddress> socketMCMappings = Collections.synchronizedMap(new HashMap<MulticastSocket, InetSocketAddress>());
	/**
	 * Until it is set, the current-address lookup passes null to the HashMap, which allows a null
	 * key and yields null.
	 */
	private static DiscoveryInstance currentDiscoveryInstance;

	public synchronized static void register(DiscoveryInstance sdInstance, InetSocketAddress inetSocketAddress) {
		sdMCMappings.put(sdInstance, inetSocketAddress);
	}
	
	public synchronized static void register(MulticastSocket socket, InetSocketAddress inetSocketAddress) {
		socketMCMappings.put(socket, inetSocketAddress);
	}
	
	public static InetSocketAddress getSocketMulticastSocketAddress(MulticastSocket socket) {
		return socketMCMappings.get(socket);
	}
	
	public static void setCurrentDiscoveryInstance(DiscoveryInstance sdInstance) {
		currentDiscoveryInstance = sdInstance;
	}
	
	public static DiscoveryInstance getCurrentDiscoveryInstance() {
		return currentDiscoveryInstance;
	}
	
	public static InetSocketAddress getCurrentDiscoveryInstanceMulticastSocketAddress() {
		return sdMCMappings.get(currentDiscoveryInstance);
	}
	
	public synchronized static void remove(DiscoveryInstance sdInstance) {
		sdMCMappings.remove(sdInstance);
	}

}
