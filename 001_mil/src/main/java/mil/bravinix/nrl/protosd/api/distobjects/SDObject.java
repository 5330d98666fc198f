package mil.bravinix.nrl.protosd.api.distobjects;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import mil.bravinix.nrl.protosd.api.DiscoverableObjectListener;
import mil.bravinix.nrl.protosd.api.ServiceInfo;
import mil.bravinix.nrl.protosd.api.ServiceInfoEndpoint;
import mil.bravinix.nrl.protosd.api.ServiceInfoListener;
import mil.bravinix.nrl.protosd.api.exception.ServiceInfoException;
import mil.bravinix.nrl.protosd.api.exception.ServiceLifeCycleException;

/**
 * 
 * <p>This class can be extended to create a discoverable object. It is the entry
 * point for other clients to discover this on the network</p>
 * 
 */
public abstract class SDObject implements ServiceInfoListener {
    
    private static final Logger logger = Logger.getLogger(SDObject.class.getName());
    
    /**
     * Each object gets five worker threads, used for removals and removal notifications.
     */
    protected final ExecutorService executor = Executors.newFixedThreadPool(5);
    
    protected Vector<DiscoverableObjectListener> discoverableObjectListeners;
    
    private String sdIdentifier; 
    protected SDInstance sdInstance;

    protected SDPropertyValues sdPropertyValues;

    
    
    /**
     * Constructor inititalizing the class with the SDS instance and the default service interfaces
     * @param sdInstance
     */
    protected SDObject(SDInstance sdInstance){
    	this.sdInstance = sdInstance;
        // This is read from the package field of the instance. It is null when the instance was
        // built from a ProtoSD.
        sdPropertyValues = sdInstance.sdPropertyValues;
        discoverableObjectListeners = new Vector<DiscoverableObjectListener>();
    }
    
    /**
	 * Retrieves the associated SDPropertyValues
	 * @return {@link SDPropertyValues}
	 */
    public SDPropertyValues getSDPropertyValues(){
    	return sdPropertyValues;
    }
    
    /**
     * Retrieves the identifier associated to this instance
     * @return identifier
     */
    public String getSdIdentifier() {
        return sdIdentifier;
    }

    /**
     * Sets the identifier associated to this instance
     * @param identifier
     */
    void setSdIdentifier(String identifier) {
        this.sdIdentifier = identifier;
    }
    
    /**
     * This stops all protocol handling and shuts down 
     * gracefully
     */
    public void close(){
       sdInstance.close();
       // Removals already handed over still run; the worker threads then end.
       executor.shutdown();
    }
    
    /**
     * This method returns the {@link SDInstance} associated to
     * this class
     * @return sdInstane
     */
    public SDInstance getSDInstance(){
    	return sdInstance;
    }
    
    /**
     * <p>This adds an advertisement to the service discovery system.</p>
     * 
     * @param discoverableObject
     */
    public synchronized void advertise(DiscoverableObject discoverableObject) throws ServiceInfoException, ServiceLifeCycleException {
	ServiceInfo serviceInfo = discoverableObject.getServiceInfo();
        // Anything other than a ServiceInfoEndpoint is refused with an exception on the calling
        // thread.
        if(serviceInfo instanceof ServiceInfoEndpoint){
            sdInstance.advertise((ServiceInfoEndpoint)serviceInfo);
        } else {
            throw new ServiceInfoException("You must pass a ServiceInfoEndpoint class to advertise a service - ServiceInfo provided!!");
        }
    }
    
    /**
     * <p>This method removes a {@link DiscoverableObject} and stops
     * its advertisement on the network.</p>
     * 
     * @param discoverableObject
     */
    public void remove( DiscoverableObject discoverableObject ) throws ServiceLifeCycleException, ServiceInfoException {
	final ServiceInfo serviceInfo = discoverableObject.getServiceInfo();
	// Removal runs on the executor, so this returns before unregistering finishes. Failures are
	// only logged and never reach the caller.
	executor.execute(new Runnable() {
	    public void run() {
		if(serviceInfo instanceof ServiceInfoEndpoint){
		    try {
			sdInstance.removeAdvertisement((ServiceInfoEndpoint)serviceInfo);
		    } catch (ServiceLifeCycleException e) {
			logger.log(Level.SEVERE, "ServiceLifeCycleException caught", e);
                        e.printStackTrace();
		    } catch (ServiceInfoException e) {
			logger.log(Level.SEVERE, "ServiceInfoException caught", e);
                    }
		} else {
		    logger.log(Level.SEVERE, "You must pass a ServiceInfoEndpoint object to remove a service - ServiceInfo provided instead");
		}
	    }
	});
    }
    
