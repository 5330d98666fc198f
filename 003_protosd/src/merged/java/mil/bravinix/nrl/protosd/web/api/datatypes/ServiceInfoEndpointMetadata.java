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
import mil.bravinix.nrl.protosd.api.SDSConfiguration;
import mil.bravinix.nrl.protosd.api.ServiceInfoEndpoint;
import mil.bravinix.nrl.protosd.api.ServiceRegistration;
import mil.bravinix.nrl.protosd.api.exception.InitializationException;
import mil.bravinix.nrl.protosd.api.exception.ServiceInfoException;

/**
 * This class represents an external representation of a {@link ServiceInfoEndpoint}
 * for direct use as JSON.
 *
 */
@XmlRootElement(name = "ServiceInfoEndpoint")
public class ServiceInfoEndpointMetadata {

  public int protosdID;
  public long serviceID;
  public String hostID;
  public String name;
  public String type;
  public String domain;
  public int port;
  public String serviceEndpoint = null;
  public String advertConsumerAddress = null;
  public String advertProducerAddress = null;
  public Hashtable<String, String> txt;
  
  private static JSONJAXBContext jsonContext = null;
  private static JSONMarshaller jsonMarshaller;
  private static JSONUnmarshaller jsonUnmarshaller;

  
  static {
    try {
      jsonContext = new JSONJAXBContext(ServiceInfoEndpointMetadata.class);
      jsonMarshaller = jsonContext.createJSONMarshaller();
      jsonUnmarshaller = jsonContext.createJSONUnmarshaller();
    } catch (JAXBException e) {
      e.printStackTrace();
    }
  }
  
  
  public ServiceInfoEndpointMetadata() {
    //do nothing
  }
  
  private ServiceInfoEndpointMetadata(int protosdID, long serviceID, 
      String hostID, String name, String type, String domain, int port, 
      Hashtable<String, String> txt) {
    this.protosdID = protosdID;
    this.serviceID = serviceID;
    this.hostID = hostID;
    this.name = name;
    this.type = type;
    this.domain = domain;
    this.port = port;
    this.txt = txt;
  }
  
  
  /**
   * Copies the endpoint for export. The producer and endpoint identifier keys are removed from txt
   * after it is read from the endpoint's TXT field.
   */
  public ServiceInfoEndpointMetadata(ServiceInfoEndpoint info) {
    this.protosdID = info.getProtoSD().getNumericId();
    this.serviceID = info.getServiceID();
    this.hostID = info.getNetworkInterface().getHostName();
    this.name = info.getServiceName();
    this.type = info.getServiceType();
    this.domain = info.getDomain();
    this.port = info.getPort();
    this.txt = info.getTxtField().getHashtable();
    this.advertConsumerAddress = info.getAdvertConsumerAddress();
    this.advertProducerAddress = info.getAdvertProducerAddress();
    this.serviceEndpoint = info.getServiceEndpoint();
    
    txt.remove(ServiceInfoEndpoint.PRODUCER_IDENTIFIER);
    txt.remove(ServiceInfoEndpoint.ENDPOINT_IDENTIFIER);
  }
  
  
  /**
   * Trims every non-null string, and null fields stay null. txt is rebuilt with trimmed keys and
   * values, e.g. " k "=" v " becomes "k"="v". Keys that differ only by surrounding spaces collapse
   * into one entry.
   */
  public void cleanVariables() {
    if (this.hostID != null) {
      this.hostID = this.hostID.trim();
    }
    if (this.name != null) {
      this.name = this.name.trim();
    }
    if (this.type != null) {
      this.type = this.type.trim();
    }
    if (this.domain != null) {
      this.domain = this.domain.trim();
    }
    if (this.advertConsumerAddress != null) {
      this.advertConsumerAddress = this.advertConsumerAddress.trim();
    }
    if (this.advertProducerAddress != null) {
      this.advertProducerAddress = this.advertProducerAddress.trim();
    }
    if (this.serviceEndpoint != null) {
      this.serviceEndpoint = this.serviceEndpoint.trim();
    }

    if (this.txt != null) {
      Hashtable<String, String> newTXT = new Hashtable<String, String>();
      Enumeration<String> e = this.txt.keys();
      while (e.hasMoreElements()) {
        String key = (String) e.nextElement();
        String value = this.txt.get(key);
        newTXT.put(key.trim(), value.trim());
      }
      this.txt = newTXT;
    }
  }
  
