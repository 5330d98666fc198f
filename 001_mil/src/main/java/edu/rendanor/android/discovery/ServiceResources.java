/*
 * Handles POST and DELETE on the {serviceid} route: POST registers a service described by an XML
 * ServiceInfoEndpoint document and replies with its new service ID, and DELETE unregisters the
 * service whose ID is in the path. parse_xml_metadata walks the XML with a pull parser, collecting
 * each child element's text into a flat map and handing the txt element to get_txt, which adds the
 * TXT key/value pairs to the same map. Four known TXT names are then copied into an MDNSTxtField,
 * and the instance named by protosdID performs the registration.
 */
package edu.rendanor.android.discovery;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;

import mil.bravinix.nrl.protosd.ProtoSD;
import mil.bravinix.nrl.protosd.ProtoSDInstances;
import mil.bravinix.nrl.protosd.api.MDNSTxtField;
import mil.bravinix.nrl.protosd.api.ServiceInfoEndpoint;
import mil.bravinix.nrl.protosd.api.ServiceRegistration;
import mil.bravinix.nrl.protosd.api.exception.ServiceInfoException;
import mil.bravinix.nrl.protosd.api.exception.ServiceLifeCycleException;

import org.json.JSONObject;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Delete;
import org.restlet.resource.Post;
import org.restlet.resource.ServerResource;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ServiceResources extends ServerResource {
	
        /**
         * Set by doInit from the Router context attribute; neither handler below uses it.
         */
        public ProtoSD protosd;
        
        public void doInit() 
        {
        	this.protosd = (ProtoSD) getContext().getAttributes().get("protosd");      	
        } 
        
        @Delete("json")
        public Representation handle_delete(Representation request)
        {
        	System.out.println("Deleting a Service...");
        	final String id = (String) getRequestAttributes().get("serviceid");
        	// Long.decode accepts decimal, 0x-prefixed hex and leading-zero octal, so "010" means
        	// 8; a non-numeric id throws here, before the try block.
        	final Long serviceid = Long.decode(id);
        	ServiceInfoEndpoint endpoint = null;
        	try
        	{
        		// The lookup is static, and the endpoint's own ProtoSD, not the context one, does
        		// the unregistering.
        		endpoint = (ServiceInfoEndpoint)ServiceInfoEndpoint.getServiceInfoForID(serviceid);
        		System.out.println("Deleting service with Name: " + endpoint.getServiceName());
        		final ProtoSD protosd = endpoint.getProtoSD();
        		System.out.println("Deleting From ProtoSD with ID : " + protosd.getId());
            	final ServiceRegistration serviceRegistration = protosd.getServiceRegistration();
        		serviceRegistration.unregister(endpoint);
        		System.out.println("Service Deleted: " + endpoint.getServiceName());
        	}
        	catch (Exception e)
        	{
        		e.printStackTrace();
        		// A failure before the lookup returned an endpoint, including a null result that
        		// fails at getServiceName, is reported as 404, and a later failure as 500; the
        		// JSON body below is sent either way.
        		setStatus(endpoint == null ? Status.CLIENT_ERROR_NOT_FOUND : Status.SERVER_ERROR_INTERNAL);
        	}
        	
        	LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
    		map.put("Thanks For Posting", "World!");
    		// The body echoes the requested ID whether or not the removal succeeded.
    		map.put("serviceID", Long.toString(serviceid));
        	return new StringRepresentation(new JSONObject(map).toString(), MediaType.APPLICATION_JSON);
        	
        }
        
        @Post("json|xml")
        public Representation handle_post(Representation request) throws Exception
        {
        	// The path segment is only printed; the instance that registers the service comes from
        	// protosdID inside the XML.
        	String protosd_id = (String) getRequestAttributes().get("serviceid");  	
        	System.out.println("Protosd id: " + protosd_id);
        	String request_data = request.getText();
        	StringReader metadata = new StringReader(request_data);
        	XmlPullParser parser = Xml.newPullParser();
        	// With namespace processing off, element names are matched exactly as written,
        	// prefixes included.
        	parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        	parser.setInput(metadata);
        	// Moves to the root start tag, which parse_xml_metadata requires to be
        	// ServiceInfoEndpoint; any other root raises XmlPullParserException.
        	parser.nextTag();
        	long service_id = parse_xml_metadata(parser);
        	LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();       	
    		map.put("serviceID", Long.toString(service_id));
    		return new StringRepresentation(new JSONObject(map).toString(), MediaType.APPLICATION_JSON);
    		

        }
        /**
         * Expects input such as
         * <ServiceInfoEndpoint><protosdID>1</protosdID><name>cam</name><type>_http._tcp</type><domain>local</domain><address>host1</address><port>80</port><txt><entry><key>keywords</key><value>...</value></entry></txt></ServiceInfoEndpoint>.
         */
        private long parse_xml_metadata(XmlPullParser parser)throws ServiceLifeCycleException, ServiceInfoException, XmlPullParserException, IOException
        {
        	HashMap<String, String> service_metadata = new HashMap<String, String>();
        	parser.require(XmlPullParser.START_TAG, null, "ServiceInfoEndpoint");
        	// Each branch consumes its child through that child's end tag, so the END_TAG that
        	// stops this loop is the root's.
        	while (parser.next() != XmlPullParser.END_TAG)
        	{	
        		// Whitespace between elements, as in indented XML, is skipped.
        		if (parser.getEventType() != XmlPullParser.START_TAG) continue;
        		String element_name = parser.getName();
        		System.out.println("XML Element name: " + element_name);
        		if (element_name.equals("txt"))
        		{           		    		
            		get_txt(parser, service_metadata);
        		}      		
        		else
        		{
        			String data = get_data(parser);
        			// A repeated element overwrites the earlier value, and an empty element stores
        			// "".
        			service_metadata.put(element_name, data);	
        		}
        		
        	}
        	
        	// TXT pairs share the map with top-level elements, so a TXT key named port would
        	// replace the port element, and TXT keys other than the four listed are not kept.
        	Hashtable<String, String> key = new Hashtable<String, String>();
        	// Each TXT entry is optional; an absent one is left out.
        	for (String name : new String[] { "keywords", "gps-coordinates", "metadata", "magnetLink" })
        		if (service_metadata.get(name) != null) key.put(name, service_metadata.get(name));
        	// The endpoint belongs to the instance that registers it, which the protosdID names.
        	ProtoSD protoSDToPost = ProtoSDInstances.getInstance(Integer.parseInt(service_metadata.get("protosdID")));
        	// A missing protosdID or port element makes Integer.parseInt throw
        	// NumberFormatException, which propagates out of handle_post.
        	ServiceInfoEndpoint se = new ServiceInfoEndpoint(protoSDToPost, 
        			service_metadata.get("name"), service_metadata.get("type"), 
        			service_metadata.get("domain"), service_metadata.get("address"), 
        			Integer.parseInt(service_metadata.get("port")), new MDNSTxtField(key));
        	
    		ServiceRegistration registration = protoSDToPost.getServiceRegistration();
    		registration.register(se);
    		// The ID assigned during registration is what the client receives.
    		return se.getServiceID();
    		
        }
        
        /**
         * Each entry start tag just continues the loop, so the next start tag read is the entry's
         * first child.
         */
        private void get_txt(XmlPullParser parser, HashMap<String, String> service_metadata) throws XmlPullParserException, IOException
        {
        	parser.require(XmlPullParser.START_TAG, null, "txt");
        	while (parser.next() != XmlPullParser.END_TAG) 
        	{	
        		if (parser.getEventType() != XmlPullParser.START_TAG) continue;
        		String element_name = parser.getName();
        		System.out.println("TXT XML Element Name: " + element_name);
        		if (element_name.equals("entry"))
        		{
        			continue;
        		}
        		// Element names are not checked: the first child's text becomes the key and the
        		// next sibling's text becomes the value.
        		String key = get_data(parser);
        		System.out.println("Key: " + key);
        		parser.nextTag();
        		String value = get_data(parser);
        		System.out.println("Value: " + value);
        		service_metadata.put(key, value);
        		// Steps onto the entry's end tag outside the loop condition, so the loop stops
        		// only at txt's own end tag, which the require below then verifies.
        		parser.nextTag();
        	}
        	parser.require(XmlPullParser.END_TAG, null, "txt");
        	
        }
        
        /**
         * Called on an element's start tag: for <a>text</a> it returns text and leaves the parser
         * on </a>, while for <a></a> next() returns END_TAG directly and "" is returned.
         */
        private String get_data(XmlPullParser parser) throws XmlPullParserException, IOException
        {
        	String data = "";
        	if (parser.next() == XmlPullParser.TEXT)
			{
				data = parser.getText();
				parser.nextTag();
			}	
        	return data;
        }
}
