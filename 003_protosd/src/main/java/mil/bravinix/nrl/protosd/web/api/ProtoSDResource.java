/*
 * Exposes REST endpoints under api/sds to list, read, create, update and delete ProtoSD instances
 * held by ProtoSDInstances, in JSON or XML, plus HTML fragments for a browser form. The JSON and
 * XML create and update take a bound ProtoSDInstance and answer 200 or 400. The form variants
 * build an instance from URL-encoded fields through getProtoSDInstance and reply with SUCCESS or
 * an escaped ERROR message. Lookups by id answer 404 when nothing matches.
 */
package mil.bravinix.nrl.protosd.web.api;

import java.util.ArrayList;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import mil.bravinix.nrl.protosd.ProtoSD;
import mil.bravinix.nrl.protosd.ProtoSDInstances;
import mil.bravinix.nrl.protosd.web.api.datatypes.INDIParameters;
import mil.bravinix.nrl.protosd.web.api.datatypes.NetworkInterfaces;
import mil.bravinix.nrl.protosd.web.api.datatypes.ProtoSDDetailedList;
import mil.bravinix.nrl.protosd.web.api.datatypes.ProtoSDInstance;
import mil.bravinix.nrl.protosd.web.api.datatypes.ProtoSDList;
import mil.bravinix.nrl.protosd.web.api.datatypes.ProtoSDSConfig;

@Path("api/sds")
public class ProtoSDResource {
	
	@GET
    @Produces( { MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML } )
	public ProtoSDList getProtoSDInstances() {
		
		// A new list object is built for each request; nothing is cached here.
		return new ProtoSDList();
		
	}
	
	@GET
    @Produces( { MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML } )
	@Path("/detail")
	public ProtoSDDetailedList getProtoSDDetailedList() {
		
		return new ProtoSDDetailedList();
		
	}
	
	@GET
    @Produces( { MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML } )
	@Path("/{id}")
	public ProtoSDInstance getProtoSDDetailFor(@PathParam("id") int id) {
		
		// A null result means no instance has this id, which is reported as 404.
		ProtoSD protoSD = ProtoSDInstances.getInstance(id);
		if (protoSD != null) {
			return new ProtoSDInstance(protoSD);
		} else {
			throw new WebApplicationException(404);
		}
		
	}
	
	@DELETE
	@Path("/{id}")
	public void delete(@PathParam("id") int id) {
		
		// remove reports whether anything was removed; false becomes 404, and success returns 204
		// No Content because the method is void.
		if (!ProtoSDInstances.remove(id))
			throw new WebApplicationException(404);
		
	}
	
	@POST
	@Consumes( { MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML } )
	@Produces( { MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML } )
	public Response create(ProtoSDInstance protoSDInstance) {
		
		// Any exception from create gives 400 with the submitted entity echoed back; the error is
		// only printed on the server.
		try {
			protoSDInstance.create();
		} catch (Exception e) {
			e.printStackTrace();
			return Response.status(Response.Status.BAD_REQUEST).entity(protoSDInstance).build();
		}
		
		return Response.status(Response.Status.OK).entity(protoSDInstance).build();
		
	}
	
	@PUT
	@Consumes( { MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML } )
	@Produces( { MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML } )
	public Response update(ProtoSDInstance protoSDInstance) {
		
		try { 
			// Same pattern as create: any exception maps to 400 with the request body echoed.
			protoSDInstance.update();
		} catch (Exception e) { // TODO where is this exception thrown?
			e.printStackTrace();
			return Response.status(Response.Status.BAD_REQUEST).entity(protoSDInstance).build();
		}
		
		return Response.status(Response.Status.OK).entity(protoSDInstance).build();
		
	}
	
	@GET
    @Produces( { MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML } )	
	@Path("/interfaces")
	public NetworkInterfaces getNetworkInterfaces() {
		
		return new NetworkInterfaces();
		
	}
	
	@GET
	@Produces( { MediaType.TEXT_HTML } )
	@Path("/{id}/htmllist")
	public String getHtmlListProtoSDDetailFor(@PathParam("id") int id) {
		
		// Scans every instance by numeric id and returns the first match's details as HTML; an
		// empty array or no match gives 404.
		ProtoSD[] protoSDs = ProtoSDInstances.getInstances();
		
		for (ProtoSD protoSD : protoSDs)
			if(protoSD.getNumericId() == id) {
				return (new ProtoSDInstance(protoSD)).getDetailsAsHTML();
			}
		
		throw new WebApplicationException(404);
		
	}
	
	@GET
	@Produces(MediaType.TEXT_HTML)
	@Path("/htmloptions")
	public String getProtoSDInstancesAsOptions() {
		
		// One option per detailed instance: the value is the numeric id and the label is the
		// escaped identifier.
		ProtoSDDetailedList protoSDDeatilList = new ProtoSDDetailedList();
		ArrayList<ProtoSDInstance> instances = protoSDDeatilList.proto_sd_instances;
		StringBuffer list = new StringBuffer();
		list.append("Current Proto-SD Instance: &rarr; <select class=\"protosd-select\" id=\"protosd-select\">");
		
		// The option whose id equals this one is marked selected; if none matches, the browser
		// shows the first option.
		int selectedid = ProtoSDInstances.getCurrentProtoSDID();
		
		for (ProtoSDInstance instance : instances) {
			if (instance.id == selectedid) {
				list.append("<option selected=\"selected\" value=\"" + instance.id + "\">" + escapeHtml(instance.identifier) + "</option>");
			} else {
				list.append("<option value=\"" + instance.id + "\">" + escapeHtml(instance.identifier) + "</option>");
			}
		}
		
		list.append("</select>");
		
		return list.toString();
	}
	
