/*
 * Watches service discovery for JSON adverts and answers queries over them. The constructor
 * subscribes this object for SERVICE_TYPE_NAME in the configured domain. On each resolve or
 * removal, JSONDiscoverableLookUp turns the event into a JSONDiscoverableObject, which is handed
 * to every registered DiscoverableJSONListener as a task on the inherited executor. Queries do not
 * use these events: they read the ProtoSD service cache, rebuild objects for the JSON service type
 * and filter their two JSON strings with a JSONPath expression.
 */
package mil.bravinix.nrl.protosd.api.distobjects.example;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.script.ScriptException;

import mil.bravinix.nrl.protosd.ProtoSD;
import mil.bravinix.nrl.protosd.api.ServiceInfo;
import mil.bravinix.nrl.protosd.api.ServiceInfoEndpoint;
import mil.bravinix.nrl.protosd.api.distobjects.DiscoverableLookUp;
import mil.bravinix.nrl.protosd.api.distobjects.DiscoverableObject;
import mil.bravinix.nrl.protosd.api.distobjects.SDInstance;
import mil.bravinix.nrl.protosd.api.distobjects.SDObject;
import mil.bravinix.nrl.protosd.api.distobjects.SDPropertyValues;
import mil.bravinix.nrl.protosd.api.exception.ServiceInfoException;
import mil.bravinix.nrl.protosd.servicecache.ServiceCache;
import mil.bravinix.nrl.protosd.util.JSONPath;

public class JSONMediaAPI extends SDObject {
	private static final Logger logger = Logger.getLogger(JSONMediaAPI.class.getName());

	/** Example of an SDPropertyValue.  Here, it's just a pointer back to the global ones. */
	private SDPropertyValues sdvalues;
	
	/** Example of storing one listener type for objects of the subclass' type */
	Vector<DiscoverableJSONListener> jsonObjectListeners;

	
	public JSONMediaAPI(SDInstance sdInstance) {
		super(sdInstance);
		// sdvalues points at the instance's property values, whose domain also selects the
		// subscription below.
		sdvalues = sdInstance.getSDPropertyValues();
		jsonObjectListeners = new Vector<DiscoverableJSONListener>();
	
		try {
			// A failed subscription is only printed, and construction goes on.
			sdInstance.addServiceListener(this, JSONDiscoverableObject.SERVICE_TYPE_NAME, sdvalues.getDomain());
		} catch (ServiceInfoException e) {
			e.printStackTrace();
		}
	}

	/** All objects of subclasses of SDObject must implement the following 2 methods */

	/** Gets (a pointer to) the SDPropertyValues */
	@Override
	public SDPropertyValues getSDPropertyValues() {
		logger.finer("return sdvalues");
		return sdvalues;
	}
	
	/** Gets the type of DiscoverableLookUp subclass appropriate for this type of SDObject */
	@Override
	public DiscoverableLookUp getDiscoverableLookup() {
		// A new, stateless lookup is created on every call, so each service event uses a fresh
		// one.
		return new JSONDiscoverableLookUp();
	}	

	@Override
	public void serviceRemoved(ServiceInfo serviceInfo) {
		super.serviceRemoved(serviceInfo);
		logger.finer("serviceInfo: " + serviceInfo);

		// The lookup returns null for other service types, and instanceof rejects null, so only
		// JSON adverts reach the listeners.
		DiscoverableObject discoverableObject = getDiscoverableLookup().getDiscoverableFor(this, serviceInfo);

		if (discoverableObject instanceof JSONDiscoverableObject) {
			final JSONDiscoverableObject jsonDiscoverableObject = (JSONDiscoverableObject) discoverableObject;

			// Each listener gets its own submitted task, and all of them share one
			// JSONDiscoverableObject instance.
			for (final DiscoverableJSONListener listener : jsonObjectListeners) {
				// Listeners are signalled on the executor, not on the calling thread
				executor.submit(new Runnable() {
					@Override
					public void run() {
						listener.jsonAdvertRemoved(jsonDiscoverableObject);
					}
				});
			}
		}
	}

