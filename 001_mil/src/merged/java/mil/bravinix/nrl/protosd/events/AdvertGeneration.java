package mil.bravinix.nrl.protosd.events;

import mil.bravinix.nrl.protosd.ProtoSD;
import mil.bravinix.nrl.protosd.api.MDNSTxtField;
import mil.bravinix.nrl.protosd.api.ServiceInfoEndpoint;
import mil.bravinix.nrl.protosd.api.ServiceRegistration;
import mil.bravinix.nrl.protosd.api.exception.InitializationException;
import mil.bravinix.nrl.protosd.api.exception.ServiceInfoException;
import mil.bravinix.nrl.protosd.api.imp.DiscoveryInstance;

/**
 * This class generates service advertisements in accordance with the trigger file
 * supplied
 * 
 */

public class AdvertGeneration extends Advertiser {
	
	ProtoSD protoSD = null;
	DiscoveryInstance discoveryInstance;
	ServiceRegistration serviceRegistration;

	/**
	 * initCommands() parses the arguments and calls createDiscoverySystem(). It must run before
	 * startEvents(), which reads getProtoSD().
	 */
	public AdvertGeneration(String[] args) {
		super.initCommands(args);
		super.startEvents();
	}

	@Override
	public ServiceInfoEndpoint getNextServiceAdvert() {
		// serviceCount is raised before this is called, so the first advert from the JmDNS
		// instance is named "JmDNSService1".
		String serviceName = discoveryInstance.getName() + "Service" + serviceCount;
		MDNSTxtField txt = null;
		try {
			// Every advert uses the same endpoint text, type "_normvoip._udp", domain "local" and
			// port 8888. Only the name changes.
			txt = new MDNSTxtField(ServiceInfoEndpoint.ENDPOINT_IDENTIFIER + "=224.5.6.7");
		} catch (InitializationException e) {
			System.err.println("Can't parse text field .... ");
			e.printStackTrace();
			System.exit(1);
		}
		ServiceInfoEndpoint endpoint = null;
		try {
			endpoint = new ServiceInfoEndpoint(protoSD, serviceName, "_normvoip._udp", "local", 8888, txt);
		 } catch (ServiceInfoException e) {
			 System.err.println("What is going on? Cannot create service....");
			 e.printStackTrace();
			}
		// This is null if the endpoint could not be built.
		return endpoint;
	}

	@Override
	public void createDiscoverySystem()  {
		Throwable err = null;
		try {
			System.out.println("Creating ProtoSD");
			protoSD = new ProtoSD(parser, true, false);
			discoveryInstance = protoSD.getDiscoveryInstance();
			serviceRegistration = discoveryInstance.getServiceRegistration();
			// Events must be enabled. This RuntimeException is not caught by the handler below, so
			// it propagates out of the constructor.
			if (protoSD.getEventCollection() == null) {
				throw new RuntimeException("You must enable ProtoSD events to use this class");
			}
			protoSD.getEventCollection().storeMetaData("File: " + eventFile);
		} catch (InitializationException e) {
			err = e;
		}
		if (err != null) {
			System.out.println("Unrecoverable error for starting the event generator:");
			err.printStackTrace();
			System.exit(1);
		}
	}


	public ProtoSD getProtoSD() {
		return protoSD;
	}
	public DiscoveryInstance getDiscoveryInstance() {
		return discoveryInstance;
	}
	public ServiceRegistration getServiceRegistration() {
		return serviceRegistration;
	}
	
	public static void main(String[] args) throws Exception {
		new AdvertGeneration(args);
	}



}
