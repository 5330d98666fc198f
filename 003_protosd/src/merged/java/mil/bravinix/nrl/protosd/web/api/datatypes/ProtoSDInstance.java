package mil.bravinix.nrl.protosd.web.api.datatypes;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import mil.bravinix.nrl.protosd.ProtoSD;
import mil.bravinix.nrl.protosd.ProtoSDInstances;
import mil.bravinix.nrl.protosd.api.DiscoveryFactory;
import mil.bravinix.nrl.protosd.api.DiscoveryInstance;
import mil.bravinix.nrl.protosd.api.SDSConfiguration;
import mil.bravinix.nrl.protosd.api.imp.indi.INDIConfiguration;
import mil.bravinix.nrl.protosd.config.ProtoNetworkInterface;
import mil.bravinix.nrl.protosd.servicecache.DynamicServiceCache;
import mil.bravinix.nrl.protosd.util.DNSServiceNames;
import mil.bravinix.nrl.protosd.util.Logging;

/**
 * REST object for detailed metadata of a particular ProtoSD instance including
 * the ProtoSD parameters.
 * 
 * 
 */
@XmlRootElement(name = "ProtoSD")
public class ProtoSDInstance {

  @XmlElement(name = "Discovery_System_Name", required = true)
  public String identifier;

  @XmlElement(name = "Discovery_System_ID", required = true)
  public int id;

  @XmlElement(name = "Service_Types", required = true)
  public String serviceTypes;

  @XmlElement(name = "Operating_Mode", required = true)
  public String operatingMode;

  @XmlElement(name = "Discovery_System_Parameters", required = true)
  public ProtoSDSConfig parameters;

  /**
   * Default constructor for serialization only. Do not use to create a
   * ProtoSDInstance Manually.
   * 
   */

  public ProtoSDInstance() {

  }

  /**
   * Builds the REST view of a running ProtoSD. The service types are joined as CSV here and split
   * on "," again in createOrUpdate.
   */
  public ProtoSDInstance(ProtoSD protoSD) {

    this.parameters = new ProtoSDSConfig(protoSD.getParameters());
    this.identifier = protoSD.getIdentifierString();
    this.id = protoSD.getNumericId();
    this.serviceTypes = DNSServiceNames
        .stringArrayToCsv(protoSD.getDiscoveryInstance().getServiceDiscovery()
            .getServiceTypesBeingSearched());
    this.operatingMode = protoSD.getDiscoveryInstance().getOperatingMode()
        .toString();

  }

  /**
   * Get the details as a formatted XHTML unordered list.
   * 
   * @return the details as a formatted XHTML unordered list.
   */
  public String getDetailsAsHTML() {

    StringBuffer list = new StringBuffer();

    list.append("<ul>");  //opens variable length outer <ul>
    
    /* List all parameters regardless of whether discovery system is INDI or some other */
    list.append("<li> ID: " + this.id + " </li>");
    list.append("<li> Alpha-Numeric ID: " + escapeHtml(this.identifier) + " </li>");
    list.append("<li> Discovery System: " + escapeHtml(this.parameters.discoverySystem)
        + " </li>");
    list.append("<li> Network Interface: " + escapeHtml(this.parameters.netinterface)
        + " </li>");
    list.append("<li> Operating Mode: " + escapeHtml(this.operatingMode) + " </li>");
    list.append("<li> Logging: " + escapeHtml(this.parameters.loggingLevel) + " </li>");
    // Booleans are not escaped because they can only print as true or false.
    list.append("<li> Services Files Being Written: " + this.parameters.servicesFiles + " </li>");
    list.append("<li> Events Collected: " + this.parameters.events + " </li>");   
 
    /* If INDI extend the list with INDI information */
    if (this.parameters.indi != null) {
      // The INDI items are nested as an inner list inside the outer one. This happens only when
      // parameters.indi is non-null, which ProtoSDSConfig guarantees only for INDI configurations.
      list.append("INDI: <ul> ");

      list.append("<li>Mode: " + escapeHtml(this.parameters.indi.profile) + " </li>");
      list.append("<li>Client Query Interval: " + escapeHtml(this.parameters.indi.cqi)
          + " </li>");
      list.append("<li>Advertisement Timeout: " + escapeHtml(this.parameters.indi.ttl)
          + " </li>");
      list.append("<li>Re-advertisement Interval: " + escapeHtml(this.parameters.indi.rai)
          + " </li>");
      list.append("<li>Number of Readvertisements: "
          + escapeHtml(this.parameters.indi.numra) + " </li>");
      list.append("<li>Service Cancellation Interval: "
          + escapeHtml(this.parameters.indi.sci) + " </li>");
      list.append("<li>Number of Service Cancellations: "
          + escapeHtml(this.parameters.indi.numscm) + " </li>");

      list.append("</ul>");
    }

    list.append("</ul>");  //closes variable length outer <ul>

    return list.toString();

  }

