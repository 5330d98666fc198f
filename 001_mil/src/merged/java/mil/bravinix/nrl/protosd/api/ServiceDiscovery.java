package mil.bravinix.nrl.protosd.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import mil.bravinix.nrl.protosd.ProtoSD;
import mil.bravinix.nrl.protosd.api.exception.ServiceInfoException;
import mil.bravinix.nrl.protosd.events.EventCollection;
import mil.bravinix.nrl.protosd.servicecache.DynamicServiceCache;
import mil.bravinix.nrl.protosd.util.DNSServiceNames;

/**
 * Base for discovery backends. It keeps the discovered and resolved service caches and dispatches
 * listener callbacks.
 */
public abstract class ServiceDiscovery {

    private final static Logger logger = Logger.getLogger(ServiceDiscovery.class.getName());

    /**
     * One worker thread runs every callback in submission order, outside the synchronized handler
     * methods.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    ProtoSD protoSD;
    /**
     * Keyed by lowercased qualified type. Each value is a synchronized list, and the map itself is
     * guarded by locking on it.
     */
    protected final Map<String,List> serviceTypeListeners;
    Vector<ServiceInfoListener> infoListeners;
    /**
     * One name per type; the first name registered for a type is kept and is never removed. It
     * filters every type-specific listener of that type.
     */
    private Hashtable<String,String> nameFilters = new Hashtable<String,String>();
    protected Vector<ServiceInfo> services;
    protected Vector<ServiceInfoEndpoint> servicesResolved;

    EventCollection eventCollection;

    protected ServiceDiscovery() {
        services = new Vector<ServiceInfo>();
    		servicesResolved = new Vector<ServiceInfoEndpoint>();
    		serviceTypeListeners = new HashMap<String,List>();
        infoListeners = new Vector<ServiceInfoListener>();
    }

    public ProtoSD getProtoSD() {
        return protoSD;
    }

    public void setProtoSD(ProtoSD protoSD) {
    	this.protoSD = protoSD;
        this.eventCollection = protoSD.getEventCollection();
    	// protoSD must be non-null and its service cache a DynamicServiceCache. The cache is
    	// registered as a general listener that hears every type.
    	addServiceListener((DynamicServiceCache)this.protoSD.getServiceCache() );
    }

    public void addServiceListener(ServiceInfoListener infoListener, String serviceType) throws ServiceInfoException {
        logger.fine("Adding Listener for Type: " + serviceType);
        addServiceListenerImpl(infoListener, null, serviceType);
    }
    
    public void addServiceListener(ServiceInfoListener infoListener, String serviceType, String domain) throws ServiceInfoException {
        String typeAndDomain = DNSServiceNames.getQualifiedService(serviceType, domain);

        logger.info("Listening for services of type: " + typeAndDomain);
        addServiceListenerImpl(infoListener, null, typeAndDomain);
    }
    
    public void addServiceListener(ServiceInfoListener infoListener, String[] serviceType) throws ServiceInfoException {
        for (String type : serviceType) {
            addServiceListenerImpl(infoListener, null, type);
        }
    }
    public void addServiceListener(ServiceInfoListener infoListener, String name, String serviceType, String domain) throws ServiceInfoException {
        addServiceListenerImpl(infoListener, name, DNSServiceNames.getQualifiedService(serviceType, domain) );
    }
    private void addServiceListenerImpl(ServiceInfoListener infoListener, String name, String serviceTypeAnddomain) throws ServiceInfoException {
        // Lowercased so the lookup in getObjectsToNotify matches regardless of the case used here.
        String lotype = serviceTypeAnddomain.toLowerCase();
        if( name != null ) {
            if( !nameFilters.containsKey(lotype)) {
                nameFilters.put(lotype, name);
            }
        }
        List<ServiceInfoListener> list = null;
        synchronized (serviceTypeListeners) {
            list = serviceTypeListeners.get(lotype);
            if (list == null) {
                list = Collections.synchronizedList( new LinkedList<ServiceInfoListener>() );
                serviceTypeListeners.put(lotype, list);
            }
            // The backend hook runs each time a new listener joins a type, not only for the first
            // one. It receives the type in its original case.
            if (!list.contains(infoListener)) {
                list.add(infoListener);
                addServiceTypeListener(serviceTypeAnddomain);
            }
        }
    }
    
