/*
 * Holds the settings every discovery back end shares: event and logging switches, the log level,
 * service-file generation, the network interface, the multicast group address, ping settings and a
 * free-form parameter table. reconfigure turns these settings into effects: it fills in a default
 * mDNS group address, pushes the log level onto loggers and builds an EventCollection. Each
 * constructor, setParameters and update call reconfigure. The plain setters only store values, so
 * changes to logging, events or ping take effect at the next reconfigure.
 */
package mil.bravinix.nrl.protosd.api.imp;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Enumeration;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javax.xml.bind.annotation.XmlRootElement;

import mil.bravinix.nrl.protosd.config.ProtoNetworkInterface;
import mil.bravinix.nrl.protosd.events.EventCollection;
import mil.bravinix.nrl.protosd.events.Ping;
import mil.bravinix.nrl.protosd.net.MulticastSocket;

@XmlRootElement
public class SDSConfiguration {

	/**
	 * Rebuilt by each reconfigure while events is on, replacing any collection set earlier through
	 * setEventCollection.
	 */
	EventCollection eventCollection;
	private boolean events = false;
	private boolean logging = false;
	private Level logLevel = Level.SEVERE;
	private boolean generateServicesFiles = true;
	private ProtoNetworkInterface networkInterface = null;
	private InetSocketAddress multicastGroupAddress = null;
	Hashtable<String, String> parameters = new Hashtable<String, String>();

	int pingPeriodicity = 500;
	/**
	 * Set when events is on and cleared when a ping mode is active; it is passed to the
	 * EventCollection.
	 */
	boolean tcpdump = false;
	Ping.NetMode pingMode = Ping.NetMode.None;

	public SDSConfiguration () {
		this.networkInterface = new ProtoNetworkInterface();
		reconfigure();
	}
	
	public SDSConfiguration(boolean events, boolean logging, Level logLevel, boolean generateServicesFiles, 
			ProtoNetworkInterface networkInterface, InetSocketAddress multicastGroupAddress) {
		this.events = events;
		this.logging = logging;
		this.logLevel = logLevel;
		this.generateServicesFiles = generateServicesFiles;
		this.networkInterface = networkInterface;
		this.multicastGroupAddress = multicastGroupAddress;
		reconfigure();
	}
	
	/**
	 * Leaves the multicast group address null, so reconfigure fills in the default mDNS group.
	 */
	@Deprecated
	public SDSConfiguration(boolean events, boolean logging, Level logLevel, boolean generateServicesFiles, 
			ProtoNetworkInterface networkInterface) {
		this.events = events;
		this.logging = logging;
		this.logLevel = logLevel;
		this.generateServicesFiles = generateServicesFiles;
		this.networkInterface = networkInterface;
		reconfigure();
	}

	/**
	 * Ping settings and the custom parameter table are not copied, so the copy starts with the
	 * field defaults for both.
	 */
	public SDSConfiguration(SDSConfiguration configuration) {
		this.events = configuration.events;
		this.logging = configuration.logging;
		this.logLevel = configuration.logLevel;
		this.generateServicesFiles = configuration.generateServicesFiles;
		this.networkInterface = configuration.networkInterface;
		this.multicastGroupAddress = configuration.multicastGroupAddress;
		reconfigure();
	}

	
	public void setParameters(boolean events, boolean logging, Level logLevel, boolean generateServicesFiles, 
			ProtoNetworkInterface networkInterface, InetSocketAddress multicastGroupAddress) {
		this.events = events;
		this.logging = logging;
		this.logLevel = logLevel;
		this.generateServicesFiles = generateServicesFiles;
		this.networkInterface = networkInterface;
		this.multicastGroupAddress = multicastGroupAddress;
		reconfigure();
	}

