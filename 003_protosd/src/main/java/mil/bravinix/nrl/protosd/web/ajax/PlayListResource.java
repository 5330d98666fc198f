/*
 * Serves the media playlist for the web page. A GET builds a list of discovered services that
 * carry a "mime" TXT entry, grouped under readable application names, and records each shown label
 * against its endpoint. A later POST to /set looks a label up in that record, tags the endpoint's
 * TXT field with the client address and stores it as the selected endpoint. getSelectedEndpoint
 * hands that selection out once and then resets it, so the two static fields are the state shared
 * across requests and callers.
 */
package mil.bravinix.nrl.protosd.web.ajax;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedMap;

import mil.bravinix.nrl.protosd.ProtoSD;
import mil.bravinix.nrl.protosd.ProtoSDInstances;
import mil.bravinix.nrl.protosd.api.MDNSTxtField;
import mil.bravinix.nrl.protosd.api.ServiceInfoEndpoint;
import mil.bravinix.nrl.protosd.servicecache.ServiceCache;
import mil.bravinix.nrl.protosd.servicecache.ServiceCache.RenderOption;
import mil.bravinix.nrl.protosd.util.AlphaNumString;
import mil.bravinix.nrl.protosd.util.DNSServiceNames;
import mil.bravinix.nrl.protosd.util.MDNSServiceTypes;
import mil.bravinix.nrl.protosd.util.MimeTypes;
import mil.bravinix.nrl.protosd.web.api.datatypes.OrderedListItems;
import mil.bravinix.nrl.protosd.web.api.datatypes.OrderedServiceList;
import mil.bravinix.nrl.protosd.web.api.datatypes.ServiceInfoEndpointMetadata;

/**
 * The PlayListResource class is responsible for managing the HTTP requests
 * associated with the playlist, including formatting the playlist data as JSON
 */

@Path("/ajax/media")
public class PlayListResource
{
    /**
     * Maps labels built by getPlayListString to endpoints. It is filled only by getServiceData, so
     * /set succeeds only for labels returned by an earlier /get. It is synchronized because
     * requests may reach it from separate threads.
     */
    private static Map<String, ServiceInfoEndpoint> playListMapping = Collections.synchronizedMap(new HashMap<String, ServiceInfoEndpoint>(200));
    static ServiceInfoEndpointMetadata selectedEndpoint;
    
    static
    {
    	// Starts with an empty selection so getSelectedEndpoint does not return null before any
    	// /set.
    	createEmptyServiceInfo();
    }
    
    /**
     * set selects a playlist entry from an HTTP Request
     * @param params multi-array of params from a JAXRS form
     * @return String
     */
    @POST
    @Consumes("application/x-www-form-urlencoded")
    @Produces("text/html")
    @Path("/set")
    public String set(MultivaluedMap<String,String> params)
    {
    	// Both form fields must be present; a missing one makes params.get return null and the
    	// call fail.
    	String playname = params.get("playname").get(0);
    	String ipaddress = params.get("ipaddress").get(0);
    	System.out.println("Name is " + playname);
    	System.out.println("IP address is " + ipaddress);
    	
    	ServiceInfoEndpoint infoEndpoint = playListMapping.get(playname);
    	if (infoEndpoint != null)
    	{
    		// Adds the client address to the endpoint's own TXT field before the metadata is built
    		// from it.
    		infoEndpoint.getTxtField().addPair("clientaddress", ipaddress);
    		// Uses the same monitor as the static synchronized getSelectedEndpoint, so this write
    		// and that read-and-reset do not interleave.
    		synchronized (PlayListResource.class) {
    			selectedEndpoint = new ServiceInfoEndpointMetadata(infoEndpoint);
    		}
    		return "true";
    	}
    	else
    	{
    		return "false";
    	}
    }
    
