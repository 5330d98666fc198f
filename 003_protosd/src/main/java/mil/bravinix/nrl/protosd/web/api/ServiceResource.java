/*
 * Exposes service discovery over REST under /api/services, with JSON or XML bodies and a few plain
 * HTML replies. Registration comes in two ways: a JSON or XML body through create, or an HTML form
 * through post. Both build a ServiceInfoEndpointMetadata and call its create with a ProtoSD
 * instance id. Delete and single-service lookup find an endpoint by its service id through
 * ServiceInfoEndpoint's static lookup; delete then unregisters it from the ProtoSD that owns it.
 * The list and find methods load a ProtoSD instance by id, read the endpoint array from its
 * service cache, and wrap each endpoint that passes the filter into a result list; the resource
 * itself keeps no state.
 */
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

import mil.bravinix.nrl.protosd.ProtoSD;
import mil.bravinix.nrl.protosd.ProtoSDInstances;
import mil.bravinix.nrl.protosd.api.MDNSTxtField;
import mil.bravinix.nrl.protosd.api.ServiceInfoEndpoint;
import mil.bravinix.nrl.protosd.util.DNSServiceNames;
import mil.bravinix.nrl.protosd.web.api.datatypes.ServiceInfoEndpointMetadata;
import mil.bravinix.nrl.protosd.web.api.datatypes.ServiceInfoMetadataList;
import mil.bravinix.nrl.protosd.web.api.datatypes.ServiceOverview;
import mil.bravinix.nrl.protosd.web.api.datatypes.ServiceOverviewList;

/**
 * The same /{x} shape means different things: for POST, x is a ProtoSD instance id, while for GET
 * and DELETE it is a service id; under /{x}/list, /detail, /find and the others, x is again a
 * ProtoSD instance id.
 */
@Path("/api/services")
public class ServiceResource
{
    /**
     * The message returned below tells the user which paths are supposed to be hit.
     */
    @GET
    @Produces(MediaType.TEXT_HTML)
    public String getIndex()
    {
        return "Format is /api/services/{id} where id is the id of the service discovery system being queried";
    }

    /**
     * Takes a JSON or XML description of a service and registers it with the given ProtoSD instance.
     * @return response carrying the service endpoint, OK on success, BAD_REQUEST on failure
     */
    @POST
    @Path("/{protosdid}")
    @Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public Response create(@PathParam("protosdid") int protosdid, ServiceInfoEndpointMetadata serviceEndpoint)
    {
        // Runs before create, so registration works on the values as cleanVariables leaves them;
        // the same object is then sent back in both the success and the failure response.
        serviceEndpoint.cleanVariables();
        try {
            /* Register the ServiceEndpoint with the system */
            serviceEndpoint.create(protosdid);
        } catch (Exception e) {
            // Any exception from registration becomes a 400, with the submitted metadata as the
            // body so the caller can see what was rejected.
            e.printStackTrace();
            return Response.status(Response.Status.BAD_REQUEST).entity(serviceEndpoint).build();
        }
        // Logged only on the success path, after create returned without throwing.
        System.out.println("Service Created: " + serviceEndpoint.name);
        return Response.status(Response.Status.OK).entity(serviceEndpoint).build();
    }

    @DELETE
    @Path("/{serviceid}")
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public Response delete(@PathParam("serviceid") int serviceid) {
        System.out.println("Deleting service with ID: "+serviceid+" ...");
        ServiceInfoEndpoint endpoint=null;
        try {
            // The lookup uses the global service id, not a ProtoSD id; a null result is answered
            // with a 400 and a plain text message rather than an exception.
            endpoint = (ServiceInfoEndpoint) ServiceInfoEndpoint.getServiceInfoForID(serviceid);
            if (endpoint == null) {
                return Response.status(Response.Status.BAD_REQUEST).entity("Service with ID "+serviceid+" Not found!!").build();
            }

            System.out.println("Deleting service with Name: "+endpoint.getServiceName());

            // Retrieve the ProtoSD instance the endpoint belongs to
            ProtoSD protosd = endpoint.getProtoSD();
            // Unregistering has to go through the ProtoSD that owns the endpoint, because its id
            // is not part of this path.
            System.out.println("Deleting From ProtoSD with ID : "+protosd.getId());
            
            protosd.getServiceRegistration().unregister(endpoint);
            System.out.println("Service Deleted: " + endpoint.getServiceName());
            // The reply is built from the endpoint after it has been unregistered, so the caller
            // gets back the description of the service that was removed.
            return Response.status(Response.Status.OK).entity(new ServiceInfoEndpointMetadata(endpoint)).build();

        } catch (Exception e) {
            e.printStackTrace();
            // This body is the raw endpoint, not a metadata wrapper; it is still null if the
            // lookup itself threw.
            return Response.status(Response.Status.BAD_REQUEST).entity(endpoint).build();
        }
    }