    public String[] getServiceTypesBeingSearched(){
    	Set keyset = serviceTypeListeners.keySet();
    	String[] keys = new String[keyset.size()];
    	int i = 0;
    	for(Object key: keyset){
    		keys[i++] = (String)key;
    	}
    	return keys;
    }

    public void addServiceListener(ServiceInfoListener infoListener) {
        if (!infoListeners.contains(infoListener)) {
            infoListeners.add(infoListener);
        }
    }

    /**
     * Duplicates, judged by ServiceInfo.equals, are ignored. No event is stored for discovery,
     * only for resolve and remove.
     */
    protected synchronized void handleServiceDiscovered(ServiceInfo info) {
        if (services.contains(info)) {
            return;
        }
        services.add(info);
        // Lets a later ServiceInfo.resolve() reach this backend.
        info.discovery = this;
        info.setNetworkInterface(protoSD.getNetworkInterface());
        
        ArrayList<ServiceInfoListener> toNotify = getObjectsToNotify(info);
        final ServiceInfo sinfo = info;
        for (ServiceInfoListener infoListener : toNotify) {
        	executor.execute(new Runnable() {
        		public void run() {
        			infoListener.serviceAdded(sinfo);
        		}
        	});
        }
    }

    /**
     * A cancel event is always stored. Listeners are told only when a resolved entry matched, so a
     * service that was discovered but never resolved is dropped silently.
     */
    protected synchronized void handleServiceRemoved(ServiceInfo info) {
        logger.info("Removing Service: " + info.getServiceName() );
        info.setNetworkInterface(protoSD.getNetworkInterface());
        
        /* Fire off a Cancel */
        if (eventCollection != null) {
            eventCollection.storeDiscoveryEvent(EventCollection.CANCELLED_MODE,
                    EventCollection.PROTOSD_DISCOVERY_TYPE, info.getServiceName(),
                    info.getPacketLevelID(), info.toPrintableString() );
        }

        /* Remove from Pending */
        for (int i = 0; i < services.size(); i++) {
            // Stepping i back re-examines the shifted element, so adjacent matches are all
            // removed.
            if (services.get(i).equals(info)) {
                services.remove(i);
                logger.info("Removing Service from cache: " +info.getServiceName() );
                i--;
            }
        }

        /* Remove from Resolved */
        ServiceInfoEndpoint removedSvcEndpt = null;
        for (int i = 0; i < servicesResolved.size(); i++) {
            if (servicesResolved.get(i).equals(info)) {
                // If several entries match, the last one removed is what listeners receive.
                removedSvcEndpt = servicesResolved.remove(i);
                logger.info("Removing Service from resolved cache: " +info.getServiceName() );
                i--;
            }
        }
        
        /* Notify If Removed */
        ArrayList<ServiceInfoListener> toNotify = getObjectsToNotify(info);
                
        if(removedSvcEndpt == null){
        		return;
        }
        
        final ServiceInfo sinfo = removedSvcEndpt;
        for (ServiceInfoListener infoListener : toNotify) {
        	executor.execute(new Runnable() {
        		public void run() {
        			logger.fine("Sending remove event now to : " + infoListener.toString());
        			infoListener.serviceRemoved(sinfo);
        		}
        	});
        }
    }

