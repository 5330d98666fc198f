package mil.bravinix.nrl.protosd.web.api.datatypes;

import com.sun.jersey.api.json.JSONJAXBContext;
import com.sun.jersey.api.json.JSONMarshaller;
import com.sun.jersey.api.json.JSONUnmarshaller;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Level;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlRootElement;

import mil.bravinix.nrl.protosd.ProtoSD;
import mil.bravinix.nrl.protosd.ProtoSDInstances;
import mil.bravinix.nrl.protosd.api.MDNSTxtField;
import mil.bravinix.nrl.protosd.api.OperatingMode;
import mil.bravinix.nrl.protosd.api.ServiceInfoEndpoint;
import mil.bravinix.nrl.protosd.api.ServiceRegistration;
import mil.bravinix.nrl.protosd.api.exception.InitializationException;
import mil.bravinix.nrl.protosd.api.exception.ServiceInfoException;
import mil.bravinix.nrl.protosd.api.imp.SDSConfiguration;

/**
 * Class used to convert to/from a {@link ServiceInfoEndpoint} type to a JSON
 * message to pass to the REST API.
 */
@XmlRootElement(name = "ServiceInfoEndpoint")
public class ServiceInfoEndpointMetadata
{

    /** The (Integer) ID of the ProtoSD entity. */
    public int protosdID;
    /** The (Long) ID of the service. */
    public long serviceID;
    /** The host ID. */
    public String hostID;
    /** The service name. */
    public String name;
    /** The service type. */
    public String type;
    /** The domain on which the service is offered. */
    public String domain;
    /** The port the service is on. */
    public int port;
    /** The service endpoint for the service. */
    public String serviceEndpoint;
    /** Any txt attributes. */
    public Hashtable<String, String> txt;
    /** The interface that DISCO advert consumed from. */
    public String advertConsumerAddress = null;
    /** The interface that DISCO advert produced from. */
    public String advertProducerAddress = null;

    /**
     * These three are shared by every instance, and a marshaller serves one thread at a time.
     */
    private static JSONJAXBContext jsonContext = null;
    private static JSONMarshaller jsonMarshaller;
    private static JSONUnmarshaller jsonUnmarshaller;

    static
    {
        // If building the context fails, the marshaller and unmarshaller stay null, and every
        // later JSON call throws NullPointerException because only JAXBException is caught there.
        try
        {
            jsonContext = new JSONJAXBContext(ServiceInfoEndpointMetadata.class);
            jsonMarshaller = jsonContext.createJSONMarshaller();
            jsonUnmarshaller = jsonContext.createJSONUnmarshaller();
        }
        catch (JAXBException e)
        {
            // This should never happen.
            e.printStackTrace();
        }
    }

    public ServiceInfoEndpointMetadata()
    {

    }

    /**
     * Create the metadata from another object.
     * 
     * @param info
     *            The meta data to create.
     */
    public ServiceInfoEndpointMetadata(ServiceInfoEndpoint info)
    {
        protosdID = info.getProtoSD().getNumericId();
        serviceID = info.getServiceID();
        hostID = info.getNetworkInterface().getHostName();

        name = info.getServiceName();
        type = info.getServiceType();

        domain = info.getDomain();
        port = info.getPort();

        // The endpoint is carried in serviceEndpoint, so the two identifier keys are removed from
        // this table below and only caller attributes go out as txt.
        txt = info.getTxtField().getHashtable();
        advertConsumerAddress = info.getAdvertConsumerInterface();
        advertProducerAddress = info.getAdvertProducerInterface();
        serviceEndpoint = info.getServiceEndpoint();

        // remove the stuff we put in
        txt.remove(ServiceInfoEndpoint.PRODUCER_IDENTIFIER);
        txt.remove(ServiceInfoEndpoint.ENDPOINT_IDENTIFIER);
    }

    /**
     * Methods sometimes put in spaces. Lets trim then to be safe.
     */
    public void cleanVariables()
    {
        if (hostID != null)
        {
            hostID = hostID.trim();
        }
        if (name != null)
        {
            name = name.trim();
        }
        if (type != null)
        {
            type = type.trim();
        }
        if (domain != null)
        {
            domain = domain.trim();
        }
        if (advertConsumerAddress != null)
        {
            advertConsumerAddress = advertConsumerAddress.trim();
        }
        if (advertProducerAddress != null)
        {
            advertProducerAddress = advertProducerAddress.trim();
        }
        if (serviceEndpoint != null)
        {
            serviceEndpoint = serviceEndpoint.trim();
        }
        if (txt != null)
        {
            Hashtable<String, String> newTXT = new Hashtable<String, String>();
            // Hashtable holds no null values, so every value found here can be trimmed. Keys that
            // become equal after trimming, such as " a" and "a", collapse into one entry, and
            // which value survives depends on enumeration order.
            Enumeration<String> e = txt.keys();
            while (e.hasMoreElements())
            {
                String key = e.nextElement();
                String value = txt.get(key);
                newTXT.put(key.trim(), value.trim());
            }
            txt = newTXT;
        }

    }

