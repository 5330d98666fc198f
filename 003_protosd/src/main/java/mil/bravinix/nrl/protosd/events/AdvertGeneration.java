/*
 * Runs a command-line advertisement generator. The constructor passes the arguments to the
 * inherited initCommands, which parses options and calls createDiscoverySystem to build ProtoSD
 * and fetch its discovery instance and registration object. Only after that does it call
 * startEvents to replay the event file. Each timer firing in the parent calls
 * getNextServiceAdvert, which builds a UDP service endpoint named after the discovery instance and
 * the running service count. The three fields are written once in createDiscoverySystem and read
 * back through the getters the parent relies on.
 */
package mil.bravinix.nrl.protosd.events;

import mil.bravinix.nrl.protosd.ProtoSD;
import mil.bravinix.nrl.protosd.api.imp.DiscoveryInstance;
import mil.bravinix.nrl.protosd.api.MDNSTxtField;
import mil.bravinix.nrl.protosd.api.ServiceInfoEndpoint;
import mil.bravinix.nrl.protosd.api.ServiceRegistration;
import mil.bravinix.nrl.protosd.api.exception.InitializationException;
import mil.bravinix.nrl.protosd.api.exception.ServiceInfoException;

/**
 * 
 * Generates advertisements, via SingleTimer
 *  
 *
 */
public class AdvertGeneration extends Advertiser {
    
        /**
         * These stay null until createDiscoverySystem runs, and startEvents and every timeout read
         * them through the getters.
         */
        ProtoSD protoSD = null;
        DiscoveryInstance discoveryInstance;
        ServiceRegistration serviceRegistration;
        
        /**
         * Constructor
         * 
         * @param args commandline arguments
         */
	public AdvertGeneration(String[] args){
            super.initCommands(args);
            // Must follow initCommands, because startEvents reads getProtoSD() and eventFile, both
            // of which are set there.
            startEvents();
	}
	
        @Override
        public ServiceInfoEndpoint getNextServiceAdvert(){
            
            // serviceCount is incremented in timeout before this call, so for an instance named
            // "node" the first advert is "nodeService1" and the next is "nodeService2".
            String serviceName = discoveryInstance.getName() + "Service" + serviceCount;        
            MDNSTxtField txt = null;
            
            try {
                // The TXT record carries the endpoint identifier key, and a parse failure ends the
                // process with status 1.
                txt = new MDNSTxtField(ServiceInfoEndpoint.ENDPOINT_IDENTIFIER + "=" + "224.5.6.7");
            } catch (InitializationException e1) {
                System.err.println("Can't parse text field .... ");
                e1.printStackTrace();
                System.exit( 1 );
            }
                
            ServiceInfoEndpoint endpoint = null;	
            try {
                // Every advert uses the same type, domain, port 8888 and TXT field, and only the
                // name changes from one timeout to the next.
                endpoint = new ServiceInfoEndpoint(protoSD, serviceName, "_normvoip._udp", "local", 8888, txt);
            } catch (ServiceInfoException e) {
                System.err.println("What is going on? Cannot create service....");
                e.printStackTrace();
            }	
            return endpoint;
        }
        
        @Override
	public void createDiscoverySystem(){
            
            Throwable err = null;

            try {
                System.out.println("Creating ProtoSD");
                protoSD = new ProtoSD(parser, true, false);
                discoveryInstance = protoSD.getDiscoveryInstance();
                serviceRegistration = discoveryInstance.getServiceRegistration();
                // An event collection is required because the event file name is stored as its
                // metadata. The RuntimeException thrown without one is not an
                // InitializationException, so it escapes this catch and propagates out through
                // initCommands and the constructor.
                if( protoSD.getEventCollection() != null ){
                    protoSD.getEventCollection().storeMetaData("File: " + eventFile);
                } else {
                    throw new RuntimeException("You must enable ProtoSD events to use this class");
                }
                
            } catch (InitializationException e) {              
                err = e;
            }
                        
            // Initialization failures are printed and end the process with status 1, so the fields
            // are never left null for later calls.
            if( err != null ){
                System.out.println("Unrecoverable error for starting the event generator:");
                err.printStackTrace();
                System.exit( 1 );
            }
	}
        
    
        /**
         * Gets handle to the ProtoSD object
         * 
         * @return reference to the ProtoSD object
         */
        @Override
        public ProtoSD getProtoSD() {
            return protoSD;
        }
    
        /**
         * Gets handle to the DiscoveryInstance object
         * 
         * @return reference to the DiscoveryInstance object
         */
        @Override
        public DiscoveryInstance getDiscoveryInstance(){
            return discoveryInstance;
        }
    
        /**
         * Gets handle to the ServiceRegistration object
         * 
         * @return reference to the ServiceRegistration object
         */
        @Override
        public ServiceRegistration getServiceRegistration(){
            return serviceRegistration;
        }
 
    /**
     * Entry point for the AdvertGeneration class
     * 
     * @param args commandline arguments
     * 
     * @throws java.lang.Exception
     */
    public static void main(String[] args) throws Exception {
		
        new AdvertGeneration(args);
		
    }
}
