package mil.bravinix.nrl.protosd.events;

public class StartTcpDump {

	TcpDump tcpdump;
	EventCollection eventCollection;
	
	/**
	 * The constructor starts the capture thread immediately.
	 */
	public StartTcpDump(EventCollection eventCollection) {
		this.eventCollection = eventCollection;
		tcpdump = new TcpDump(eventCollection);
		tcpdump.start();
	}
	
	
	public static void main(String[] args) throws Exception {

		
		new StartTcpDump(new EventCollection(true, "test-interface"));
		
	}
	
}
