/*
 * Starts this node's multicast ping threads. Depending on the mode, it creates and starts a
 * PingReceiver, a PingSender, both, or neither, and all of them log to the same EventCollection.
 */
package mil.bravinix.nrl.protosd.events;

public class Ping {

	public enum NetMode {Sender, Receiver, Both, None};
	NetMode mode;
	PingSender sender;
	PingReceiver receiver;
	EventCollection eventCollection;
	
	/**
	 * The periodicity is only used by the sender, as its sleep in milliseconds between pings.
	 */
	public Ping(NetMode mode, EventCollection eventCollection, int periodicity) {
		
		this.mode = mode;
		this.eventCollection = eventCollection;
		
		if (mode == NetMode.Receiver || mode == NetMode.Both) {
			receiver = new PingReceiver(eventCollection);
			receiver.start();
		}
		if (mode == NetMode.Sender || mode == NetMode.Both) {
			sender = new PingSender(eventCollection, periodicity);
			sender.start();
		}
	
	}
	
	
	
	
}
