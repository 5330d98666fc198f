package mil.bravinix.nrl.protosd.web.api;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Hashtable;

import javax.script.ScriptException;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import mil.bravinix.nrl.protosd.ProtoSD;
import mil.bravinix.nrl.protosd.ProtoSDInstances;
import mil.bravinix.nrl.protosd.api.MDNSTxtField;
import mil.bravinix.nrl.protosd.api.ServiceInfoEndpoint;
import mil.bravinix.nrl.protosd.servicecache.ServiceCache;
import mil.bravinix.nrl.protosd.util.JSONPath;
import mil.bravinix.nrl.protosd.web.api.datatypes.ServiceInfoEndpointMetadata;
import mil.bravinix.nrl.protosd.web.api.datatypes.ServiceInfoMetadataList;

/**
 * Get the list of all published services
 *
 */
@Path("/api/published-services")
public class SubscriptionServices {

	public static String SNS_TXT_METADATA = "sns-txt-metadata";
	public static String SNS_TXT_VALUES   = "sns-txt-values";
	public static String SNS_TOPIC        = "sns-topic";

	public static String SNS_MIME         = "sns-mime";
	public static String SNS_TIMESTAMP    = "sns-timestamp";
	public static String SNS_FILE         = "sns-file";



	private static ProtoSD protosd = ProtoSDInstances.getCurrentProtoSD();
	

	/**
	 * Return all the services which are of the Subscription.Published REST
	 * type, i.e. those whose TXT record carries the metadata entry.
	 */
	@GET
	@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
	public ServiceInfoMetadataList getServices() {
		ServiceCache serviceCache = protosd.getServiceCache();
		ServiceInfoEndpoint[] allservices = serviceCache.getServiceInfoList();
		ServiceInfoMetadataList servicelist = new ServiceInfoMetadataList();
		for (ServiceInfoEndpoint  info : allservices) {
			MDNSTxtField txt = info.getTxtField();
			Hashtable els = txt.getHashtable();
			System.out.println("Service: "+info.getServiceName()+" - "+info.getTxtField().toString());
			if ( els.get(SNS_TXT_METADATA) != null ) {
				servicelist.addService(new ServiceInfoEndpointMetadata(info));
			}
		}
		return servicelist;
	}
	
	/**
	 * Return all the services which are of the Subscription.Published REST
	 * type and match the JSONPath in the jsonpath query parameter. 
	 * @param jsonpath JSONPath query
	 * @return the matching services, with the last script error's stack trace if one occurred
	 */
	@GET
	@Path("/that-match")
	@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
	public ServiceInfoMetadataList getMatchingServices(@QueryParam("jsonpath") String jsonpath) {
		ServiceCache serviceCache = protosd.getServiceCache();
		ServiceInfoEndpoint[] allservices = serviceCache.getServiceInfoList();
		ServiceInfoMetadataList servicelist = new ServiceInfoMetadataList();
		ScriptException error = null;
		for (ServiceInfoEndpoint  info : allservices) {
			MDNSTxtField txt = info.getTxtField();
				Hashtable hashtable = txt.getHashtable();
				// First match on the metadata, then on the values if a match is not found.
				String snsString;
				if  ( hashtable != null && (snsString=(String) hashtable.get(SNS_TXT_METADATA)) != null ) {
					try {
						String match = JSONPath.matches(jsonpath, snsString);
				    	if ( ! match.equals("false")) {
				    		servicelist.addService(new ServiceInfoEndpointMetadata(info));
				    	} else { 				
				    		String values = (String)hashtable.get(SNS_TXT_VALUES);
				    		match = JSONPath.matches(jsonpath, values);
				    		if ( ! match.equals("false")) {
				    			servicelist.addService(new ServiceInfoEndpointMetadata(info));
				    		} 
				    	} 
				    } catch (ScriptException se) {
				    	error = se;
				    }
				} 
		}
		if (error!=null) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			error.printStackTrace(pw);
			servicelist.error = sw.toString();
		}
		return servicelist;
	}
}
