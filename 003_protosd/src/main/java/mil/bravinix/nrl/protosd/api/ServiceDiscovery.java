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
 * Caches discovered and resolved services and notifies listeners. Subclasses supply the network
 * side through the abstract hooks.
 */
public abstract class ServiceDiscovery {
	private static final Logger logger = Logger.getLogger(ServiceDiscovery.class.getName());
	/**
	 * One worker thread, so listener callbacks run one at a time in the order they were submitted.
	 * A slow listener delays every later callback.
	 */
	private final ExecutorService	executor	= Executors.newSingleThreadExecutor();

	/**
	 * This map holds the service type -> listener list
	 * mappings.
	 */
	protected final Map<String/* service type */, List> serviceTypeListeners;

	/**
	 * This list holds the service interest listeners.
	 */
	Vector<ServiceInfoListener> infoListeners;
	
	/**
	 * This hashtable holds the service type -> name filter mappings
	 */
	private Hashtable<String/* service type */, String/* Name */> nameFilters = new Hashtable<String, String>();

	
	ProtoSD protoSD;
	
	/**
	 * This list holds all the services discovered on the network.
	 */
	protected Vector<ServiceInfo> services = new Vector<ServiceInfo>();
	
	/**
	 * This list holds all the services resolved on the network.
	 */
	Vector<ServiceInfoEndpoint> servicesResolved = new Vector<ServiceInfoEndpoint>();
	
	EventCollection eventCollection;
	
	protected ServiceDiscovery() {
		serviceTypeListeners = new HashMap<String, List>();
		infoListeners = new Vector<ServiceInfoListener>();
	}

	public ProtoSD getProtoSD() {
		return protoSD;
	}

	public void setProtoSD(ProtoSD protoSD) {
		this.protoSD = protoSD;
		// Must be called before any handle* method, since those read protoSD for the network
		// interface.
		this.eventCollection = protoSD.getEventCollection();
		
		// The service cache must be a DynamicServiceCache or this cast throws. It becomes a
		// general listener, which also starts searchForAllServices.
		addServiceListener((DynamicServiceCache)this.protoSD.getServiceCache());
	}
	
	/**
	 * This will add a new Service Listener for a specific service type. The 
	 * service type is specified in the following format:
	 * <pre>_xxxx._tcp.local.</pre>
	 * <br>where _xxxx is the service protocol and _tcp is the transport protocol
	 * 
	 * @param infoListener listener that is attached
	 * @param serviceType  type of service being searched (i.e. _svr_xyz._tcp)
	 * @throws ServiceInfoException
	 */
	public void addServiceListener(ServiceInfoListener infoListener, String serviceType) throws ServiceInfoException {
		logger.fine("Adding Listener for Type: " + serviceType);
		addServiceListenerImpl(infoListener, null, serviceType);
	}
	
	/**
	 * This will add a new Service Listener for a specific service type. The 
	 * service type is specified in the following format:
	 * <pre>_xxxx._tcp.local.</pre>
	 * <br>where _xxxx is the service protocol and _tcp is the transport protocol
	 * 
	 * @param infoListener listener that is attached
	 * @param serviceType  type of service being searched (i.e. svr_xyz)
	 * @param domain  domain to limit search for (i.e. tcp, udp)
	 * @throws ServiceInfoException will be thrown if the service type is null or domain is null
	 */
	public void addServiceListener(ServiceInfoListener infoListener, String serviceType, String domain) throws ServiceInfoException {
		String typeAndDomain = DNSServiceNames.getQualifiedService(serviceType, domain);
		logger.info("Listening for services of type: " + typeAndDomain);
		addServiceListenerImpl(infoListener, null /* no name filter needed */, typeAndDomain);
	}
	
	/**
	 * This will add a new Service Listener for a specific list of service type. The 
	 * service type is specified in the following format: <br>
	 * <pre>_xxxx._tcp.local.</pre>
	 * <br>where _xxxx is the service protocol and _tcp is the transport protocol
	 * 
	 * @param infoListener listener that is attached
	 * @param serviceType  array of types of service being searched (i.e. _svr_xyz._tcp)
	 * @throws ServiceInfoException
	 */
	public void addServiceListener(ServiceInfoListener infoListener, String[] serviceType) throws ServiceInfoException {
		for(String type: serviceType) {
			addServiceListenerImpl(infoListener, null, type);
		}
	}
	
