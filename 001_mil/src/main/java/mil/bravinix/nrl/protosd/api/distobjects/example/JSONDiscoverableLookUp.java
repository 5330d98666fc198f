/*
 * Maps a discovered service to a JSONDiscoverableObject when its service type equals
 * JSONDiscoverableObject.SERVICE_TYPE_NAME, and to null otherwise; JSONMediaAPI relies on that
 * null to ignore other service types.
 */
package mil.bravinix.nrl.protosd.api.distobjects.example;

import mil.bravinix.nrl.protosd.api.ServiceInfo;
import mil.bravinix.nrl.protosd.api.distobjects.DiscoverableLookUp;
import mil.bravinix.nrl.protosd.api.distobjects.DiscoverableObject;
import mil.bravinix.nrl.protosd.api.distobjects.SDObject;

public class JSONDiscoverableLookUp extends DiscoverableLookUp {
	@Override
	public DiscoverableObject getDiscoverableFor(SDObject sdObject, ServiceInfo serviceInfo) {
		if (serviceInfo.getServiceType().equals(JSONDiscoverableObject.SERVICE_TYPE_NAME)) {
			return new JSONDiscoverableObject(serviceInfo, sdObject);
		}
		return null;
	}
}
