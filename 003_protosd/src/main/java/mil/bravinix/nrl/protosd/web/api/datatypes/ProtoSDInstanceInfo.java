package mil.bravinix.nrl.protosd.web.api.datatypes;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import mil.bravinix.nrl.protosd.ProtoSD;
import mil.bravinix.nrl.protosd.api.OperatingMode;

/**
 * REST object for metadata about a particular ProtoSD Instance.
 * 
 * 
 */
@XmlRootElement
public class ProtoSDInstanceInfo {
  
  @XmlElement(name = "Discovery_System_Name", required = true)
  public String identifier;
  
  @XmlElement(name = "Discovery_System_ID", required = true)
  public int id;
  
  @XmlElement(name = "Operating_Mode", required = true)
  public String operatingMode;
  
  public ProtoSDInstanceInfo() {
    
  }
  
  /**
   * Subset of ProtoSDInstance with the same element names for name, id and mode, and without the
   * parameter block.
   */
  public ProtoSDInstanceInfo(ProtoSD protoSD) {
    this.identifier = protoSD.getIdentifierString();
    this.id = protoSD.getNumericId();
    // A watcher has no discovery instance: it only shows what others found.
    this.operatingMode = protoSD.getDiscoveryInstance() == null ? "[" + OperatingMode.PASSIVE + "]"
        : protoSD.getDiscoveryInstance().getOperatingMode().toString();
  }
  

}
