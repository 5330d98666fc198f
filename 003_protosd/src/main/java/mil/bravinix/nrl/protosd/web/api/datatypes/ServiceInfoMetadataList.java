package mil.bravinix.nrl.protosd.web.api.datatypes;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This class represents an external representation of a list of 
 * {@link ServiceInfoEndpointMetadata} objects for use with JAXB
 *
 */
@XmlRootElement
public class ServiceInfoMetadataList {
  
  @XmlElement(name = "ServiceInfoEndpoint", required = true)
  public ArrayList<ServiceInfoEndpointMetadata> serviceInfoEndpoints;

  /**
   * Starts with an empty list, so serialization never sees a null list.
   */
  public ServiceInfoMetadataList() {
    super();
    this.serviceInfoEndpoints = new ArrayList<ServiceInfoEndpointMetadata>();
  }
  
  /**
   * Returns the live list, so changes made through it affect this object.
   */
  public ArrayList<ServiceInfoEndpointMetadata> getServiceInfos() {
    return serviceInfoEndpoints;
  }
  
  public void addService(ServiceInfoEndpointMetadata serviceInfoEndpoint) {
    serviceInfoEndpoints.add(serviceInfoEndpoint);
  }

  /*
   * Any error configuring the SD subsystem should be stored here as a string.
   */
  @XmlElement(name = "Error", required = true)
  public String error = "";
 

}
