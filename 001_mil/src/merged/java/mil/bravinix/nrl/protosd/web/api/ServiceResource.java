package mil.bravinix.nrl.protosd.web.api;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import mil.bravinix.nrl.protosd.ProtoSD;
import mil.bravinix.nrl.protosd.ProtoSDInstances;
import mil.bravinix.nrl.protosd.api.MDNSTxtField;
import mil.bravinix.nrl.protosd.api.ServiceInfoEndpoint;
import mil.bravinix.nrl.protosd.servicecache.ServiceCache;
import mil.bravinix.nrl.protosd.util.DNSServiceNames;
import mil.bravinix.nrl.protosd.web.api.datatypes.ServiceInfoEndpointMetadata;
import mil.bravinix.nrl.protosd.web.api.datatypes.ServiceInfoMetadataList;
import mil.bravinix.nrl.protosd.web.api.datatypes.ServiceOverview;
import mil.bravinix.nrl.protosd.web.api.datatypes.ServiceOverviewList;

/**
 * Routes under /api/services. POST, DELETE and GET all use the /{x} template, but for POST the
 * segment is a discovery-system id, while for DELETE and GET it is a service id.
 */
@javax.ws.rs.Path("/api/services")
public class ServiceResource {

	@javax.ws.rs.GET
	@Produces("text/html")
	public String getIndex() {
		return "Format is /api/services/{id} where id is the id of the service discovery system being queried";
	}

	@javax.ws.rs.POST
	@javax.ws.rs.Path("/{protosdid}")
	@Consumes({"application/json","application/xml"})
	@Produces({"application/json","application/xml"})
	public Response create(@javax.ws.rs.PathParam("protosdid") int protosdid, ServiceInfoEndpointMetadata serviceEndpoint) {
		// Runs before create, so create works on the cleaned fields.
		serviceEndpoint.cleanVariables();
		try {
			serviceEndpoint.create(protosdid);	
		} catch (Exception e) {
			e.printStackTrace();
			// On any failure the request body is echoed back with 400, not 500.
			return Response.status(Status.BAD_REQUEST).entity(serviceEndpoint).build();
		}

		System.out.println("Service Created: " + serviceEndpoint.name);
		return Response.status(Status.OK).entity(serviceEndpoint).build();
	}

	@javax.ws.rs.DELETE
	@javax.ws.rs.Path("/{serviceid}")
	@Produces({"application/json","application/xml"})
	public Response delete(@javax.ws.rs.PathParam("serviceid") int serviceid) {

		System.out.println("Deleting service with ID: " + serviceid + " ...");
		ServiceInfoEndpoint endpoint = null;
		try {
			// The service id is looked up globally, not within one discovery system. The owning
			// ProtoSD is then taken from the endpoint itself.
			endpoint = (ServiceInfoEndpoint) ServiceInfoEndpoint.getServiceInfoForID(serviceid);
			if(endpoint == null) {
				// An unknown id gives 400 with a plain-text message.
				return Response.status(Status.BAD_REQUEST).entity("Service with ID "+ serviceid + " Not found!!").build();
			}

			System.out.println("Deleting service with Name: " + endpoint.getServiceName());

			ProtoSD protosd = endpoint.getProtoSD();

			System.out.println("Deleting From ProtoSD with ID : " + protosd.getId());

			protosd.getServiceRegistration().unregister(endpoint);

			System.out.println("Service Deleted: " + endpoint.getServiceName());
			// Built after unregister, so the reply describes the service that was just removed.
			return Response.status(Status.OK).entity(new ServiceInfoEndpointMetadata(endpoint)).build();
		} catch (Exception e) {
			e.printStackTrace();
			// endpoint is still null here if the lookup itself threw.
			return Response.status(Status.BAD_REQUEST).entity(endpoint).build();
		}
	}