	/**
	 * The multicast group address is not copied, so this configuration keeps its own.
	 */
	public void update(SDSConfiguration configuration) {
		System.out.println("Updatng sds ");
		this.events = configuration.events;
		this.logging = configuration.logging;
		this.logLevel = configuration.logLevel;
		this.generateServicesFiles = configuration.generateServicesFiles;
		this.networkInterface = configuration.networkInterface;
		reconfigure();
		// The ping settings are carried too; they start with the next reconfigure, which has a
		// network interface.
		this.pingMode = configuration.pingMode;
		this.pingPeriodicity = configuration.pingPeriodicity;
	}
	
	
	public void reconfigure() {
		// Falls back to the standard mDNS group and port. If the host name cannot be resolved, the
		// stack trace is printed and the address stays null.
		if (this.multicastGroupAddress == null) {
			try {
				this.multicastGroupAddress = new InetSocketAddress(InetAddress.getByName(MulticastSocket.DEFAULT_MDNS_MC_ADDRESS), MulticastSocket.DEFAULT_MDNS_MC_PORT);
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
		}
		
		// Applies the level to every logger the LogManager knows at this moment and to each of
		// their handlers. A null level first becomes SEVERE and stays stored that way.
		if(logging) {
			if(logLevel == null) {
				logLevel = Level.SEVERE;
			}
						
			Enumeration<String> enumerator = LogManager.getLogManager().getLoggerNames();
			while(enumerator.hasMoreElements()) {
			    String loggerName = enumerator.nextElement();
			    Logger logger = Logger.getLogger(loggerName);
			    logger.setLevel (logLevel);
			    
			    Handler[] handlers =
			            logger.getHandlers();
			        for (Handler h : handlers) {
			        	System.out.println("handler: " + h + " level:" + h.getLevel());
			        	h.setLevel(logLevel);
			        }
			}
		}
		if (events) {
			tcpdump = true;
		}
		// Ping takes precedence: any mode other than None turns events on and tcpdump off, even
		// when events was false.
		if (this.pingMode != Ping.NetMode.None) {
			tcpdump = false;
			events = true;
		}
		
		// Needs a non-null network interface whenever events end up on, because its host and
		// interface pair goes into the new collection.
		if (events) {
			eventCollection = new EventCollection(events, networkInterface.getHostAndInterfacePair(), tcpdump, pingMode, pingPeriodicity);
		}
	}
	
	

	public InetSocketAddress getMulticastGroupAddress() {
		return multicastGroupAddress;
	}

	public void setMulticastGroupAddress(InetSocketAddress multicastGroupAddress) {
		this.multicastGroupAddress = multicastGroupAddress;
	}

	public Ping.NetMode getPingMode() {
		return pingMode;
	}

	public int getPingPeriodicity() {
		return pingPeriodicity;
	}

	public void setPingProperties(Ping.NetMode pingMode,	int pingFrequency) {
		this.pingMode = pingMode;
		this.pingPeriodicity = pingFrequency;
	}

	public EventCollection getEventCollection() {
		return eventCollection;
	}

	public void setEventCollection(EventCollection eventCollection) {
		this.eventCollection = eventCollection;
	}
	
	public boolean isEvents() {
		return events;
	}
	public void setEvents(boolean events) {
		this.events = events;
	}
	public boolean isLogging() {
		return logging;
	}
	public void setLogging(boolean logging) {
		this.logging = logging;
	}
	public Level getLogLevel() {
		return logLevel;
	}
	public String getLogLevelString() {
		return logLevel.toString();
	}
	public String getName() {
		return "JmDNS";
	}
	public void setLogLevel(Level logLevel) {
		this.logLevel = logLevel;
	}
	
	public boolean isGenerateServicesFiles() {
		return generateServicesFiles;
	}
	public void setGenerateServicesFiles(boolean generateServicesFiles) {
		this.generateServicesFiles = generateServicesFiles;
	}
	public ProtoNetworkInterface getNetworkInterface() {
		return networkInterface;
	}
	
	public InetAddress getNetworkAddress() {
		return networkInterface.getInterfaceAddressObj();
	}
	
	public void setNetworkInterface(ProtoNetworkInterface networkInterface) {
		this.networkInterface = networkInterface;
	}
	
	/**
	 * Wraps the bare address in a new ProtoNetworkInterface, replacing the previous interface
	 * object.
	 */
	public void setNetworkInterface(InetAddress inetAddress) {
		this.networkInterface = new ProtoNetworkInterface(inetAddress);
	}
	

	public void setCustomParameters(Hashtable<String, String> parameters){
		this.parameters = parameters;
	}
	
	public Hashtable<String, String> getParameters(){
		return parameters;
	}

	/**
	 * Dereferences networkInterface, so it must be set; the multicast address and ping settings
	 * are not printed.
	 */
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("Generate Logs: " + logging + "\n");
		buf.append("Log Level: " + logLevel + "\n");
		buf.append("Event Generation:  " + events + "\n");
		buf.append("Service File Generation:  " + generateServicesFiles + "\n");
		buf.append("Network Interface: " + networkInterface.getHostName() + "\n");
		return buf.toString();
	}
	
	
	
}
