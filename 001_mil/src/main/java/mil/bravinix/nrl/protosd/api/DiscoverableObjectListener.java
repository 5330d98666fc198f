package mil.bravinix.nrl.protosd.api;

import mil.bravinix.nrl.protosd.api.distobjects.DiscoverableObject;

/**
 * @see DiscoverableObject
 */
public interface DiscoverableObjectListener {

	/**
	 * This method is called when a Service is discovered.
	 * @param dInfo
	 */
	public void discoverableObjectAdded( DiscoverableObject dInfo );
	/**
	 * This method is called when a Service is removed.
	 * @param dInfo
	 */
	public void discoverableObjectRemoved( DiscoverableObject dInfo );
}