	@javax.ws.rs.GET
	@javax.ws.rs.Path("/{serviceid}")
	@Produces({"application/json","application/xml"})
	public ServiceInfoEndpointMetadata getServiceDetails(@javax.ws.rs.PathParam("serviceid") int serviceid) {
		ServiceInfoEndpoint endpoint = (ServiceInfoEndpoint) ServiceInfoEndpoint.getServiceInfoForID(serviceid);
		return new ServiceInfoEndpointMetadata(endpoint);
	}

	@javax.ws.rs.GET
	@javax.ws.rs.Path("/{id}/list")
	@Produces({"application/json","application/xml"})
	public ServiceOverviewList getServiceList(@javax.ws.rs.PathParam("id") int id) { 
		// The {id} picks the ProtoSD instance. Every list and find method below scans that
		// instance's full cache snapshot.
		ProtoSD protosd = ProtoSDInstances.getInstance(id);
		ServiceCache cache = protosd.getServiceCache();
		ServiceInfoEndpoint[] endpoints = cache.getServiceInfoList();
		ServiceOverviewList serviceOverviewList = new ServiceOverviewList();
		for(ServiceInfoEndpoint info : endpoints)
			serviceOverviewList.addService(new ServiceOverview(info));
		return serviceOverviewList;
	}

	@javax.ws.rs.GET
	@javax.ws.rs.Path("/{id}/detail")
	@Produces({"application/json","application/xml"})
	public ServiceInfoMetadataList getDetailedServiceList(@javax.ws.rs.PathParam("id") int id) {		
		ProtoSD protosd = ProtoSDInstances.getInstance(id);
		ServiceCache cache = protosd.getServiceCache();
		ServiceInfoEndpoint[] endpoints = cache.getServiceInfoList();
		ServiceInfoMetadataList serviceInfoList = new ServiceInfoMetadataList();

		for(ServiceInfoEndpoint info : endpoints) {
			serviceInfoList.addService(new ServiceInfoEndpointMetadata(info));	
		}
		return serviceInfoList;
	}

	@javax.ws.rs.GET
	@javax.ws.rs.Path("/{id}/find/{type}")
	@Produces({"application/json","application/xml"})
	public ServiceInfoMetadataList getServiceTypes(@javax.ws.rs.PathParam("id") int id, @javax.ws.rs.PathParam("type") String type) {
		System.out.println("Request for type: " + type);
		ProtoSD protosd = ProtoSDInstances.getInstance(id);
		ServiceCache cache = protosd.getServiceCache();
		ServiceInfoEndpoint[] endpoints = cache.getServiceInfoList();
		ServiceInfoMetadataList serviceInfoList = new ServiceInfoMetadataList();
		for(ServiceInfoEndpoint info : endpoints) {
			// Exact, case-sensitive match on the whole service type string.
			if(info.getServiceType().equals(type))
				serviceInfoList.addService(new ServiceInfoEndpointMetadata(info));
		}
		return serviceInfoList;
	}


	@javax.ws.rs.GET
	@javax.ws.rs.Path("/{id}/find/{type}/{name}")
	@Produces({"application/json","application/xml"})
	public ServiceInfoMetadataList getServiceTypes(@javax.ws.rs.PathParam("id") int id, @javax.ws.rs.PathParam("type") String type
			, @javax.ws.rs.PathParam("name") String name) {
		System.out.println("Request for Type and name : " + type + " / " + name);
		ProtoSD protosd = ProtoSDInstances.getInstance(id);
		ServiceCache cache = protosd.getServiceCache();
		ServiceInfoEndpoint[] endpoints = cache.getServiceInfoList();
		ServiceInfoMetadataList serviceInfoList = new ServiceInfoMetadataList();
		for(ServiceInfoEndpoint info : endpoints) {
			if(info.getServiceType().equals(type) && info.getServiceName().equals(name))
				serviceInfoList.addService(new ServiceInfoEndpointMetadata(info));
		}
		return serviceInfoList;
	}

