package mil.bravinix.nrl.protosd.web.ajax;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

import mil.bravinix.nrl.protosd.ProtoSDInstances;

/**
 * The ProtoSDStateResource class is responsible for managing the HTTP requests
 * that read and select the current ProtoSD instance
 */
@Path("ajax/sds")
public class ProtoSDStateResource
{

    /**
     * getCurrentProtoSDInstanceName returns the name of the current ProtoSD instance
     * @return String the instance name
     */
    @GET
    @Produces(MediaType.TEXT_HTML)
    @Path("/current")
    public String getCurrentProtoSDInstanceName()
    {
        return ProtoSDInstances.getCurrentProtoSDName();
    }

    @GET
    @Produces(MediaType.TEXT_HTML)
    @Path("/currentid")
    public String getCurrentProtoSDID()
    {
        return String.valueOf(ProtoSDInstances.getCurrentProtoSDID());
    }

    
    @POST
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Path("/currentid")
    public void postID(MultivaluedMap<String, String> formParams)
    {
        // parseInt throws NumberFormatException on a missing or non-numeric id, and the current
        // instance stays as it was.
        int id = Integer.parseInt(formParams.getFirst("id"));
        // Affects later lookups through ProtoSDInstances, not JsTreeResource, which captured its
        // instance at class load.
        ProtoSDInstances.setCurrentProtoSD(id);
    }

}