    @GET
    @Path("/{serviceid}")
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public ServiceInfoEndpointMetadata getServiceDetails(@PathParam("serviceid") int serviceid) {
        // Wraps the endpoint found under this global service id in metadata so it can be
        // serialised as JSON or XML.
        ServiceInfoEndpoint endpoint = (ServiceInfoEndpoint) ServiceInfoEndpoint.getServiceInfoForID(serviceid);
        return new ServiceInfoEndpointMetadata(endpoint);
    }


    @GET
    @Path("/{id}/list")
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public ServiceOverviewList getServiceList(@PathParam("id") int id) {
        // Each list and find method starts the same way: resolve the ProtoSD instance from the
        // path id, then take the array of endpoints from its service cache and filter it.
        ProtoSD protosd = ProtoSDInstances.getInstance(id);
        final mil.bravinix.nrl.protosd.servicecache.ServiceCache cache = protosd.getServiceCache();
        final mil.bravinix.nrl.protosd.api.ServiceInfoEndpoint[] endpoints = cache.getServiceInfoList();
        ServiceOverviewList serviceOverviewList = new ServiceOverviewList();
        for ( mil.bravinix.nrl.protosd.api.ServiceInfoEndpoint info: endpoints) {
            // The list view adds the shorter ServiceOverview form, while /detail below adds the
            // full ServiceInfoEndpointMetadata for each cached endpoint.
            serviceOverviewList.addService(new ServiceOverview(info));
        }
        return serviceOverviewList;
    }

    @GET
    @Path("/{id}/detail")
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public ServiceInfoMetadataList getDetailedServiceList(@PathParam("id") int id) {
        ProtoSD protosd = ProtoSDInstances.getInstance(id);
        final mil.bravinix.nrl.protosd.servicecache.ServiceCache cache = protosd.getServiceCache();
        final mil.bravinix.nrl.protosd.api.ServiceInfoEndpoint[] endpoints = cache.getServiceInfoList();
        ServiceInfoMetadataList serviceInfoList = new ServiceInfoMetadataList();
        for ( mil.bravinix.nrl.protosd.api.ServiceInfoEndpoint info: endpoints) {
            serviceInfoList.addService(new ServiceInfoEndpointMetadata(info));
        }
        return serviceInfoList;
    }

    @GET
    @Path("/{id}/find/{type}")
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public ServiceInfoMetadataList getServiceTypes(@PathParam("id") int id,@PathParam("type") String type) {

        System.out.println("Request for type: "+type);

        ProtoSD protosd = ProtoSDInstances.getInstance(id);
        final mil.bravinix.nrl.protosd.servicecache.ServiceCache cache = protosd.getServiceCache();
        final mil.bravinix.nrl.protosd.api.ServiceInfoEndpoint[] endpoints = cache.getServiceInfoList();

        ServiceInfoMetadataList serviceInfoList = new ServiceInfoMetadataList();
        for ( mil.bravinix.nrl.protosd.api.ServiceInfoEndpoint info: endpoints) {
            // The match is an exact, case-sensitive String.equals on the whole service type, so a
            // request for "_http._tcp" does not match an endpoint whose type differs in case or in
            // any other character.
            if (info.getServiceType().equals(type)) {
                serviceInfoList.addService(new ServiceInfoEndpointMetadata(info));
            }
        }
        return serviceInfoList;
    }

    @GET
    @Path("/{id}/find/{type}/{name}")
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public ServiceInfoMetadataList getServiceTypes(@PathParam("id") int id,@PathParam("type") String type, @PathParam("name") String name) {

        System.out.println("Request for Type and name : "+type+" / "+name);

        ProtoSD protosd = ProtoSDInstances.getInstance(id);
        final mil.bravinix.nrl.protosd.servicecache.ServiceCache cache = protosd.getServiceCache();
        final mil.bravinix.nrl.protosd.api.ServiceInfoEndpoint[] endpoints = cache.getServiceInfoList();

        ServiceInfoMetadataList serviceInfoList = new ServiceInfoMetadataList();
        for ( mil.bravinix.nrl.protosd.api.ServiceInfoEndpoint info: endpoints) {
            if (info.getServiceType().equals(type) && info.getServiceName().equals(name)) {
                serviceInfoList.addService(new ServiceInfoEndpointMetadata(info));
            }
        }
        return serviceInfoList;        
    }


