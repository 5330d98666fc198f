package mil.bravinix.nrl.protosd.web.api.datatypes;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import mil.bravinix.nrl.protosd.api.imp.indi.INDIConfiguration;

/**
 * REST object for configuring parameters related to the INDI system.
 * 
 * 
 */
@XmlRootElement
public class INDIParameters {
  
  @XmlElement(name = "INDI_Mode", required = true)
  public String profile;
  
  @XmlElement(name = "Client_Query_Interval", required = true)
  public String cqi;
  
  @XmlElement(name = "Advert_Time_To_Live", required = true)
  public String ttl;
  
  @XmlElement(name = "Readvertisement_Interval", required = true)
  public String rai;

  @XmlElement(name = "Number_Of_Readvertisements", required = true)
  public String numra;
  
  @XmlElement(name = "Service_Cancel_Interval", required = true)
  public String sci;
  
  @XmlElement(name = "Number_Of_Service_Cancel_Messages", required = true)
  public String numscm;
  
  @XmlElement(name = "mDNS_Port", required = true)
  public int port;
  
  @XmlElement(name = "Record_Reaper_Interval", required = true)
  public long recordReaperInterval;
  
  @XmlElement(name = "Allow_Duplicate_Adverts", required = true)
  public boolean isDuplicates;
  
  @XmlElement(name = "Network_Loopback", required = true)
  public boolean isLoopback;
 
  @XmlElement(name = "Unicast_Server_Replies", required = true)
  public boolean isServerReplyUnicast;
  

   public INDIParameters() {
   }

   /**
    * Copies a live INDI configuration into text for the REST layer. Numeric values become decimal
    * strings so ProtoSDInstance can read them back with Long.parseLong and Integer.parseInt.
    */
   public INDIParameters(INDIConfiguration configuration) {

     this.profile = configuration.getProfileName();
     
     long[] cqiints = configuration.getCqi();
     
     // CQI values are joined with one space, e.g. {1, 2, 4} becomes "1 2 4". An empty array gives
     // "". ProtoSDInstance splits on a single space, so keep this separator.
     this.cqi = new String();
     for (long val :cqiints) {
       this.cqi += val +" ";
     }
    
     // Drops the trailing space left by the loop.
     this.cqi = this.cqi.trim();
     
     this.ttl = String.valueOf(configuration.getTtl());

     this.rai = String.valueOf(configuration.getRai());
     
     this.numra = String.valueOf(configuration.getNumra());
     
     this.sci = String.valueOf(configuration.getSci());
     
     this.numscm = String.valueOf(configuration.getNumscm());
     
     this.recordReaperInterval = configuration.getRecordReaperInterval();
     
     this.port = configuration.getPort();
     
     this.isDuplicates = configuration.isDuplicates();
     
     this.isLoopback = configuration.isLoopback();
     
     this.isServerReplyUnicast = configuration.isServerReplyUnicast();
           
   }

}
