/*
 * Multicasts a 4-byte ping ID to the mDNS IPv4 group and port, and logs each send. run calls send
 * and then sleeps periodicity milliseconds, until stopSender clears running. The id counter is
 * static, so all senders in one JVM share one sequence, and it advances only after a successful
 * send.
 */
package mil.bravinix.nrl.protosd.events;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;

public class PingSender extends Thread {


	 int periodicity = 500;
	 public static final String PING_GROUP = "224.0.0.251";
	 public static final String PING_GROUP_IPV6 = "FF02::FB";
	 public static final int PING_PORT = 5353;
	InetAddress group;
	boolean running = true;
	static int id = 0;

	EventCollection eventCollection;


	public PingSender(EventCollection eventCollection, int periodicity) {
		this.periodicity = periodicity;
		this.eventCollection = eventCollection;
		try {
			this.group = InetAddress.getByName(PING_GROUP);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
	}
	
	public void run() {
		while (running) {
			try {
				send();
				// An interrupt only cuts the sleep short; the loop goes on while running is true.
				Thread.sleep(periodicity);
			} catch (InterruptedException e) {}
			
		}
	}
	public void stopSender() {
		running = false;
	}

	public void send() {
		try {
			ByteArrayOutputStream byteout = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(byteout);
			// Produces exactly the four bytes PingReceiver accepts; for example, id 1 becomes 00
			// 00 00 01.
			out.writeInt(id);		

			byte[] msg = byteout.toByteArray();
			out.close();
			
			DatagramPacket ping = new DatagramPacket(msg, msg.length, group, PING_PORT);
			MulticastSocket sock = new MulticastSocket();
			// A TTL of 10 limits the packet to ten router hops.
			sock.setTimeToLive(10);
			sock.send(ping);
			sock.close();
			eventCollection.storePingEvent(EventCollection.SND, id);
			id++;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
