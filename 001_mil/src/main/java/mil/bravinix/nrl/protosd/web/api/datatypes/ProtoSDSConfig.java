/*
 * Holds a discovery system's general settings as XML-bound fields, with INDI-specific values
 * nested in indi. The constructor copies them from an SDSConfiguration, and ProtoSDInstance reads
 * them back to render HTML and to build a new configuration.
 */
package mil.bravinix.nrl.protosd.web.api.datatypes;

import java.net.InetSocketAddress;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import mil.bravinix.nrl.protosd.api.imp.INDIConfiguration;
import mil.bravinix.nrl.protosd.api.imp.SDSConfiguration;
import mil.bravinix.nrl.protosd.config.ProtoNetworkInterface;

/**
 * ProtoSD Configuration Object 
 */
@XmlRootElement
public class ProtoSDSConfig {

	@XmlElement(name="Logging_Level", required=true)
	public String loggingLevel;
	@XmlElement(name="Service_Discovery_System", required=true)
	public String discoverySystem;
	@XmlElement(name="Network_Interface", required=true)
	public String netinterface;
	@XmlElement(name="Multicast_Interface", required=true)
	public String mcinterface;
	@XmlElement(name="Multicast_Port", required=true)
	public int mcport;
	@XmlElement(name="Events_Generated", required=false)
	public boolean events;
	@XmlElement(name="Service_Files", required=true)
	public boolean servicesFiles;
	@XmlElement(name="INDI_Parameters", required=false)
	public INDIParameters indi = null;
	
	/**
	 * Empty Constructor
	 */
	public ProtoSDSConfig() {}

	/**
	 * Constructor
	 * @param sdsConfiguration the sds config
	 */
	public ProtoSDSConfig(SDSConfiguration sdsConfiguration) {
		// indi is filled only for an INDIConfiguration and otherwise stays null. getDetailsAsHTML
		// relies on that null to leave out the INDI sublist.
		if(sdsConfiguration instanceof INDIConfiguration) {
			indi = new INDIParameters((INDIConfiguration) sdsConfiguration);
		}
		loggingLevel = sdsConfiguration.getLogLevelString();
		discoverySystem = sdsConfiguration.getName();
		servicesFiles = sdsConfiguration.isGenerateServicesFiles();
		events = sdsConfiguration.isEvents();
		ProtoNetworkInterface inet = sdsConfiguration.getNetworkInterface();
		// A missing interface becomes "" rather than null, so the HTML shows an empty value.
		if(inet != null)
			netinterface = String.valueOf(inet.getInterfaceName());
		else
			netinterface = "";
		// Without a multicast group, mcinterface is null and mcport is -1. createOrUpdate builds a
		// socket address only when mcinterface is non-null, so the -1 is never turned into a
		// socket address there. getHostName may perform a reverse lookup to produce the name.
		InetSocketAddress mcSocket = sdsConfiguration.getMulticastGroupAddress();
		if(mcSocket != null) {
			mcinterface = mcSocket.getHostName();
			mcport = mcSocket.getPort();
		} else {
			mcinterface = null;
			mcport = -1;
		}
	}
}
