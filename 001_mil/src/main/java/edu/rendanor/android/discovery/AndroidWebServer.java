package edu.rendanor.android.discovery;

import mil.bravinix.nrl.protosd.ProtoSD;

import org.restlet.Application;
import org.restlet.Component;
import org.restlet.Context;
import org.restlet.Restlet;
import org.restlet.data.Protocol;
import org.restlet.routing.Router;

public class AndroidWebServer extends Application {

	public ProtoSD protosd;
	
	public AndroidWebServer(final ProtoSD protosd)
	{
		this.protosd = protosd;
	}
	
	public AndroidWebServer(Context context) 
	{
		super(context);
	}

	
	@Override
	public Restlet createInboundRoot() 
	{
		Router router = new Router(getContext()); 
		router.getContext().getAttributes().put("protosd", protosd);
		router.attach("/api/services/{serviceid}", ServiceResources.class);
		// The query string is part of the match, so JsonPath holds "jsonpath=...".
		router.attach("/api/published-services/that-match?{JsonPath}", ServiceQuery.class).setMatchingQuery(true);
		return router;
	}
	
	/**
	 * Run from standalone jar for testing
	 * 
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		
		ProtoSD protosd = new ProtoSD("-B -indi mode=proactive port=6868");
		
		/* Run the web server using Restlet */
		Component component = new Component();
		component.getServers().add(Protocol.HTTP, 8080);
		AndroidWebServer test = new AndroidWebServer(protosd);
		component.getDefaultHost().attach(test);
		component.start();
	}

}
