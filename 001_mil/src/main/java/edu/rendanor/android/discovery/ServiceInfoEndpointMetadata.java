/*
 * Carries one service between ProtoSD service endpoints and JSON. The ServiceInfoEndpoint
 * constructor copies an endpoint's fields, drops two identifier keys from its TXT map and rebuilds
 * the rest as a list of key/value entries under txt. In the other direction, deserializeJSON fills
 * the fields from JSON, cleanVariables can trim them, and create or extractServiceEndpoint turn
 * them back into a ServiceInfoEndpoint bound to the ProtoSD instance found by numeric ID. The
 * Hashtable text is the TXT map those methods read; txt is only filled for output.
 */
package edu.rendanor.android.discovery;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import mil.bravinix.nrl.protosd.ProtoSD;
import mil.bravinix.nrl.protosd.ProtoSDInstances;
import mil.bravinix.nrl.protosd.api.MDNSTxtField;
import mil.bravinix.nrl.protosd.api.OperatingMode;
import mil.bravinix.nrl.protosd.api.ServiceInfoEndpoint;
import mil.bravinix.nrl.protosd.api.ServiceRegistration;
import mil.bravinix.nrl.protosd.api.exception.InitializationException;
import mil.bravinix.nrl.protosd.api.exception.ServiceInfoException;
import mil.bravinix.nrl.protosd.api.imp.SDSConfiguration;

/**
 * A class for passing service values to and from JSON.
 */
public class ServiceInfoEndpointMetadata {

	/**
	 * The ID of the ProtoSD instance
	 */
	@Expose(serialize = true)
	@SerializedName("protosdID")
	public int protosdID;

	/**
	 * Service identifier; create overwrites it with the ID assigned at registration, and leaves it
	 * unchanged when registration fails.
	 */
	@Expose(serialize = true)
	@SerializedName("serviceID")
	public long serviceID;



	/**
	 * The host name
	 */
	@Expose(serialize = true)
	@SerializedName("hostID")
	public String hostID;

	/**
	 * The service name
	 */
	@Expose(serialize = true)
	@SerializedName("name")
	public String name;

	/**
	 * The service type
	 */
	@Expose(serialize = true)
	@SerializedName("type")
	public String type;

	/**
	 * The service domain
	 */
	@Expose(serialize = true)
	@SerializedName("domain")
	public String domain;

	/**
	 * The port number for the service
	 */
	@Expose(serialize = true)
	@SerializedName("port")
	public int port;

	/**
	 * The service endpoint
	 */
	@Expose(serialize=true)
	@SerializedName("serviceEndpoint")
	public String serviceEndpoint = null;

	/**
	 * The advert consumer address
	 */
	@Expose(serialize=true)
	@SerializedName("advertConsumerAddress")
	public String advertConsumerAddress = null;

	/**
	 * The advert producer address
	 */
	@Expose(serialize=true)
	@SerializedName("advertProducerAddress")
	public String advertProducerAddress = null;

	
	/**
	 * The TXT Record of the service.
	 */
	@Expose(serialize = true)
	@SerializedName("txt")
	public Text txt;
	
	
	/**
	 * Gives the serialized TXT record the shape {"entry":[{"key":...,"value":...}]}; only the
	 * endpoint constructor fills it, so the other constructors leave it null.
	 */
	class Text
	{
		@Expose(serialize = true)
		public List<Entries> entry;
		 
	}
	
	/**
	 * One TXT pair, copied from the text map.
	 */
	class Entries
	{
		@Expose(serialize = true)
		@SerializedName("key")
		public String key;
		
		@Expose(serialize = true)
		@SerializedName("value")
		public String value;
	}

	/**
	 * Working TXT map that create and extractServiceEndpoint wrap in an MDNSTxtField; with
	 * serialize = false it is omitted whenever Gson is built with
	 * excludeFieldsWithoutExposeAnnotation, as ServiceQuery does.
	 */
	@Expose(serialize = false)
	public Hashtable<String, String> text;

	/**
	 * Empty Constructor
	 */
	public ServiceInfoEndpointMetadata() {
	}

	/**
	 * Constructor
	 */
	private ServiceInfoEndpointMetadata(final int protosdID, final long serviceID, final String hostID, final String name,
			final String type, final String domain, final int port,
			final Hashtable<String, String> txt) {
		this.protosdID = protosdID;
		this.serviceID = serviceID;
		this.hostID = hostID;
		this.name = name;
		this.type = type;
		this.domain = domain;
		this.port = port;
		// The map is assigned by reference, not copied, and txt stays null on this path.
		this.text = txt;
		
	}

