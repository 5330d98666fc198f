/*
 * Answers GET /service/scan with a fixed ServiceList built from constant text and the application
 * data directory; no cache or network lookup happens here.
 */
package mil.bravinix.nrl.protosd.web.ajax;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import mil.bravinix.nrl.protosd.util.Locations;
import mil.bravinix.nrl.protosd.web.ajax.payload.html.ServiceList;

@Path("/service/scan")
public class ScanForServices 
{
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ServiceList getServiceData() 
    {
        System.out.println("Grabbing data...");
        return new ServiceList("My Hosts", "Work in Progress... check back soon", "MyDetails", Locations.getApplicationDataDir());
    }
}