	@javax.ws.rs.GET
	@javax.ws.rs.Path("/{id}/findtransport/{transport}")
	@Produces({"application/json","application/xml"})
	public ServiceInfoMetadataList getByTransport(@javax.ws.rs.PathParam("id") int id, @javax.ws.rs.PathParam("transport") String transport) {
		System.out.println("Request for Transport: " + transport);

		ProtoSD protosd = ProtoSDInstances.getInstance(id);
		ServiceCache cache = protosd.getServiceCache();
		ServiceInfoEndpoint[] endpoints = cache.getServiceInfoList();
		ServiceInfoMetadataList serviceInfoList = new ServiceInfoMetadataList();
		for(ServiceInfoEndpoint info : endpoints) {
			String type = info.getServiceType();
			// The transport is derived from the type, then compared case-sensitively with equals.
			String trans = DNSServiceNames.getTransportFromType(type);
			if(trans.equals(transport)) {
				serviceInfoList.addService(new ServiceInfoEndpointMetadata(info));
			}
		}
		return serviceInfoList;
	} 

	@javax.ws.rs.GET
	@javax.ws.rs.Path("/{id}/findapp/{application}")
	@Produces({"application/json","application/xml"})
	public ServiceInfoMetadataList getByApplicationProtocol(@javax.ws.rs.PathParam("id") int id, @javax.ws.rs.PathParam("application") String application) {
		System.out.println("Request for application: " + application);
		ProtoSD protosd = ProtoSDInstances.getInstance(id);
		ServiceCache cache = protosd.getServiceCache();
		ServiceInfoEndpoint[] endpoints = cache.getServiceInfoList();
		ServiceInfoMetadataList serviceInfoList = new ServiceInfoMetadataList();
		for(ServiceInfoEndpoint info : endpoints) {
			String type = info.getServiceType();
			// The application protocol is derived from the type, then compared case-sensitively
			// with equals.
			String app = DNSServiceNames.getApplicationfromType(type);
			if(app.equals(application))
				serviceInfoList.addService(new ServiceInfoEndpointMetadata(info));
		}
		return serviceInfoList;
	}

	@javax.ws.rs.POST
	@Path("/{id}/form")
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Produces(MediaType.TEXT_HTML)
	public String post(@javax.ws.rs.PathParam("id") int id, MultivaluedMap<String, String> formParams) {

		// get the from params into a service endpoint
		ServiceInfoEndpointMetadata serviceDetailEndpoint = getServiceDetailFrom(formParams);

		// Try to create the service
		return serviceDetailEndpoint.create(id);

	}

	/**
	 * Builds an endpoint from form fields, keeping the first value of each; extra values are
	 * ignored.
	 */
	private ServiceInfoEndpointMetadata getServiceDetailFrom(MultivaluedMap<String, String> formParams) {

		ServiceInfoEndpointMetadata serviceDetailEndpoint 
		= new ServiceInfoEndpointMetadata();

		serviceDetailEndpoint.name = formParams.getFirst("name");
		serviceDetailEndpoint.type = formParams.getFirst("type");
		serviceDetailEndpoint.domain = formParams.getFirst("domain");
		// A missing or non-numeric port throws NumberFormatException here, outside the try, so it
		// leaves this method.
		serviceDetailEndpoint.port = Integer.parseInt(formParams.getFirst("port"));

		serviceDetailEndpoint.serviceEndpoint = formParams.getFirst("serviceEndpoint");

		String txtpars = formParams.getFirst("txt");

		try {
			// An absent txt field is parsed as an empty string, so MDNSTxtField never receives
			// null.
			if (txtpars == null)
				txtpars = "";
			MDNSTxtField mdnsTxtField = new MDNSTxtField(txtpars);
			serviceDetailEndpoint.txt = mdnsTxtField.getHashtable();
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception while parsing the TXT field makes the whole result null rather than a
			// partly filled object.
			serviceDetailEndpoint = null;
		}

		return serviceDetailEndpoint;
	}
}
