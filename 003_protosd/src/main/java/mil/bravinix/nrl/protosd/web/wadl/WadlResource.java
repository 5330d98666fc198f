/*
 * Serves the WADL at application.wadl as indented XML that JAXB marshals once and then caches as
 * bytes. The first GET builds the Application root from that request's URI info and stores the
 * bytes; later calls reuse them. Synchronization keeps the build to one thread.
 */
package mil.bravinix.nrl.protosd.web.wadl;

import com.sun.jersey.server.wadl.WadlApplicationContext;
import com.sun.jersey.spi.resource.Singleton;
import com.sun.research.ws.wadl.Application;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;
import javax.xml.bind.Marshaller;

@Produces({"application/vnd.sun.wadl+xml", "application/xml"})
@Singleton
@Path("application.wadl")
public final class WadlResource {

    private WadlApplicationContext wadlContext;
    private Application application;
    private byte[] wadlXmlRepresentation;

    /**
     * Creates a new instance of WadlResource
     */
    public WadlResource(@Context WadlApplicationContext wadlContext) {
        this.wadlContext = wadlContext;
    }

    @GET
    public synchronized Response getWadl(@Context UriInfo uriInfo) {
    	System.out.println("Creating new Formatted WADL!!!!");

        // The cache is filled from the first request's URI info only, so later requests with
        // another base URI still get those bytes.
        if (wadlXmlRepresentation == null) {
        	String styleSheetUrl = uriInfo.getBaseUri().toString() + "wadl.xsl";
        	System.out.println("Stylesheet = "+styleSheetUrl);

        	// Create the Application (root element of the WADL)
        	this.application = wadlContext.getApplication(uriInfo).getApplication();

            try {
            	// To transform the WADL, we will use the JAXB Marshaller
                Marshaller marshaller = wadlContext.getJAXBContext().createMarshaller();
                marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);

                // Create the Output Stream from the JAXB marshaller to get the final wadl xml representation
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                // The marshaller writes through this default-charset writer, so the newlines
                // written first come before the XML.
                Writer writer = new OutputStreamWriter(os);

                String xmlHeader1 = "\n";
                String xmlHeader2 = "\n";

                writer.write(xmlHeader1);
                writer.write(xmlHeader2);
                // Fragment mode drops the XML declaration, so the output begins with the two
                // newlines.
                marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
                marshaller.marshal(this.application, writer);
                writer.flush();
                writer.close();

                wadlXmlRepresentation = os.toByteArray();

                os.close();

            } catch (Exception e) {
                // On failure the field stays null, so the next call tries again; this response
                // carries the Application object itself.
                return Response.ok(this.application).build();
            }
        }

        // A fresh stream for each response gives each caller its own read position over the shared
        // array.
        return Response.ok(new ByteArrayInputStream(this.wadlXmlRepresentation)).build();
    }
}