    /**
     * Only the first resolution of an equal service is processed and announced; later ones are
     * ignored until it is removed.
     */
    protected synchronized void handleServiceResolved(ServiceInfoEndpoint info) {
        logger.info( "Handling Service RESOLVED for : " + info.getServiceName() + ":" + info.getQualifiedServiceType() );
        if(servicesResolved.contains(info)){
            logger.fine( "ServiceResolved: Already Notified, So Ignoring:  " + info.toString() );
            return;
        }
        logger.fine( "ServiceResolved: Not Seen so far, So processing:  " + info.toString() );
        logger.fine( "Services in cache: " + servicesResolved.toString() );
        servicesResolved.add(info);
        logger.info( "Service RESOLVED: " + info.getServiceName() + ":" + info.getQualifiedServiceType() );
        info.discovery = this;
        logger.fine("TXT " + info.getTxtField().toString() );
        if (eventCollection != null) {
            eventCollection.storeDiscoveryEvent(EventCollection.RESOLVED_MODE, EventCollection.PROTOSD_DISCOVERY_TYPE,
                    info.getServiceName(), info.getPacketLevelID(), info.toPrintableString() );
        }
        ArrayList<ServiceInfoListener> toNotify = getObjectsToNotify(info);
        final ServiceInfoEndpoint sinfo = info;
        for (ServiceInfoListener infoListener : toNotify) {
        	executor.execute(new Runnable() {
        		public void run() {
        			infoListener.serviceResolved(sinfo);
        		}
        	});
        }
        logger.info("Cache sizes: services: " + services.size() + ", resolved services: " + servicesResolved.size() );
    }

    /**
     * Type listeners come first and are filtered by the type's name filter, compared
     * case-insensitively. General listeners follow unfiltered. A listener appears at most once.
     * Type listeners are copied under the lock so iteration does not hold it.
     */
    private ArrayList<ServiceInfoListener> getObjectsToNotify(ServiceInfo info) {
    		ArrayList<ServiceInfoListener> toNotify = new ArrayList<ServiceInfoListener>();
        String serviceType = info.getQualifiedServiceType();
        serviceType = serviceType.toLowerCase();
        List list = null;
        ArrayList listCopy = null;
        synchronized (serviceTypeListeners) {
            list = serviceTypeListeners.get(serviceType);
            if (list != null) {
                listCopy = new ArrayList(list);
            }
        }
        if (listCopy != null) {
            Iterator iterator = listCopy.iterator();
            while (iterator.hasNext()) {
                logger.fine("Found a listener, notifying");
                ServiceInfoListener infoListener = (ServiceInfoListener) iterator.next();
                String searchingForName = (String)nameFilters.get(serviceType);
                if( searchingForName != null ) {
                    logger.fine("Name = " + searchingForName + " and srv name = " + info.getServiceName());
                    if( info.getServiceName().equalsIgnoreCase(searchingForName)) {
                        this.addNoDuplicates(toNotify,infoListener);
                    }
                } else {
                    this.addNoDuplicates(toNotify,infoListener);
                }
            }
        }
        for (ServiceInfoListener infoListener : infoListeners) {
            logger.fine("A general listener, notifying");
            this.addNoDuplicates(toNotify, infoListener);
        }
        return toNotify;
    }

    private void addNoDuplicates(ArrayList list, Object object) {
        if(!list.contains(object)) {
            list.add(object);
        }
    }
    /**
     * type is matched in lowercase. The backend hook runs with the lowercased type on every call,
     * even when listeners for the type remain or none existed.
     */
    public void removeServiceListener(String type, ServiceInfoListener infoListener) {
        type = type.toLowerCase();
        List list = null;
        synchronized (serviceTypeListeners) {
            list = serviceTypeListeners.get(type);
            if (list != null) {
                list.remove(infoListener);
                if (list.size() == 0) {
                    serviceTypeListeners.remove(type);
                }
            }
        }
        removeServiceTypeListener( type );
    }

    public void removeServiceListener(ServiceInfoListener infoListener) {
        infoListeners.remove(infoListener);
    }

    protected abstract void addServiceTypeListener(String type);
    protected abstract void removeServiceTypeListener(String type);
    protected abstract void resolve(ServiceInfo info);

    public abstract  ServiceInfoEndpoint[] queryForServices(ServiceInfo example) throws ServiceInfoException;

}