	/**
	 * This will add a new Service Listener for a specific service name and type. The 
	 * service type is specified in the following format: <br>
	 * <pre>_xxxx._tcp.local.</pre>
	 * <br>where _xxxx is the service protocol and _tcp is the transport protocol
	 * 
	 * @param infoListener listener that is attached
	 * @param name  name of service being searched (i.e. XYZ)
	 * @param serviceType  type of service being searched (i.e. _svr_xyz._tcp)
	 * @param domain  domain to where the service is registered under (i.e. conferencing)
	 * @throws ServiceInfoException will be thrown if the service type is null or domain is null
	 */
	public void addServiceListener(ServiceInfoListener infoListener, String name, String serviceType, String domain) throws ServiceInfoException {
		addServiceListenerImpl(infoListener, name, DNSServiceNames.getQualifiedService(serviceType, domain));
	}

	
	private void addServiceListenerImpl(ServiceInfoListener infoListener, String name, String serviceTypeAnddomain) throws ServiceInfoException {
		// Keys are lowercased here and in getObjectsToNotify, so type matching ignores case.
		String lotype = serviceTypeAnddomain.toLowerCase();
		if(name != null && nameFilters.containsKey(lotype) == false) {
			nameFilters.put(lotype, name);
		}
		
		List list = null;
		synchronized (serviceTypeListeners) {
			list = serviceTypeListeners.get(lotype);
			if (list == null) {
				list = Collections.synchronizedList(new LinkedList());
				serviceTypeListeners.put(lotype, list);
			}
			if (!list.contains(infoListener)) {
				list.add(infoListener);
				// Runs once per new listener, not once per new type, so a type with several
				// listeners reaches the subclass several times. The original casing is passed on.
				addServiceTypeListener(serviceTypeAnddomain);
			}
		}
	}
	
	public String[] getServiceTypesBeingSearched() {
		
		// Returns the lowercased keys.
		Set keyset = serviceTypeListeners.keySet();
		String[] keys = new String[keyset.size()];
		int i=0;
		for(Object key : keyset) {
			keys[i++] = (String)key;
		}
		
		return keys;
	}
	
	/**
	 * This will add a new Service Listener that will listen for all types of services.
	 * This can be used to create a detail of all types of services.
	 * 
	 * @param infoListener listener that is attached
	 */
	public void addServiceListener(ServiceInfoListener infoListener) {
		
		if(infoListeners.contains(infoListener) == false) {
			infoListeners.add(infoListener);
		}
		
		// Runs on every call, even when the listener was already registered.
		searchForAllServices();
	}
	
	protected abstract void addServiceTypeListener(String serviceType);
	protected abstract void removeServiceTypeListener(String serviceType);
	protected abstract void searchForAllServices();
	
	protected abstract void resolve(ServiceInfo info);
	
	/**
	 * This will query what services have been found.  This method
	 * will return resolved services that are cached.  This service,
	 * over mDNS, is like performing a browse operation.
	 * 
	 * @param serviceInfo type and domain to search
	 * @return array of services found
	 * @throws ServiceInfoException
	 */
	public abstract ServiceInfoEndpoint[] queryForServices(ServiceInfo serviceInfo) throws ServiceInfoException;
	
	protected synchronized void handleServiceDiscovered(ServiceInfo info) {
		// A service equal by ServiceInfo.equals (domain, ProtoSD id, name, type) is ignored, with
		// no second notification.
		if(services.contains(info)) {
			return;
		}
		
		services.add(info);
		// Gives the info a back-reference so that info.resolve() reaches this discovery.
		info.discovery = this;
		info.setNetworkInterface(protoSD.getNetworkInterface());
		
		// Listeners are collected now, so a listener added after this point misses this event.
		final ArrayList<ServiceInfoListener> toNotify = getObjectsToNotify(info);
		final ServiceInfo sinfo = info;

		for(final ServiceInfoListener infoListener : toNotify) {

			executor.submit(new Runnable() {

				@Override
				public void run() {
					infoListener.serviceAdded(sinfo);
				}
				
			});
		}
	}
	
	protected synchronized void handleServiceRemoved(ServiceInfo info) {
		logger.info("Removing Service: " + info.getServiceName());
		
		info.setNetworkInterface(protoSD.getNetworkInterface());
		
		
		// Null when event generation is off.
		if(eventCollection != null) {
			eventCollection.storeDiscoveryEvent(EventCollection.CANCELLED_MODE, 
					EventCollection.PROTOSD_DISCOVERY_TYPE, info.getServiceName(),
					info.getPacketLevelID(), info.toPrintableString()); 
		}
		
		// must remove all that match
		for(int i=0; i<services.size(); i++) {
			if(services.get(i).equals(info)) {
				services.remove(i);
				logger.info("Removing Service from cache: " + info.getServiceName());
				// Steps back so the element shifted into slot i is also checked.
				i--;
			}
		}
		
		// Holds the last matching resolved entry. It stays null if the service was never resolved.
		ServiceInfoEndpoint removedSvcEndpt = null;		
		for(int i=0; i<servicesResolved.size(); i++) {
			if(servicesResolved.get(i).equals(info)) {
				removedSvcEndpt = servicesResolved.remove(i);
				logger.info("Removing Service from resolved cache: " + info.getServiceName());
				i--;
			}
		}
		
		
		final ArrayList<ServiceInfoListener> toNotify = getObjectsToNotify(info);
		// Only a service that was resolved is reported as removed.
		if(removedSvcEndpt == null){
			return;
		}
		final ServiceInfo sinfo = removedSvcEndpt;

		for(final ServiceInfoListener infoListener : toNotify) {

			executor.submit(new Runnable() {

				@Override
				public void run() {
					logger.fine("Sending remove event now to : " + infoListener.toString());
					infoListener.serviceRemoved(sinfo);
				}
				
			});
		}	
	}
	
