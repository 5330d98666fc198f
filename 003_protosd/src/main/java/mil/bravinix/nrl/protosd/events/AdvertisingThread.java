/*
 * Registers one service endpoint off the caller's thread. run records an advertising event, calls
 * register, and on success records an advertised event and prints the endpoint's TXT field. Events
 * are stored only when ProtoSD has an event collection.
 */
package mil.bravinix.nrl.protosd.events;

import mil.bravinix.nrl.protosd.ProtoSD;
import mil.bravinix.nrl.protosd.api.ServiceInfoEndpoint;
import mil.bravinix.nrl.protosd.api.ServiceRegistration;
import mil.bravinix.nrl.protosd.api.exception.ServiceInfoException;
import mil.bravinix.nrl.protosd.api.exception.ServiceLifeCycleException;

public class AdvertisingThread extends Thread {
    
    /**
     * Set once in the constructor and read only by run, so each thread instance advertises a
     * single endpoint.
     */
    ProtoSD protoSD;
    ServiceInfoEndpoint info;
    ServiceRegistration serviceRegistration;

    public AdvertisingThread(ProtoSD protoSD, ServiceInfoEndpoint info, ServiceRegistration serviceRegistration){
        this.protoSD = protoSD;
        this.info = info;
        this.serviceRegistration = serviceRegistration;
    }

    /**
     * The two event records bracket the register call. If register throws, the trace is printed
     * and run returns, so no ADVERTISED record or success message is written for that endpoint.
     */
    public void run() {

        System.out.println("Service" + info.getServiceName() + " is being registered");
        if( protoSD.getEventCollection() != null ){
            protoSD.getEventCollection().storeDiscoveryEvent(
                    EventCollection.ADVERTISING_MODE,
                    EventCollection.PROTOSD_DISCOVERY_TYPE,
                    info.getServiceName(),
                    info.getPacketLevelID(),
                    info.toPrintableString());                    
        }

        try {
            serviceRegistration.register( info );
        } catch (ServiceLifeCycleException e) {
            e.printStackTrace();
            return;
        } catch (ServiceInfoException e) {
            e.printStackTrace();
            return;
        }
        
        if( protoSD.getEventCollection() != null ){
            protoSD.getEventCollection().storeDiscoveryEvent(
                    EventCollection.ADVERTISED_MODE,
                    EventCollection.PROTOSD_DISCOVERY_TYPE,
                    info.getServiceName(),
                    info.getPacketLevelID(),
                    info.toPrintableString());                    
        }
            
        System.out.println("Service" + info.getServiceName() + " registered, info = " + info.getTxtField().toString());
                
    }
    
}
