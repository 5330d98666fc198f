/*
 * Carries one interface's display name and IP address as a JAXB REST element; both elements are
 * marked required.
 */
package mil.bravinix.nrl.protosd.web.api.datatypes;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Rest object describing a Network Interface
 * 
 * 
 */
@XmlRootElement
public class NetworkInterface {
  
  
  @XmlElement(name = "Display_Name", required = true)
  public String displayName;
  
  @XmlElement(name = "IP_Address", required = true)
  public String ipAddress;
  

  /**
   * No-argument constructor leaves both fields null, for JAXB to fill when unmarshalling.
   */
  public NetworkInterface() {
    
  }
  
  public NetworkInterface(String displayName, String ipAddress) {
    this.displayName = displayName;
    this.ipAddress = ipAddress;
  }

}