	@Override
	public void serviceResolved(ServiceInfoEndpoint serviceInfoEndpoint) {
		super.serviceResolved(serviceInfoEndpoint);
		logger.log(Level.FINE, "serviceResolved: " + serviceInfoEndpoint);

		DiscoverableObject discoverableObject = getDiscoverableLookup().getDiscoverableFor(this, serviceInfoEndpoint);

		if (discoverableObject instanceof JSONDiscoverableObject) {
			final JSONDiscoverableObject jsonDiscoverableObject = (JSONDiscoverableObject) discoverableObject;

			for (final DiscoverableJSONListener listener : jsonObjectListeners) {
				// Listeners are signalled on the executor, not on the calling thread
				executor.submit(new Runnable() {
					@Override
					public void run() {
						logger.finer("firing groupAdded for "+listener.getClass().getName());
						listener.jsonAdvertAdded(jsonDiscoverableObject);
					}
				});
			}
		}
	}

	public void addDiscoverableJsonListener(DiscoverableJSONListener listener) {
		// The contains check keeps a listener from being registered twice and getting each event
		// twice, so a single remove call unregisters it.
		if (!jsonObjectListeners.contains(listener)) {
			jsonObjectListeners.add(listener);
		}
	}

	public void removeDiscoverableJsonListener(DiscoverableJSONListener listener) {
		jsonObjectListeners.remove(listener);
	}

	public DiscoverableObject[] getDiscoveredNormAdverts() {
		DiscoverableObject[] jsonObjects;

		ProtoSD protosd = sdInstance.getProtoSD();
		ServiceCache cache = protosd.getServiceCache();
		Hashtable<String, List<ServiceInfoEndpoint>> services = cache.getStructuredServiceList();
	
		// Get list of JSON services
		String identifier = JSONDiscoverableObject.SERVICE_TYPE_NAME + "." + JSONDiscoverableObject.domain + ".";
		// The cache keys services by full type name with a trailing dot; with the default values
		// the key is "_protosdmedia._udp.local.". A missing key means nothing of that type is
		// cached, and the result is an empty array.
		List<ServiceInfoEndpoint> infoEndpoints = services.get(identifier);
		if (infoEndpoints == null) {
			return new JSONDiscoverableObject[] {};
		}
		
		jsonObjects = getObjectsForServiceList(infoEndpoints);
		
		return jsonObjects;
	}	
	
	/**
	 * Each advert is tested against its metadata string and then its txtValues string, and it is
	 * added once for each of the two that matches.
	 */
	public JSONDiscoverableObject[] getAdvertsMatchingJSONPath(String jsonpath) throws ScriptException {
		DiscoverableObject[] jsonObjects = getDiscoveredNormAdverts();

		if (jsonObjects == null) {
			return new JSONDiscoverableObject[] {};
		}

		List<JSONDiscoverableObject> matches = new ArrayList<JSONDiscoverableObject>();	
		
		for (DiscoverableObject advert : jsonObjects) {
			JSONDiscoverableObject jsonObject = (JSONDiscoverableObject) advert;
			String jsonMetadata = jsonObject.getMetadata();
			String jsonTxtValues = jsonObject.getTxtValues();
			if (jsonMetadata != null) {
				String match = JSONPath.matches(jsonpath, jsonMetadata);
				// JSONPath.matches returns its result as text, and only the exact text "false"
				// counts as no match; any other returned text adds the advert.
				if (!match.equals("false")) {
	 				matches.add(jsonObject);	
	 			}
			}
			if (jsonTxtValues != null) {
				String match = JSONPath.matches(jsonpath, jsonTxtValues);
				if (!match.equals("false")) {
	 				matches.add(jsonObject);
				}
			}
		}
		
		// Copies the matches into an array of exactly their size, in the order the adverts and
		// their fields were tested.
		JSONDiscoverableObject[] matchingAdverts = new JSONDiscoverableObject[matches.size()];
		for (int i=0; i<matches.size(); i++) {
			matchingAdverts[i] = matches.get(i);
		}
		
		return matchingAdverts;
	}
}
