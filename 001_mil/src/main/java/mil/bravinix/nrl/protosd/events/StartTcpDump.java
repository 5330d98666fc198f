package mil.bravinix.nrl.protosd.events;

import mil.bravinix.nrl.protosd.config.ProtoNetworkInterface;

/**
 * 
 * Starts the tcpdump data collection in a separate thread from the main process
 * that utilized the services of the protosd-discovery-experiment.
 * 
 */
public class StartTcpDump {

	/** instance of tcpdump data collector. */
	TcpDump tcpdump;

	/** EventCollectionInfo. */
	EventCollection eventCollection;

	/**
	 * Constructor for StartTcpDump.
	 * 
	 * @param eventCollection
	 *            the eventCollection container.
	 */
	public StartTcpDump(EventCollection eventCollection) {
		this.eventCollection = eventCollection;
		tcpdump = new TcpDump(eventCollection);
		// Capture begins during construction; the thread reads tcpdump output and stores packet
		// events through eventCollection.
		tcpdump.start();
	}
	
	/**
	 * test method: captures on this host's interface as ProtoSD detects it. With tcpdump on, the
	 * collection starts the capture itself, so no second one is started here.
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {

		new EventCollection(true, new ProtoNetworkInterface().getHostAndInterfacePair(), true, Ping.NetMode.None, 500);

	}
}