  /**
   * Builds a PASSIVE endpoint for the instance named by protosdID without registering it.
   */
  public ServiceInfoEndpoint extractServiceEndpoint() 
      throws InitializationException, ServiceInfoException {
    
    ProtoSD protoSD = ProtoSDInstances.getInstance(protosdID);
    ServiceInfoEndpoint info = new ServiceInfoEndpoint(protoSD, name, type,
        domain, port, new MDNSTxtField(txt));
    
    info.setOperatingMode(OperatingMode.PASSIVE);
    info.setAdvertConsumerAddress(advertConsumerAddress);
    info.setAdvertProducerAddress(advertProducerAddress);
    info.setServiceEndpoint(serviceEndpoint);
    
    return info;
  }
  

  /**
   * Registers with the instance given by the argument, not by the protosdID field. serviceID is
   * updated only when registration succeeds.
   */
  public String create(int protosdID) {
   
    ProtoSD protoSDToPost = ProtoSDInstances.getInstance(protosdID);
    
    if (protoSDToPost == null) {
      // An unknown id returns this message instead of throwing.
      return "CANNOT LOCATE DISCOVERY SYSTEM with ID: " + protosdID;
    }
    
    ServiceRegistration registration = protoSDToPost.getServiceRegistration();
    
    try {
  
      MDNSTxtField mdnsTxtField = new MDNSTxtField(txt);
      
      ServiceInfoEndpoint infoEndpoint = new ServiceInfoEndpoint(protoSDToPost, name, type, domain, port, mdnsTxtField);
      
      registration.register(infoEndpoint);
      
      this.serviceID = infoEndpoint.getServiceID();
      
      System.out.println("The service ID is : "+this.serviceID);
      
      return "SUCCESS";
      
    } catch (Exception e) {
      e.printStackTrace();
      return e.getStackTrace().toString();
    }    

  }
  
  
  /**
   * Returns null when marshalling fails.
   */
  public String doSerializeJSON() {
    try {
      StringWriter s = new StringWriter();
      jsonMarshaller.marshallToJSON(this, s);
      return s.toString();
    } catch (JAXBException e) {
      e.printStackTrace();
      return null;
    } 
  }
  
  public String serializeSDSConfig() {
    try {
      jsonContext = new JSONJAXBContext(SDSConfiguration.class);
      jsonMarshaller = jsonContext.createJSONMarshaller();
      jsonUnmarshaller = jsonContext.createJSONUnmarshaller();
    } catch (JAXBException e1) {
      e1.printStackTrace();
    }
    
    
    SDSConfiguration config = new SDSConfiguration(true,
        true, Level.ALL, true, null);

    
    try {
      StringWriter s = new StringWriter();
      jsonMarshaller.marshallToJSON(config, s);
      return s.toString();
    } catch (JAXBException e) {
      e.printStackTrace();
      return null;
    } 
  }
  
  /**
   * Returns null when the JSON cannot be unmarshalled.
   */
  public static ServiceInfoEndpointMetadata deserializeJSON(String json)
      throws ServiceInfoException {
    try {
      StringReader reader = new StringReader(json);
      return jsonUnmarshaller.unmarshalFromJSON(reader, ServiceInfoEndpointMetadata.class);
    } catch (JAXBException e) {
      e.printStackTrace();
      return null;
    } 

  }

  public static void main(String[] args) {
    ServiceInfoEndpointMetadata sev = new ServiceInfoEndpointMetadata();
    String s = sev.serializeSDSConfig();
    System.out.println("Serialised as: "+s);

  }

}