    /**
     * Extract the basic service information from this metadata to create a
     * {@link ServiceInfoEndpoint}.
     * 
     * @return The {@link ServiceInfoEndpoint}.
     * @throws ServiceInfoException
     * @throws InitializationException
     */
    public ServiceInfoEndpoint extractServiceEndpoint()
            throws InitializationException, ServiceInfoException
    {
        // The service ID is not passed on, and the endpoint is set after construction rather than
        // through the constructor.
        ProtoSD protoSD = ProtoSDInstances.getInstance(protosdID);
        ServiceInfoEndpoint info =
                new ServiceInfoEndpoint(protoSD, name, type, domain, port,
                        new MDNSTxtField(txt));

        // Set the mode before the advert interfaces and endpoint are applied.
        info.configureForMode(OperatingMode.PASSIVE);
        info.setAdvertConsumerInterface(advertConsumerAddress);
        info.setAdvertProducerInterface(advertProducerAddress);
        info.setServiceEndpoint(serviceEndpoint);

        return info;
    }

    /**
     * Register a new service described by this object.
     * 
     * @param protosdID
     *            The numeric id of the ProtoSD instance.
     * @return "SUCCESS" if successful, otherwise String describing error.
     */
    public String create(int protosdID)
    {
        // find the protoSD to reference
        ProtoSD protoSDToPost = ProtoSDInstances.getInstance(protosdID);
        
        // Registration goes through a copy of the looked-up instance; if copying throws, the
        // looked-up instance itself is used.
        try
        {
            protoSDToPost = new ProtoSD(protoSDToPost);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        // Null here only when the lookup found nothing and the copy also threw.
        if (protoSDToPost == null)
        { // can't find instance specified
            return "CANNOT LOCATE DISCOVERY SYSTEM with ID: " + protosdID;
        }

        // register the service
        ServiceRegistration registration =
                protoSDToPost.getServiceRegistration();
        try
        {
            MDNSTxtField mdnsTxtField = new MDNSTxtField(txt);

            ServiceInfoEndpoint infoEndpoint =
                    new ServiceInfoEndpoint(protoSDToPost, name, type, domain,
                            serviceEndpoint, port, mdnsTxtField);

            registration.register(infoEndpoint);
            // serviceID is updated only after register returns without throwing.
            serviceID = infoEndpoint.getServiceID();
            System.out.println("The service ID is : "+serviceID);
            System.out.println("Service Endpoint object, as sent = "+ infoEndpoint.toString());
            return "SUCCESS";
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // This message may be null, so callers should not treat every non-"SUCCESS" result as
            // text.
            return e.getLocalizedMessage();
        }
    }

    public String doSerializeJSON()
    {
        try
        {
            StringWriter s = new StringWriter();
            // Uses the shared marshaller. A marshaller serves one thread at a time, and the
            // instances of a process persist their services from threads of their own.
            synchronized (ServiceInfoEndpointMetadata.class)
            {
                jsonMarshaller.marshallToJSON(this, s);
            }
            return s.toString();
        }
        catch (JAXBException e)
        {
            // This should never happen
            e.printStackTrace();
            return null;
        }
    }
    
    public String serializeSDSConfig()
    {
        // A marshaller of its own, bound to SDSConfiguration; the shared ones stay as they are.
        JSONMarshaller jsonMarshaller = null;
        try
        {
            jsonMarshaller = new JSONJAXBContext(
                    SDSConfiguration.class).createJSONMarshaller();
          }
          catch (JAXBException e)
          {
              // This should never happen.
              e.printStackTrace();
          }
        // Events stay off: they need a network interface, which this example has none of.
        SDSConfiguration config = new SDSConfiguration(false,true,Level.ALL,true,null,null)   ;

        try
        {
            StringWriter s = new StringWriter();
            jsonMarshaller.marshallToJSON(config, s);
            return s.toString();
        }
        catch (JAXBException e)
        {
            // This should never happen
            e.printStackTrace();
            return null;
        }
        
    }

    @Override
    public String toString()
    {
        return name + "," + type + "," + domain + ", " + serviceEndpoint
                + port + " originating from: " + advertProducerAddress
                + ", text = " + txt;
    }

    /**
     * Take a JSON representation of {@link ServiceInfoEndpointMetadata} and
     * convert it to an object.
     * 
     * @param json
     *            The input JSON to convert to object form.
     * @return The meta data in a ServiceInfoEndpointMetadata object, or null if
     *         there was an error.
     * @throws ServiceInfoException
     */
    public static synchronized ServiceInfoEndpointMetadata deserializeJSON(String json)
            throws ServiceInfoException
    {
        try
        {
            StringReader reader = new StringReader(json);

            // Returns null on a JAXBException rather than throwing ServiceInfoException.
            return (ServiceInfoEndpointMetadata) jsonUnmarshaller
                    .unmarshalFromJSON(reader, ServiceInfoEndpointMetadata.class);
        }
        catch (JAXBException e)
        {
            // This should never happen.
            e.printStackTrace();
            return null;
        }
    }
    public static void main(String[] args)
    {
        // Only the SDS configuration is printed; the fields of this object are never set.
        ServiceInfoEndpointMetadata sev = new ServiceInfoEndpointMetadata();
        
       
        String s = sev.serializeSDSConfig();
        
        System.out.println("Serialised as: "+s);
    }

}
