package mil.bravinix.nrl.protosd.web.wadl;

import com.sun.jersey.server.wadl.WadlApplicationContext;
import com.sun.jersey.spi.resource.Singleton;
import com.sun.research.ws.wadl.Application;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;
import javax.xml.bind.Marshaller;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

@Produces({"application/vnd.sun.wadl+xml", "application/xml"})
@Singleton
@Path("wadl")
public class WadlHtmlResource {

    private static final Logger LOGGER = Logger.getLogger(WadlHtmlResource.class.getName());
    private WadlApplicationContext wadlContext;
    private Application application;
    private byte[] wadlHtmlRepresentation;

    /** Creates a new instance of WadlHtmlResource */
    public WadlHtmlResource(@Context WadlApplicationContext wadlContext) {
        this.wadlContext = wadlContext;

        // Specify the transformer being used
		System.setProperty("javax.xml.transform.TransformerFactory", "net.sf.saxon.TransformerFactoryImpl");

    }

    @GET
    public synchronized Response getWadl(@Context UriInfo uriInfo) {

        if (wadlHtmlRepresentation == null) {
            this.application = wadlContext.getApplication(uriInfo).getApplication();

            try {
            	// To transform the WADL, we will use the JAXB Marshaller
                Marshaller marshaller = wadlContext.getJAXBContext().createMarshaller();

                // Create the Output Stream from JAXB this
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                marshaller.marshal(this.application, os);
                byte[] wadlXmlRepresentation = os.toByteArray();
                os.close();

				// The stylesheet that the web interface serves at its base uri, read from the class
				// path rather than fetched from the host the request names
				InputStream xslStream = WadlHtmlResource.class.getResourceAsStream("/web/wadl.xsl");
				StreamSource xslSource = new StreamSource(xslStream);

				// Obtain a new instance of a TransformerFactory
				TransformerFactory tFactory = TransformerFactory.newInstance();

				// Create a new Transformer
				Transformer transformer = tFactory.newTransformer(xslSource);
				xslStream.close();


				// Create a new InputStream for the XML
				InputStream xmlStream=new BufferedInputStream(new ByteArrayInputStream(wadlXmlRepresentation));
				StreamSource xmlSource=new StreamSource(xmlStream);

				// Create output stream for html WADL
				ByteArrayOutputStream htmlOs = new ByteArrayOutputStream();

				// Transform the xml WADL representation to html for browser rendering
				transformer.transform(xmlSource, new StreamResult(htmlOs));
				wadlHtmlRepresentation = htmlOs.toByteArray();

            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Could not marshal wadl Application as HTML.", e);
                return Response.ok(this.application).build();
            }
        }

        return Response.ok(this.wadlHtmlRepresentation).build();
    }
}
