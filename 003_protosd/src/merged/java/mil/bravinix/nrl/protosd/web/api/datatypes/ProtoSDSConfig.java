package mil.bravinix.nrl.protosd.web.api.datatypes;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import mil.bravinix.nrl.protosd.api.SDSConfiguration;
import mil.bravinix.nrl.protosd.api.imp.indi.INDIConfiguration;
import mil.bravinix.nrl.protosd.config.ProtoNetworkInterface;

/**
 * REST object for the parameters that are used by all ProtoSD system instances.
 * This information is passed into a ProtoSD constructor. If system specific
 * extensions exist as is the case with INDI, then those are passed in as
 * pointers to sub-objects of this object such as <code>INDIParameters</code>.
 * 
 * 
 */
@XmlRootElement
public class ProtoSDSConfig {

  @XmlElement(name = "Logging_Level", required = true)
  public String loggingLevel;
  
  @XmlElement(name = "Service_Discovery_System", required = true)
  public String discoverySystem;
  
  @XmlElement(name = "Network_Interface", required = true)
  public String netinterface;
  
  @XmlElement(name = "Events_Generated", required = false)
  public boolean events;
  
  @XmlElement(name = "Service_Files", required = true)
  public boolean servicesFiles;

  @XmlElement(name = "INDI_Parameters", required = false)
  public INDIParameters indi = null;
  
  public ProtoSDSConfig() {
    
  }
  
  /**
   * indi is set only for INDIConfiguration and stays null for every other configuration.
   * getDetailsAsHTML uses that null to decide whether to print INDI details.
   */
  public ProtoSDSConfig(SDSConfiguration sdsConfiguration) {
    
    if (sdsConfiguration instanceof INDIConfiguration) {
      this.indi = new INDIParameters((INDIConfiguration) sdsConfiguration);
    }
    
    
    this.loggingLevel = sdsConfiguration.getLogLevelString();
    
    // createOrUpdate treats this name as INDI only when it is exactly "INDI".
    this.discoverySystem = sdsConfiguration.getName();
    
    this.servicesFiles = sdsConfiguration.isGenerateServicesFiles();
    
    this.events = sdsConfiguration.isEvents();
    
    ProtoNetworkInterface inet = sdsConfiguration.getNetworkInterface();
    
    // A missing interface is stored as "", never null. A null interface name becomes the text
    // "null".
    if (inet != null) {
      this.netinterface =  String.valueOf(inet.getInterfaceName());
    } else {
      this.netinterface = "";
    }
    
  }
  
  
}
