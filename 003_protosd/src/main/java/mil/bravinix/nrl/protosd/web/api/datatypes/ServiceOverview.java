package mil.bravinix.nrl.protosd.web.api.datatypes;

import javax.xml.bind.annotation.XmlRootElement;

import mil.bravinix.nrl.protosd.api.ServiceInfoEndpoint;

/**
 * This class represents an overview of a {@link ServiceInfoEndpoint}
 * for direct use as JSON.
 *
 */

@XmlRootElement
public class ServiceOverview {

  public String name;
  public String type;
  public String domain;
 
  public ServiceOverview() {
    //do nothing
  }
  
  /**
   * Exposes only name, type and domain. Port, TXT and addresses are left out.
   */
  public ServiceOverview(ServiceInfoEndpoint info) {
    this.name = info.getServiceName();
    this.type = info.getServiceType();
    this.domain = info.getDomain();
  }
 

}
