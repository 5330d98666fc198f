/*
 * Listens on the multicast group and port defined by PingSender and logs each distinct ping ID
 * once as a receive event. The constructor joins the group, and run then loops on receive while
 * running stays true. IDs already seen are kept in receivedIDs so that repeats are not logged
 * again.
 */
package mil.bravinix.nrl.protosd.events;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.util.Hashtable;

public class PingReceiver extends Thread {

	/**
	 * Only the keys matter; the stored value just marks an ID as seen.
	 */
	Hashtable<Integer,Object> receivedIDs;

	InetSocketAddress group;
	boolean running = true;
	MulticastSocket s;

	EventCollection eventCollection;
	
	public PingReceiver(EventCollection eventCollection) {
		this.eventCollection = eventCollection;
		this.group = new InetSocketAddress(PingSender.PING_GROUP, PingSender.PING_PORT);
		try {
			this.s = new MulticastSocket(PingSender.PING_PORT);
			// A null interface leaves the choice of network interface to the system.
			this.s.joinGroup(this.group, null);
		} catch (IOException e) {
			e.printStackTrace();
		}

		receivedIDs = new Hashtable<Integer, Object>();
	}


	public void run() {
		while (running) {
			receive();		
		}
	}
	
	public void stopReceiving() {
		s.close();
		running = false;
	}
	
	public void receive() {
		byte buf[] = new byte[500];
		DatagramPacket recv = new DatagramPacket(buf, buf.length);
		try {
			s.receive(recv);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// A ping is its 4-byte ID alone. The mDNS messages on the same group and port are longer,
		// and a failed receive leaves the whole buffer's length.
		if (recv.getLength() != 4) {
			return;
		}

		ByteArrayInputStream bi = new ByteArrayInputStream(recv.getData());
		DataInputStream din = new DataInputStream(bi);
		int id = -1;
		try {
			// Reads the first four bytes big-endian, the layout DataOutputStream.writeInt uses in
			// PingSender.
			id = din.readInt();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Integer myID = id;
		// A duplicate or re-sent ID finds an entry here and is dropped.
		Object o = receivedIDs.get(myID);
		if (o == null) {
			eventCollection.storePingEvent(EventCollection.RECIEVE, id);
			receivedIDs.put(myID, buf);
		}
	}

}