    @GET
    @Path("/{id}/findtransport/{transport}")
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public ServiceInfoMetadataList getByTransport(@PathParam("id") int id,@PathParam("transport") String transport) {


        System.out.println("Request for Transport: "+transport);

        ProtoSD protosd = ProtoSDInstances.getInstance(id);
        final mil.bravinix.nrl.protosd.servicecache.ServiceCache cache = protosd.getServiceCache();
        final mil.bravinix.nrl.protosd.api.ServiceInfoEndpoint[] endpoints = cache.getServiceInfoList();

        ServiceInfoMetadataList serviceInfoList = new ServiceInfoMetadataList();
        for ( mil.bravinix.nrl.protosd.api.ServiceInfoEndpoint info: endpoints) {
            String type = info.getServiceType();
            // The transport is taken from the service type by DNSServiceNames and compared with
            // the path value using equals, so the result must not be null for any cached endpoint.
            String trans = DNSServiceNames.getTransportFromType(type);
            if (trans.equals(transport) ) {
                serviceInfoList.addService(new ServiceInfoEndpointMetadata(info));
            }
        }
        return serviceInfoList;        
    }

    @GET
    @Path("/{id}/findapp/{application}")
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public ServiceInfoMetadataList getByApplicationProtocol(@PathParam("id") int id,@PathParam("application") String application) {


        System.out.println("Request for application: "+application);

        ProtoSD protosd = ProtoSDInstances.getInstance(id);
        final mil.bravinix.nrl.protosd.servicecache.ServiceCache cache = protosd.getServiceCache();
        final mil.bravinix.nrl.protosd.api.ServiceInfoEndpoint[] endpoints = cache.getServiceInfoList();

        ServiceInfoMetadataList serviceInfoList = new ServiceInfoMetadataList();
        for ( mil.bravinix.nrl.protosd.api.ServiceInfoEndpoint info: endpoints) {
            String type = info.getServiceType();
            // Same pattern as findtransport, except the application protocol part of the type is
            // taken out and compared.
            String app = DNSServiceNames.getApplicationfromType(type);
            if (app.equals(application) ) {
                serviceInfoList.addService(new ServiceInfoEndpointMetadata(info));
            }
        }
        return serviceInfoList;        
    }




  	
    /**
     * Function intented to take form inputs from user, convert into a object which has the service information,
     * and register it with the system.
     *
     * @param formParams Map formed from inputs in an html form
     * @return response page with simple message
     */
    @POST
    @Path("/{id}/form")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.TEXT_HTML)
    public String post(@PathParam("id") int id, MultivaluedMap<String, String> formParams)
    {
        // A null result means the TXT field could not be parsed, and the raw txt value is echoed
        // back in the HTML reply.
        ServiceInfoEndpointMetadata serviceDetailEndpoint = getServiceDetailFrom(formParams);
        if (serviceDetailEndpoint == null) {
            return "Invalid TXT field: " + formParams.getFirst("txt");
        }
        // TODO: Error Checking hasn't been put in place ensure entries are valid.
        /* Register the ServiceEndpoint with the system */
        return serviceDetailEndpoint.create(id);
    }

    /**
     * Build an ServiceInfoEndpointMetadata from formParms
     *
     * @param formParams formParms from /api/services/{id}/form
     * @return A new ServiceInfoEndpointMetadata created from MultivaluedMap formParms
     */
    private ServiceInfoEndpointMetadata getServiceDetailFrom(MultivaluedMap<String, String> formParams)
    {
        // Form fields are copied one by one into the public fields of a fresh metadata object; a
        // field missing from the form leaves null in its property.
        ServiceInfoEndpointMetadata serviceDetailEndpoint = new ServiceInfoEndpointMetadata();

        serviceDetailEndpoint.name              = formParams.getFirst("servicename");
        serviceDetailEndpoint.type              = formParams.getFirst("type");
        serviceDetailEndpoint.domain            = formParams.getFirst("domain");
        // parseInt runs outside the try below, so a missing or non-numeric port throws a
        // NumberFormatException out of post instead of producing the invalid-TXT message.
        serviceDetailEndpoint.port              = Integer.parseInt(formParams.getFirst("port"));
        serviceDetailEndpoint.serviceEndpoint   = formParams.getFirst("serviceaddress");

        // A form without a txt field is treated as an empty TXT string, so MDNSTxtField is never
        // given null.
        String txtpars ="";
        String txtdata = formParams.getFirst("txt");
        try {
			if (txtdata==null) {
				txtdata = txtpars;
			}
	        MDNSTxtField mdnsTxtField = new MDNSTxtField(txtdata);

	        // The endpoint keeps only the parsed key/value Hashtable, not the raw TXT string.
	        serviceDetailEndpoint.txt               = mdnsTxtField.getHashtable();

	    } catch (Exception e) {
	    	e.printStackTrace();
	    	// Any exception from the TXT parse is reduced to null, which post reports as an
	    	// invalid TXT field.
	    	return null;
	    }
        return serviceDetailEndpoint;
    }

}
