package mil.bravinix.nrl.protosd.api;

/**
 * Monitors listening for ServiceInfo changes
 */
public interface ServiceInfoListener {
	
	/**
	 * Reports when a service is added (may not be resolved yet -- for that, implementers must poll ("lookup") using the service's name and type
	 *
	 * @param si ServiceInfo (may not be fully resolved -- likely isn't)
	 */
	public void serviceAdded(ServiceInfo si);

	/**
	 * Reports when a service is removed ... should pass resolved info
	 *
	 * @param si ServiceInfo (should be resolved at this point)
	 */
	public void serviceRemoved(ServiceInfo si);

	/**
	 * Reports when a service has been resolved, meaning that at this point it should
	 * have its address and port available, as well as all data in TXT fields
	 * Note that this will be called if the ServiceInfo is an advertisement of an endpoint (mDNS A record) being added to the network
	 * (the ServiceInfoEndpoint will contain the endpoint details .. this gives the resolved view of this information)
	 * @param si
	 */
	public void serviceResolved(ServiceInfoEndpoint si);


}