  /**
   * Null becomes the text "null" through String.valueOf. Each character is handled once, so
   * "a<b&c" becomes "a&lt;b&amp;c" with no double escaping.
   */
  private static String escapeHtml(String text) {
    String s = String.valueOf(text);
    StringBuilder out = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': out.append("&amp;"); break;
        case '<': out.append("&lt;"); break;
        case '>': out.append("&gt;"); break;
        case '"': out.append("&quot;"); break;
        case '\'': out.append("&#39;"); break;
        default: out.append(c);
      }
    }
    return out.toString();
  }

  /**
   * Builds a new discovery instance and wraps it in a new ProtoSD.
   */
  public void create() throws Exception {
    createOrUpdate(true);
  }

  /**
   * Reconfigures the existing ProtoSD whose numeric id equals this.id.
   */
  public void update() throws Exception {
    createOrUpdate(false);
  }
  
  private void createOrUpdate(boolean create) throws Exception {
    // Only the exact, case-sensitive string "INDI" selects INDI. Every other value selects MDNS.
    boolean isIndi = this.parameters.discoverySystem.equals("INDI");
    DiscoveryFactory.DiscoverySystem system;

    if (isIndi) {
      system = DiscoveryFactory.DiscoverySystem.INDI;
    } else {
      system = DiscoveryFactory.DiscoverySystem.MDNS;
    }

    ProtoSD sd = null;
    DiscoveryInstance discoveryInstance;
    if (create) {
      discoveryInstance = DiscoveryFactory
          .getNewServiceDiscoveryInstance(system);
    } else {
      // Update requires id to name a registered instance.
      sd = ProtoSDInstances.getInstance(id);
      discoveryInstance = sd.getDiscoveryInstance();
    }

    SDSConfiguration config = null;

    boolean isLogging;
    // Only the exact string "OFF" turns logging off. Any other value keeps it on and is handed to
    // Logging.toLevel.
    if ("OFF".equals(this.parameters.loggingLevel)) {
      isLogging = false;
    } else {
      isLogging = true;
    }

    ProtoNetworkInterface inet = new ProtoNetworkInterface(
        this.parameters.netinterface);

    if (isIndi) {

      config = new INDIConfiguration(false, isLogging,
          Logging.toLevel(this.parameters.loggingLevel),
          this.parameters.servicesFiles, inet);
      System.out.println("Parsing indi");
      String cqistr = this.parameters.indi.cqi;
      // A malformed number throws NumberFormatException to the caller before any setting reaches
      // the discovery instance.
      long ttl = Long.parseLong(this.parameters.indi.ttl);
      long rai = Long.parseLong(this.parameters.indi.rai);
      int numra = Integer.parseInt(this.parameters.indi.numra);
      long sci = Long.parseLong(this.parameters.indi.sci);
      int numscm = Integer.parseInt(this.parameters.indi.numscm);

      // Expects the single-space format written by INDIParameters, e.g. "1 2 4" becomes {1, 2, 4}.
      // A double space yields an empty token, and Long.parseLong rejects it.
      String[] cvals = cqistr.split(" ");
      long[] cqi = new long[cvals.length];
      for (int i = 0; i < cvals.length; i++) {
        cqi[i] = Long.parseLong(cvals[i]);
      }

      ((INDIConfiguration) config).setParameters(
          INDIConfiguration.getModeFromString(this.parameters.indi.profile), cqi,
          ttl, rai, numra, sci, numscm, this.parameters.indi.isLoopback,
          this.parameters.indi.isDuplicates);
      
      System.out.println("Setting parameters "+ ((INDIConfiguration) config).toString());
      discoveryInstance.setSDSConfiguration((INDIConfiguration) config);

    } else {

      config = new SDSConfiguration(false, isLogging,
          Logging.toLevel(this.parameters.loggingLevel),
          this.parameters.servicesFiles, inet);
      discoveryInstance.setSDSConfiguration(config);
        
    }

    // On create the identifier is set on the new ProtoSD. On update it is set only when it differs
    // from the current one.
    if (create) {
      sd = new ProtoSD(discoveryInstance);
      sd.setIdentifierString(this.identifier);
    } else if (!sd.getIdentifierString().equals(this.identifier)) {
      sd.setIdentifierString(this.identifier);
    }

    // Commas are the only separator and tokens are not trimmed, so "a, b" yields " b".
    String[] types = this.serviceTypes.split(",");

    // Runs for both create and update.
    discoveryInstance.getServiceDiscovery().addServiceListener(
        (DynamicServiceCache) discoveryInstance.getProtoSD()
            .getServiceCache(), types);
  }

}
