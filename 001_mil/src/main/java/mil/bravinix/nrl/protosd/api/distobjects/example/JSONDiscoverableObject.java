/*
 * Represents one JSON advert carried over service discovery, with two JSON strings, metadata and
 * txtValues, travelling as entries of an mDNS TXT field. The public constructor builds a
 * ServiceInfoEndpoint of SERVICE_TYPE_NAME in the "local" domain with both strings packed under
 * fixed keys. The package-private constructor wraps a discovered ServiceInfo and leaves the
 * strings to setFromTxtField, which reads them back by the same two keys. A static block registers
 * the class with DOServiceTypes under the type name when the class is initialised.
 */
package mil.bravinix.nrl.protosd.api.distobjects.example;

import java.io.IOException;
import java.util.Hashtable;

import mil.bravinix.nrl.protosd.api.MDNSTxtField;
import mil.bravinix.nrl.protosd.api.ServiceInfo;
import mil.bravinix.nrl.protosd.api.ServiceInfoEndpoint;
import mil.bravinix.nrl.protosd.api.distobjects.DOServiceTypes;
import mil.bravinix.nrl.protosd.api.distobjects.DiscoverableObject;
import mil.bravinix.nrl.protosd.api.distobjects.SDObject;
import mil.bravinix.nrl.protosd.api.exception.InitializationException;
import mil.bravinix.nrl.protosd.api.exception.ServiceInfoException;

public class JSONDiscoverableObject extends DiscoverableObject {
	public static final String domain = "local";
	static String SERVICE_TYPE_NAME = "_protosdmedia._udp";

	/**
	 * The static block registers under the name held at class initialisation, and calling this
	 * method initialises the class first. A new name set here therefore changes lookups and new
	 * endpoints but not that registration.
	 */
	public static void setServiceTypeName(String str) {
		SERVICE_TYPE_NAME = str;
	}
	
	private static final String IDENTIFIER_PREPEND = "protosd-json-txt-";
	private static final String METADATA_STRING_IDENTIFIER = IDENTIFIER_PREPEND + "metadata";
	private static final String TXT_VALUES_STRING_IDENTIFIER = IDENTIFIER_PREPEND + "txt-values";

	private String metadata;
	private String txtValues;
	
	/** Register concrete subclass to the factory */
	static {
		DOServiceTypes.register(SERVICE_TYPE_NAME, JSONDiscoverableObject.class);
	}
	
    /** Builds the object from a discovered service */
    JSONDiscoverableObject(ServiceInfo serviceInfo, SDObject sdObj) {
        super(serviceInfo, sdObj);
    }
	
    /**
     * The TXT field is built statically inside the this(...) call, before any instance exists, so
     * the fields are only assigned afterwards.
     */
    public JSONDiscoverableObject(SDObject sdObject, String serviceName, String mcastAddress, int port, String metadata, String txtValues) throws InitializationException, ServiceInfoException, IOException {		
		this(new ServiceInfoEndpoint(sdObject.getSDInstance().getProtoSD(),
				serviceName, SERVICE_TYPE_NAME, domain, mcastAddress, port, 
				getTxtFieldParameters(metadata, txtValues)), sdObject);
		this.metadata = metadata;
		this.txtValues = txtValues;
	}
    
    @Override
    protected void setFromTxtField(Hashtable<String, String> keyValues) {
    	// A key missing from the TXT field leaves its field null, and getAdvertsMatchingJSONPath
    	// skips null fields when matching.
    	metadata  = keyValues.get(METADATA_STRING_IDENTIFIER); 
    	txtValues = keyValues.get(TXT_VALUES_STRING_IDENTIFIER);
    }
	
	private static MDNSTxtField getTxtFieldParameters(String metadata, String txtValues) throws IOException {
		Hashtable<String, String> keyValues = new Hashtable<String, String>();
		keyValues.put(METADATA_STRING_IDENTIFIER,  metadata);
		keyValues.put(TXT_VALUES_STRING_IDENTIFIER,  txtValues);
		
		return new MDNSTxtField(keyValues);
	}

	public String getMetadata() {
		return metadata;
	}
	public String getTxtValues() {
		return txtValues;
	}
    
	@Override
	public String toString() {
		return serviceInfo.toString();
	}
}