	/**
	 * Constructor - accepts a ServiceInfoEndpoint object and creates the
	 * metadata using the parameters of the ServiceInfoEndpoint object.
	 * 
	 * @param info
	 */
	public ServiceInfoEndpointMetadata(final ServiceInfoEndpoint info) {
		// This numeric ID is the field that extractServiceEndpoint later hands to
		// ProtoSDInstances.getInstance.
		protosdID = info.getProtoSD().getNumericId();
		serviceID = info.getServiceID();
		hostID = info.getNetworkInterface().getHostName();
		name = info.getServiceName();
		type = info.getServiceType();
		domain = info.getDomain();
		port = info.getPort();
		text = info.getTxtField().getHashtable();
		advertConsumerAddress = info.getAdvertConsumerInterface();
		advertProducerAddress = info.getAdvertProducerInterface();
		serviceEndpoint = info.getServiceEndpoint();
		// Both identifier keys are removed before the entry list is built, so they appear in
		// neither text nor txt.
		text.remove(ServiceInfoEndpoint.PRODUCER_IDENTIFIER);
		text.remove(ServiceInfoEndpoint.ENDPOINT_IDENTIFIER);
		txt = new Text();
		txt.entry = new ArrayList<ServiceInfoEndpointMetadata.Entries>();
		// Each remaining key becomes one Entries object; an empty map leaves txt.entry as an empty
		// list, not null.
		Set<String> keys = text.keySet();
		Iterator<String> iter = keys.iterator();
		while(iter.hasNext())
		{
			Entries e = new Entries();
			String key = iter.next();
			e.key = key;	
			e.value = text.get(key);
			txt.entry.add(e);	
		}
	}

	/**
	 * Trims every non-null string field and rebuilds text with trimmed keys and values; keys that
	 * differ only by surrounding spaces, such as "a" and "a ", end up as one entry holding
	 * whichever value was put last. port, the IDs and txt are left as they are.
	 */
	public void cleanVariables() {
		if (hostID != null) {
			hostID = hostID.trim();
		}
		if (name != null) {
			name = name.trim();
		}
		if (type != null) {
			type = type.trim();
		}
		if (domain != null) {
			domain = domain.trim();
		}
		if (advertConsumerAddress != null) {
			advertConsumerAddress = advertConsumerAddress.trim();
		}
		if (advertProducerAddress != null) {
			advertProducerAddress = advertProducerAddress.trim();
		}
		if (serviceEndpoint != null) {
			serviceEndpoint = serviceEndpoint.trim();
		}
		if (text != null) {
			final Hashtable<String, String> newTXT = new Hashtable<String, String>();
			Enumeration e =  text.keys();
			while (e.hasMoreElements()) {
				String key = (String) e.nextElement();
				String value = text.get(key);
				newTXT.put(key.trim(), value.trim());
			}
			this.text = newTXT;
		}
	}

	/**
	 * Builds an endpoint from the current fields without registering it, in passive mode and with
	 * the advert addresses and service endpoint set; the ProtoSD comes from the protosdID field.
	 */
	public ServiceInfoEndpoint extractServiceEndpoint()
			throws InitializationException, ServiceInfoException {
		final ProtoSD protoSD = ProtoSDInstances.getInstance(protosdID);

		final ServiceInfoEndpoint info = new ServiceInfoEndpoint(
				protoSD, name, type, domain, port,
				new MDNSTxtField(text));

		// Apply the operating mode
		info.configureForMode(OperatingMode.PASSIVE);

		// Configure the sdAdvert interfaces accordingly
		info.setAdvertConsumerInterface(advertConsumerAddress);
		info.setAdvertProducerInterface(advertProducerAddress);
		
		info.setServiceEndpoint(serviceEndpoint);
		return info;
	}

	/**
	 * Method that will create the service with the description that was sent to
	 * it via JSON.
	 * 
	 * @param protosdID
	 * @return string indicating whether or not the service was successfully
	 *         created.
	 */
	public String create(int protosdID) {

		// Get the reference to the ProtoSD
		final ProtoSD protoSDToPost = ProtoSDInstances.getInstance(protosdID);

		// Verify that we have it
		if (protoSDToPost == null) {
			// An unknown ID is reported as a message string, not as an exception.
			return "CANNOT LOCATE DISCOVERY SYSTEM with ID: " + protosdID;
		}

		// Get the registration object for that ProtoSD
		final ServiceRegistration registration = protoSDToPost
				.getServiceRegistration();

		// Registration uses the instance named by the argument, not the protosdID field; any
		// failure while building or registering is returned as its toString text rather than
		// thrown.
		try {
			final MDNSTxtField mdnsTxtField = new MDNSTxtField(
					text);
			final ServiceInfoEndpoint infoEndpoint = new ServiceInfoEndpoint(
					protoSDToPost, name, type, domain, port, mdnsTxtField);
			registration.register(infoEndpoint);
			serviceID = infoEndpoint.getServiceID();
			System.out.println("The service ID is : " + serviceID);
		} catch (Exception e) {
			e.printStackTrace();
			return e.toString();
		}

		return "SUCCESS";
	}

	public String doSerializeJSON() {
		final Gson gson = new Gson();
		return gson.toJson(this);
	}
	
	/**
	 * Serializes a new SDSConfiguration built from fixed arguments; no field of this object is
	 * used.
	 */
	public String serializeSDSConfig() {
	SDSConfiguration config = new SDSConfiguration(true, true, Level.ALL, true, null);
		final Gson gson = new Gson();
		return gson.toJson(config);
	}

	/**
	 * Gson maps JSON keys to fields by their SerializedName values; malformed JSON surfaces as
	 * Gson's unchecked exceptions, not as the declared ServiceInfoException.
	 */
	public static ServiceInfoEndpointMetadata deserializeJSON(final String json)
			throws ServiceInfoException {
		Gson gson = new Gson();
		return gson.fromJson(json, ServiceInfoEndpointMetadata.class);
	}

	public static void main(final String[] args) {

		

	}

}