	// Escapes user-supplied text before it is written into HTML; null is left as is
	private static String escapeHtml(String text) {
		// The & must be replaced first; otherwise the & inside later entities would be escaped
		// again, e.g. "<" would end up as "&amp;lt;" instead of "&lt;".
		if (text == null)
			return null;
		// Example: Tom's <b> becomes Tom&#39;s &lt;b&gt;.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}
	
	@GET
	@Produces(MediaType.TEXT_HTML)
	@Path("/interfaces/htmlselect")
	public String getNetworkInterfacesHTML() {
		
		// The new object is discarded; the reply is the static htmlOptions field, read after the
		// constructor has run.
		new NetworkInterfaces();
		
		return NetworkInterfaces.htmlOptions;
		
	}

	@POST
	@Path("/form")
	@Consumes("application/x-www-form-urlencoded")
	@Produces(MediaType.TEXT_HTML)
	public String create(MultivaluedMap<String, String> formParams) {
		ProtoSDInstance protoSDInstance;
		
		try {
			// -1 tells getProtoSDInstance to leave id unset for a new instance.
			protoSDInstance = getProtoSDInstance(formParams, -1);
			
			protoSDInstance.create();
		} catch (Exception e) {

			e.printStackTrace();
			// A null message passes through escapeHtml and gives "ERROR: null"; a missing
			// Service_Discovery_System field also lands here as a NullPointerException.
			return "ERROR: " + escapeHtml(e.getLocalizedMessage());
		}

		return "SUCCESS";
		
	}
	
	@POST
	@Path("/form/{id}")
	@Consumes("application/x-www-form-urlencoded")
	@Produces(MediaType.TEXT_HTML)
	public String update(@PathParam("id") int id, MultivaluedMap<String, String> formParams) {
		ProtoSDInstance protoSDInstance;
		
		try {
			// The id comes from the path; a path id of -1 leaves id unset, as create does.
			protoSDInstance = getProtoSDInstance(formParams, id);
			protoSDInstance.update();
		} catch (Exception e) {
			e.printStackTrace();
			return "ERROR: " + escapeHtml(e.getLocalizedMessage());
		}
		
		return "SUCCESS";
		
	}
	
	/**
	 * Maps form field names onto a new ProtoSDInstance and its ProtoSDSConfig; getFirst yields
	 * null for any absent field.
	 */
	public ProtoSDInstance getProtoSDInstance(MultivaluedMap<String, String> formParams, int id) {
		ProtoSDInstance protoSDInstance = new ProtoSDInstance();
		if (id != -1) {
			protoSDInstance.id = id;
		}
		protoSDInstance.parameters = new ProtoSDSConfig();
		protoSDInstance.identifier = formParams.getFirst("Discovery_System_Name");
		
		protoSDInstance.parameters.netinterface = formParams.getFirst("Network_Interface");
		protoSDInstance.parameters.loggingLevel = formParams.getFirst("Logging_Level");
		protoSDInstance.parameters.discoverySystem = formParams.getFirst("Service_Discovery_System");
		protoSDInstance.operatingMode = formParams.getFirst("Operating_Mode");
		protoSDInstance.serviceTypes = formParams.getFirst("Service_Types");
		// equals is called on the submitted value, so this field must be present; the match is
		// case-sensitive, so indi is not INDI.
		boolean isIndi = protoSDInstance.parameters.discoverySystem.equals("INDI");
		// Checkbox-style fields: any value, even an empty one, means true, and absence means
		// false.
		protoSDInstance.parameters.servicesFiles = formParams.getFirst("Service_Files") != null;
		
		// INDI timing fields are copied as raw strings with no number or range checks; for other
		// systems no INDIParameters is created here.
		if (isIndi) {
			System.out.println("Parsing indi");
			protoSDInstance.parameters.indi = new INDIParameters();
			protoSDInstance.parameters.indi.profile = formParams.getFirst("INDI_Mode");
			protoSDInstance.parameters.indi.cqi = formParams.getFirst("Client_Query_Interval");
			protoSDInstance.parameters.indi.ttl = formParams.getFirst("Advert_Time_To_Live");
			protoSDInstance.parameters.indi.rai = formParams.getFirst("Readvertisement_Interval");
			protoSDInstance.parameters.indi.numra = formParams.getFirst("Number_Of_Readvertisements");
			protoSDInstance.parameters.indi.sci = formParams.getFirst("Service_Cancel_Interval");
			protoSDInstance.parameters.indi.numscm = formParams.getFirst("Number_Of_Service_Cancel_Messages");
			protoSDInstance.parameters.indi.isLoopback = formParams.getFirst("Network_Loopback") != null;
			protoSDInstance.parameters.indi.isDuplicates = formParams.getFirst("Allow_Duplicate_Adverts") != null;			
		}
		
		return protoSDInstance;
	}

}
