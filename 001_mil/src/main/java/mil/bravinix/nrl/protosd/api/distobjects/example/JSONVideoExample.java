package mil.bravinix.nrl.protosd.api.distobjects.example;

import java.net.InetAddress;

import mil.bravinix.nrl.protosd.api.distobjects.SDInstance;
import mil.bravinix.nrl.protosd.api.distobjects.SDObjectFactory;
import mil.bravinix.nrl.protosd.api.distobjects.SDPropertyValues;
import mil.bravinix.nrl.protosd.net.MulticastSocket;

/**
 * Runs as "Server" to advertise two JSON adverts, or as "Client" to discover them and filter them
 * by JSONPath.
 */
public class JSONVideoExample implements DiscoverableJSONListener {
	public JSONMediaAPI jsonMediaAPI;
	public volatile int advertsDiscovered = 0;

	
	String imageExampleMetadata =
	   
	 	      "{\n" +
	 	      " \"file\": \"videostream.mpg\",\n" +
	 	      " \"timestamp\": 1382726691,\n" +
	 	      " \"topic\": \"World Tour\",\n" +
	 	      " \"mime\": \"video/mpeg\"\n" +
	 	      " }";

	String londonExampleGPS =
	 	      "{\n" +
	 	      " \"gps\": {\n" +
	 	      " \"latitude\": \"51.52\",\n" +
	 	      " \"longitude\": \"-0.1\"\n" +
	 	      " }}";
	
	/**
	 * Against the queries below, London (51.52, -0.1) passes both. New York (40.67, 73.94) fails
	 * the London query because latitude is 50 or less, and passes the broad one.
	 */
	String newYorkExampleGPS =
	 	      "{\n" +
	 	      " \"gps\": {\n" +
	 	      " \"latitude\": \"40.6700\",\n" +
	 	      " \"longitude\": \"73.9400\"\n" +
	 	      " } }";
	
	// JSON path expressions used later (1st selects only examples near London, 2nd anything near East coast of USA or Britain)
	String jsonPathQueryLondon = "$..[?(@.latitude>50 & @.latitude<55 & @.longitude>-1 & @.longitude<10)]";
	String jsonPathQueryAll =  "$..[?(@.latitude>40 & @.latitude<55 & @.longitude>-1 & @.longitude<80)]";

	
	public JSONVideoExample() throws Exception {
		
		// A static default, so it must be set before SDObjectFactory.create builds the sockets. It
		// affects every later socket in the process.
		MulticastSocket.DEFAULT_MDNS_MC_ADDRESS = "239.255.255.255";
		
		SDPropertyValues config = new SDPropertyValues();
		config.setTtl(60000L);
		config.setRai(2000L);
		config.setNumra(-1);
		config.setSci(1000L);
		config.setNumscm(3);
		config.setCgiStr("100,200,400,800,1600");
		// Loopback allows a client on the same host to see this host's own adverts.
		config.setLoopback(true);
		config.setDuplicates(true);

		InetAddress localBindAddress = InetAddress.getLocalHost();
		jsonMediaAPI = (JSONMediaAPI) SDObjectFactory.create(SDInstance.SDS_SYSTEM.INDI, localBindAddress, config, JSONMediaAPI.class);
	}
	
	/** Example of how to listen for JSON adverts */
	public void listen() throws Exception {
		jsonMediaAPI.addDiscoverableJsonListener(this);
	}

	@Override
	public synchronized void jsonAdvertAdded(JSONDiscoverableObject jsonDiscoverableObject) {
		advertsDiscovered++;
		System.out.println("Service Added : " + jsonDiscoverableObject.getServiceInfo().getServiceName());
	}

	@Override
	public void jsonAdvertRemoved(JSONDiscoverableObject jsonDiscoverableObject) {
		System.out.println("Service Removed : " + jsonDiscoverableObject.getServiceInfo().getServiceName());
	}

	/** An example program showing how to listen for and advertise JSON advertisements. */
	public static void main(String[] args) throws Exception {	
		if (args.length > 0 && args[0].equals("Server")) { // Server / advertiser provides metadata in its TXT field associated with whatever it is it is advertising
			JSONVideoExample norm = new JSONVideoExample();
			// Both adverts share one multicast address and port. They differ only by service name
			// and GPS TXT values.
			JSONDiscoverableObject london = new JSONDiscoverableObject(norm.jsonMediaAPI, "London", "224.1.2.3", 8786, 
					norm.imageExampleMetadata, norm.londonExampleGPS);
			JSONDiscoverableObject newyork = new JSONDiscoverableObject(norm.jsonMediaAPI, "New York", "224.1.2.3", 8786, 
					norm.imageExampleMetadata, norm.newYorkExampleGPS);
			norm.jsonMediaAPI.advertise(newyork);
			norm.jsonMediaAPI.advertise(london);
		} else if (args.length > 0 && args[0].equals("Client")) { // Client / listener listens for services / resources and does a JSON path expression to only match certain ones
	
			JSONVideoExample norm = new JSONVideoExample();
			norm.listen();
			System.out.println("Waiting ... (did you run your server?)");
			// Counts only added callbacks. The client waits until two have arrived, so with fewer
			// adverts it never continues.
			while (norm.advertsDiscovered < 2) {
				Thread.yield();
			}
			
			// We should have 2 adverts, but let's see if we can filter based on local areas of interest (London)
			JSONDiscoverableObject[] jsonObjects = norm.jsonMediaAPI.getAdvertsMatchingJSONPath(norm.jsonPathQueryLondon);
			
			System.out.println("Query Result for Adverts near London");			
			System.out.println("====================================");
			for (JSONDiscoverableObject jsonObject : jsonObjects) {
				System.out.println(jsonObject.toString());
			}
 
			// Can be more sophisticated with our query and actually do a broader search to get both London and New York
			jsonObjects = norm.jsonMediaAPI.getAdvertsMatchingJSONPath(norm.jsonPathQueryAll);
			System.out.println("\nQuery for anything in Britain and East Coast and more...");
			System.out.println("========================================================");
			for (JSONDiscoverableObject jsonObject : jsonObjects) {
				System.out.println(jsonObject.toString());
			}
			// Exits explicitly so the process ends even if discovery threads are still running.
			System.exit(0);

		} else {
			System.err.println("USAGE:    Client:  NormExample Client\n" +
					"   Client:  NormExample Server");
			System.exit(1);
		}
	}

}
