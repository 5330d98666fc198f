/*
 * Maps a ProtoSD discovery system to and from an XML-bound record, renders it as an HTML list, and
 * builds or reconfigures a system from a received record. The constructor reads the system's
 * parameters through ProtoSDSConfig and joins its searched service types into CSV. create and
 * update both run createOrUpdate, which picks INDI or mDNS, builds a configuration from the record
 * and applies it to a new or looked-up DiscoveryInstance. It then sets the identifier and
 * registers the service cache as a listener for the comma-split service types. The parameters
 * field must be filled before either call.
 */
package mil.bravinix.nrl.protosd.web.api.datatypes;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import mil.bravinix.nrl.protosd.ProtoSD;
import mil.bravinix.nrl.protosd.ProtoSDInstances;
import mil.bravinix.nrl.protosd.api.DiscoveryFactory;
import mil.bravinix.nrl.protosd.api.imp.DiscoveryInstance;
import mil.bravinix.nrl.protosd.api.imp.INDIConfiguration;
import mil.bravinix.nrl.protosd.api.imp.SDSConfiguration;
import mil.bravinix.nrl.protosd.config.ProtoNetworkInterface;
import mil.bravinix.nrl.protosd.servicecache.DynamicServiceCache;
import mil.bravinix.nrl.protosd.util.DNSServiceNames;
import mil.bravinix.nrl.protosd.util.Logging;

@XmlRootElement(name="ProtoSD")
public class ProtoSDInstance {

	@XmlElement(name="Discovery_System_Name", required=true)
	public String identifier;
	@XmlElement(name="Discovery_System_ID", required=true)
	public int id;
	@XmlElement(name="Service_Types", required=true)
	public String serviceTypes;
	@XmlElement(name="Operating_Mode", required=true)
	public String operatingMode;
	@XmlElement(name="Discovery_System_Parameters", required=true)
	public ProtoSDSConfig parameters;

	/**
	 * Empty Constructor
	 */
	public ProtoSDInstance() {}

	/**
	 * Constructor
	 * @param protoSD the discovery system to describe
	 */
	public ProtoSDInstance(ProtoSD protoSD) {
		parameters = new ProtoSDSConfig(protoSD.getParameters());
		identifier = protoSD.getIdentifierString();
		id = protoSD.getNumericId();
		// Joined as CSV here and split on "," again in createOrUpdate, so the list survives the
		// round trip through the record.
		serviceTypes = DNSServiceNames.stringArrayToCsv(protoSD.getDiscoveryInstance().getServiceDiscovery().getServiceTypesBeingSearched());
		operatingMode = protoSD.getDiscoveryInstance().getOperatingMode().toString();
	}

	/**
	 * Dumps the info in rendered HTML Lines
	 * @return the details as an HTML list
	 */
	public String getDetailsAsHTML() {
		StringBuffer list = new StringBuffer();
		list.append("<ul>");
		list.append("<li> ID: " + id + " </li>");
		list.append("<li> Alpha-Numeric ID: " + escapeHtml(identifier) + " </li>");
		list.append("<li> Discovery System: " + escapeHtml(parameters.discoverySystem) + " </li>");
		list.append("<li> Network Interface: " + escapeHtml(parameters.netinterface) + " </li>");
		list.append("<li> Operating Mode: " + escapeHtml(operatingMode) + " </li>");
		list.append("<li> Logging: " + escapeHtml(parameters.loggingLevel) + " </li>");
		list.append("<li> Services Files Being Written: " + parameters.servicesFiles + " </li>");
		list.append("<li> Events Collected: " + parameters.events + " </li>");
		// The INDI sublist appears only when indi is set. ProtoSDSConfig sets it only for an
		// INDIConfiguration, so mDNS systems show just the common items.
		if (parameters.indi != null) {
			list.append("INDI: <ul> ");
			list.append("<li>Mode: " + escapeHtml(parameters.indi.profile) + " </li>");
			list.append("<li>Client Query Interval: " + escapeHtml(parameters.indi.cqi) + " </li>");
			list.append("<li>Advertisement Timeout: " + escapeHtml(parameters.indi.ttl) + " </li>");
			list.append("<li>Re-advertisement Interval: " + escapeHtml(parameters.indi.rai) + " </li>");
			list.append("<li>Number of Readvertisements: " + escapeHtml(parameters.indi.numra) + " </li>");
			list.append("<li>Service Cancellation Interval: " + escapeHtml(parameters.indi.sci) + " </li>");
			list.append("<li>Number of Service Cancellations: " + escapeHtml(parameters.indi.numscm) + " </li>");
			list.append("</ul>");
		}
		list.append("</ul>");
		return list.toString();
	}