    /* (non-Javadoc)
     * @see mil.bravinix.nrl.protosd.api.ServiceInfoListener#serviceAdded(mil.bravinix.nrl.protosd.api.ServiceInfo)
     */
    public void serviceAdded(ServiceInfo serviceInfo) {
        logger.fine("Advert Discovered - " +  serviceInfo.toPrintableString());
        // Listeners are not told here; only serviceResolved and serviceRemoved notify them.
        serviceInfo.resolve();
    }

    
    /* (non-Javadoc)
     * @see mil.bravinix.nrl.protosd.api.ServiceInfoListener#serviceRemoved(mil.bravinix.nrl.protosd.api.ServiceInfo)
     */
    public void serviceRemoved(ServiceInfo serviceInfo) {
        logger.finer("serviceInfo: " + serviceInfo);
        
        // The object is looked up once before dispatch, so every listener receives the same
        // object.
        final DiscoverableObject discoverableObject = getDiscoverableLookup().getDiscoverableFor(this, serviceInfo);

        for(final DiscoverableObjectListener listener: discoverableObjectListeners){
            // Each listener is called on the executor, so removal callbacks run on pool threads in
            // no fixed order.
            executor.execute(new Runnable() {
                public void run() {
                    listener.discoverableObjectRemoved(discoverableObject);                    
                }
            });
        }
        
    }

    
    /* (non-Javadoc)
     * @see mil.bravinix.nrl.protosd.api.ServiceInfoListener#serviceResolved(mil.bravinix.nrl.protosd.api.ServiceInfoEndpoint)
     */
    public void serviceResolved(ServiceInfoEndpoint serviceInfoEndpoint) {
        if(logger.getLevel() == Level.FINE){
            logger.log(Level.FINE, "serviceResolved: " + serviceInfoEndpoint);
        }
        
        // Listeners are called on the caller's thread in list order. An exception from the lookup
        // or from any listener ends the loop and is only logged, so later listeners miss this
        // event.
        try {
            DiscoverableObject discoverableObject = getDiscoverableLookup().getDiscoverableFor(this, serviceInfoEndpoint);
            for(DiscoverableObjectListener listener: discoverableObjectListeners) {
                listener.discoverableObjectAdded(discoverableObject);
            }
            
        } catch(Exception e) {
            logger.log(Level.SEVERE, "Exception caught resolving a service!", e);
        }
    }

    
    /**
     * This adds an event listener to the DiscoverableObjects that are added or removed.
     * 
     * @param listener
     */
    public void addDiscoverableObjectListener(DiscoverableObjectListener listener){
        // Duplicates, judged by equals, are ignored.
        if(!discoverableObjectListeners.contains(listener)){
            discoverableObjectListeners.add(listener);
        }
    }
    
    /**
     * This removes the event listener to the DiscoverableObjects that are added or removed.
     * 
     * @param listener
     */
    public void removeDiscoverableObjectListener(DiscoverableObjectListener listener){
        discoverableObjectListeners.remove(listener);
    }
    
    /**
     * This retrievies all the available services as {@link DiscoverableObject}
     * 
     * @return array of {@link DiscoverableObject}
     */
    public DiscoverableObject[] getAllServices() {
        ServiceInfoEndpoint[] serviceArray = sdInstance.getProtoSD().getServiceCache().getServiceInfoList();
        ArrayList<DiscoverableObject> discoverableArray = new ArrayList<DiscoverableObject>();
        for(ServiceInfoEndpoint serviceInfoEndpoint: serviceArray) {
            DiscoverableObject discoverableObject = getDiscoverableLookup().getDiscoverableFor(this, serviceInfoEndpoint);
            // Endpoints with no matching object are left out, so the result can be shorter than
            // the cache list.
            if(discoverableObject != null){
                discoverableArray.add(discoverableObject);
            }
        }
        
        DiscoverableObject[] doArray = new DiscoverableObject[discoverableArray.size()];
        int i = 0;
        for(DiscoverableObject obj: discoverableArray){
            doArray[i] = obj;
            i++;
        }
        return doArray;
    }
    
    /**
     * Loop through the list of services and create the corresponding
     * DiscoverableObject
     * 
     * @param serviceInfoEndpoints
     * @return
     */
    protected DiscoverableObject[] getObjectsForServiceList(List<ServiceInfoEndpoint> serviceInfoEndpoints) {
        DiscoverableObject[] doArray = new DiscoverableObject[serviceInfoEndpoints.size()];
        int i = 0;
        for(ServiceInfoEndpoint serviceInfoEndpoint: serviceInfoEndpoints) {
            // Unlike getAllServices, null results are kept here, so the array length always equals
            // the input size.
            doArray[i] = getDiscoverableLookup().getDiscoverableFor(this, serviceInfoEndpoint);
            i++;
        }        
        return doArray;
    }
    
    /**
     * Maps each service record to the object handed to listeners. It is called on resolve and
     * removal events and by the list methods.
     */
    public abstract DiscoverableLookUp getDiscoverableLookup();
}