	protected synchronized void handleServiceResolved(ServiceInfoEndpoint info) {
		logger.info("Handling Service RESOLVED for : " + info.getServiceName() + ":" + info.getQualifiedServiceType());
		
		// Repeated resolutions of an equal service are dropped without logging an event or
		// notifying.
		if(servicesResolved.contains(info)) {
			return;
		}
		
		
		logger.info("Service RESOLVED: " + info.getServiceName() + ":" + info.getQualifiedServiceType());
		
		servicesResolved.add(info);
		info.discovery = this;
		
		// Assumes the endpoint has a TXT field.
		logger.fine("TXT "+ info.getTxtField().toString());
		
		if(eventCollection != null) {
			eventCollection.storeDiscoveryEvent(EventCollection.RESOLVED_MODE, 
					EventCollection.PROTOSD_DISCOVERY_TYPE, info.getServiceName(),
					info.getPacketLevelID(), info.toPrintableString());
		}
		
		final ArrayList<ServiceInfoListener> toNotify = getObjectsToNotify(info);
		final ServiceInfoEndpoint sinfo = info;

		for(final ServiceInfoListener infoListener : toNotify) {

			executor.submit(new Runnable() {

				@Override
				public void run() {
					infoListener.serviceResolved(sinfo);
				}
				
			});
		}
		
		logger.info("Cache sizes: services: " + services.size() + ", resolved services: " + servicesResolved.size());
	}

	/**
	 * Collects type listeners for the lowercased qualified type, then all general listeners, each
	 * at most once, with type listeners first.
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
				// Create a copy of the list in order to release the monitor.
				// The viewers of this list do not require it to be consistent
				// with the service cache.
				listCopy = new ArrayList(list);
			}
		}
		if (listCopy != null) {
			for (Iterator iterator = listCopy.iterator(); iterator.hasNext();) {
				logger.fine("Found a listener, notifying");
				ServiceInfoListener infoListener = (ServiceInfoListener) iterator.next();
				
				// check the name filter.
				// need to check the filtered names for that service type
				
				String searchingForName = nameFilters.get(serviceType);
				if(searchingForName != null) {
					logger.fine("Name = " + searchingForName + " and srv name = " + info.getServiceName());
					if(info.getServiceName().equalsIgnoreCase(searchingForName)) {
						addNoDuplicates(toNotify, infoListener);
					}
				} else {
					addNoDuplicates(toNotify, infoListener);
				}
			}
		}
		
		// General listeners get every event, with no name filter.
		for (int i=0; i<infoListeners.size(); i++) {
			logger.fine("A general listener, notifying");
			addNoDuplicates(toNotify, infoListeners.get(i));
		}


		return toNotify;
	}
	
	private void addNoDuplicates(ArrayList list, Object object) {
		if(list.contains(object) == false) {
			list.add(object);
		}
	}

	/**
	 * This method will remove the service listener for a particular service type.
	 * 
	 * @param type the service type
	 * @param infoListener  the service listener
	 */
	public void removeServiceListener(String type, ServiceInfoListener infoListener) {
		// Lowercased to match the keys written by addServiceListenerImpl.
		type = type.toLowerCase();
		List list = null;
		synchronized (serviceTypeListeners) {
			list = serviceTypeListeners.get(type);
			if (list != null) {
				list.remove(infoListener);
				if (list.size() == 0) {
					// An empty list is dropped so the type no longer appears in
					// getServiceTypesBeingSearched.
					serviceTypeListeners.remove(type);
				}
			}
		}
		// Called with the lowercased type even when the list was missing or other listeners
		// remain.
		removeServiceTypeListener(type);
	}
	
	/**
	 * This method removes the service listener from the list that
	 * were being sent all events about services found.
	 * 
	 * @param infoListener  the service listener being removed
	 */
	public void removeServiceListener(ServiceInfoListener infoListener) {
		// Calls no subclass hook; any search started by searchForAllServices is left running.
		infoListeners.remove(infoListener);
	}
}