    /**
     * getServiceData builds the playlist data set
     * @return OrderedServiceList returns the playlist
     */
    @GET
    @Produces("application/json")
    @Path("/get")
    public OrderedServiceList getServiceData()
    {
        ProtoSD protosd = ProtoSDInstances.getCurrentProtoSD();
        ServiceCache cache = protosd.getServiceCache();
        // Asks for the cache sorted and grouped by service type; each key is turned into a
        // readable name below.
        LinkedHashMap<AlphaNumString, List<ServiceInfoEndpoint>> servicesList = cache.getStructuredList(true, RenderOption.SERVICE_TYPE);
        Set serviceset = servicesList.keySet();
        OrderedServiceList output = new OrderedServiceList();
        if (serviceset == null)
        {
            return output;
        }

        List<AlphaNumString> servicelist = new ArrayList<AlphaNumString>(serviceset);
        for (AlphaNumString key : servicelist)
        {
            List serviceNode = servicesList.get(key);
            OrderedListItems items = new OrderedListItems();
            for (Object service : serviceNode)
            {     
            	ServiceInfoEndpoint info = (ServiceInfoEndpoint) service;
                MDNSTxtField txt = info.getTxtField();
                // Only services with a "mime" TXT value enter the playlist; the rest get no label.
                if (txt != null && txt.getValueFor("mime") != null)
                {
                	String itemString = getPlayListString(info);
                    items.add(itemString);
                    // A later service with the same label replaces the earlier one in the mapping.
                    playListMapping .put(itemString, info);
                    System.out.println("Adding item = " + itemString);
                }
            }
            // Groups with no playable services are left out of the output.
            if (items.size() > 0)
            {
                output.put(getTypeAsReadableString(key.getString()), items);
            }
        }
        return output;
    }
    
    @POST
    @Consumes("application/x-www-form-urlencoded")
    @Produces("text/html")
    @Path("/set-client-ip-address")
    public String setClientIPAddress(MultivaluedMap<String,String> params, @Context HttpHeaders headers)
    {
    	// Reads neither the form parameters nor the headers, and returns the same interface
    	// address as getLocalIpAddress.
    	ProtoSD protosd = ProtoSDInstances.getCurrentProtoSD();
    	return protosd.getNetworkInterface().getInterfaceAddress();
    }
    
    @GET
    @Produces("text/html")
    @Path("/get-local-ip-address")
    public String getLocalIpAddress()
    {
    	ProtoSD protosd = ProtoSDInstances.getCurrentProtoSD();
    	return protosd.getNetworkInterface().getInterfaceAddress();
    }
    
    /**
     * Read-and-reset: returns the current selection and replaces it with an empty one, so a second
     * call without a new /set gets the empty placeholder.
     */
    public static synchronized ServiceInfoEndpointMetadata getSelectedEndpoint()
    {
    	ServiceInfoEndpointMetadata info =  selectedEndpoint;
    	createEmptyServiceInfo();
    	return info;
    }
    
    private String getTypeAsReadableString(String type)
    {
        return DNSServiceNames.getApplicationfromType(type);
    }
    
    private String getPlayListString(ServiceInfoEndpoint infoEndpoint)
    {
    	MDNSTxtField txt = infoEndpoint.getTxtField();
    	Map vals = txt.getMap();
        // The label is the service name followed directly by a description, with no separator.
        String playlistString = infoEndpoint.getServiceName();
        if (vals != null && vals.containsKey("mime"))
        {
            String mimetype = (String) vals.get("mime");              
            
            playlistString = playlistString + MimeTypes.getHighLevelDescription(mimetype);
        }
        else
        { 
            String mDNSdescription = MDNSServiceTypes.getDescriptionForType(infoEndpoint.getServiceType());
            if (mDNSdescription == null)
            {
                // For type "_http._tcp" with no known description this yields "http tcp", which
                // gives "name(http tcp)".
                mDNSdescription = infoEndpoint.getServiceType().replace("_", "").replace(".", " ");
            }
            playlistString = playlistString + "(" + mDNSdescription.toLowerCase() + ")";
        }
        
        return playlistString;
    }
    
    private static void createEmptyServiceInfo()
    {
    	selectedEndpoint = new ServiceInfoEndpointMetadata();
    }
}
