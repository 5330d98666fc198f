/*
 * Answers GET on /api/playnext with whatever endpoint PlayListResource currently reports as
 * selected, in JSON or XML as the client asks.
 */
package mil.bravinix.nrl.protosd.web.api;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import mil.bravinix.nrl.protosd.web.ajax.PlayListResource;
import mil.bravinix.nrl.protosd.web.api.datatypes.ServiceInfoEndpointMetadata;

@Path("/api/playnext")
public class PlayNextResource {
	
	@GET
	@Produces( { MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML } )
	public ServiceInfoEndpointMetadata getNextItemToPlay() {
		
		return PlayListResource.getSelectedEndpoint();

	}

}