	/**
	 * Escapes the five HTML-special characters, e.g. a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
	 * A null value renders as "null".
	 */
	private static String escapeHtml(Object value) {
		String s = String.valueOf(value);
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

	public void create() throws Exception {
		createOrUpdate(true);
	}

	public void update() throws Exception {
		createOrUpdate(false);
	}

	private void createOrUpdate(boolean create) throws Exception {

		// The match is exact and case-sensitive. Any other value, such as "indi", selects MDNS. A
		// null discoverySystem throws NullPointerException here.
		boolean isIndi = parameters.discoverySystem.equals("INDI");
		DiscoveryFactory.DiscoverySystem system;
		if(isIndi)
			system = DiscoveryFactory.DiscoverySystem.INDI;
		else
			system = DiscoveryFactory.DiscoverySystem.MDNS;

		ProtoSD sd = null;
		DiscoveryInstance discoveryInstance = null;
		if(create) {
			discoveryInstance = DiscoveryFactory.getNewServiceDiscoveryInstance(system);
		}
		else { // update!
			// id should have the id of the protosd - it needs to be unique.
			sd = ProtoSDInstances.getInstance(id);
			discoveryInstance = sd.getDiscoveryInstance();
		}

		boolean isLogging;
		// Only the exact string "OFF" turns logging off. A null level also leaves logging on.
		if("OFF".equals(parameters.loggingLevel))
			isLogging = false;
		else
			isLogging = true;

		// The interface wrapper is built even for a null name. The multicast socket address is
		// built only when a multicast group is given.
		ProtoNetworkInterface inet = new ProtoNetworkInterface(parameters.netinterface);
		InetSocketAddress mcInterface = null;
		if(parameters.mcinterface != null) {
			// The socket address is the group mcinterface plus mcport. An unresolvable group
			// throws UnknownHostException out of this method.
			InetAddress addr = InetAddress.getByName(parameters.mcinterface);
			mcInterface = new InetSocketAddress(addr, parameters.mcport);
		}


		if(isIndi) {
			INDIConfiguration config = new INDIConfiguration(false,isLogging,Logging.toLevel(
					parameters.loggingLevel),
					parameters.servicesFiles,
					inet,
					mcInterface
					);

			System.out.println("Parsing indi");
			// parse the values
			String cqistr = parameters.indi.cqi;
			long ttl = Long.parseLong(parameters.indi.ttl);
			long rai = Long.parseLong(parameters.indi.rai);
			int numra = Integer.parseInt(parameters.indi.numra);
			long sci = Long.parseLong(parameters.indi.sci);
			int numscm = Integer.parseInt(parameters.indi.numscm);

			// Splitting on one space turns "1000 2000" into {1000, 2000}. A double space or an
			// empty string leaves an empty token, which makes parseLong throw.
			String cvals[] = cqistr.split(" ");
			long cqi[] = new long[cvals.length];
			for(int i = 0; i < cvals.length; i++) {
				cqi[i] = Long.parseLong(cvals[i]);
			}

			config.setParameters(
					INDIConfiguration.getModeFromString(parameters.indi.profile),
					cqi, 
					ttl,
					rai, 
					numra, 
					sci, 
					numscm,
					parameters.indi.isLoopback,
					parameters.indi.isDuplicates
					);
			
			System.out.println("Setting parameters " + config.toString());
			discoveryInstance.setSDSConfiguration(config);

		} else  {

			SDSConfiguration config = new SDSConfiguration(
					false,
					isLogging,
					Logging.toLevel(parameters.loggingLevel),
					parameters.servicesFiles,
					inet,
					mcInterface
					);
			discoveryInstance.setSDSConfiguration(config);
		} 

		// A new ProtoSD wraps the fresh instance. On update, the identifier is rewritten only when
		// it differs from the current one.
		if(create) {
			sd = new ProtoSD(discoveryInstance);
			sd.setIdentifierString(identifier);
		} else {
			if(!sd.getIdentifierString().equals(identifier)) {
				sd.setIdentifierString(identifier);
			}
		}

		// The listener is registered on both the create and the update path. The service cache
		// must be a DynamicServiceCache, or the cast throws ClassCastException.
		String types[] = serviceTypes.split(",");

		discoveryInstance
		.getServiceDiscovery()
		.addServiceListener(
				(DynamicServiceCache) discoveryInstance.getProtoSD().getServiceCache(),  types);
	}

}
