/*
 * Holds the discovery service's settings (event recording, logging level, service-file generation,
 * network interface, ping and packet-capture options, free-form parameters) and applies them
 * through reconfigure. The constructors, setParameters and update store values and then call
 * reconfigure. The single-field setters only store, so after using them a caller must call
 * reconfigure for log levels or event collection to take effect. reconfigure pushes the log level
 * into every registered java.util.logging logger and its handlers. When events are on or a ping
 * mode is set, it builds a fresh EventCollection for the interface and starts capture or ping
 * against it.
 */
package mil.bravinix.nrl.protosd.api;

import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import mil.bravinix.nrl.protosd.config.ProtoNetworkInterface;
import mil.bravinix.nrl.protosd.events.EventCollection;
import mil.bravinix.nrl.protosd.events.Ping;
import mil.bravinix.nrl.protosd.events.StartTcpDump;

/**
 * Configuration for Simple Discovery Service
 * 
 * @see ProtoNetworkInterface
 */
public class SDSConfiguration {
	/**
	 * Rebuilt by reconfigure whenever events is on, and null until then unless set through
	 * setEventCollection.
	 */
	EventCollection eventCollection;
	private boolean			events 				= false;
	
	private boolean			logging				= false;
	private Level			logLevel			= Level.SEVERE;
	
	private boolean			generateServicesFiles = true;
	private ProtoNetworkInterface	networkInterface	= null;
	
	Hashtable<String, String> parameters = new Hashtable<String, String>();
	
	/**
	 * Period handed to each new Ping; it changes only through setPingProperties.
	 */
	int pingPeriodicity = 500;
	
	boolean tcpdump = false;
	/**
	 * None disables pinging; any other mode makes reconfigure force events on and tcpdump off.
	 */
	Ping.NetMode pingMode = Ping.NetMode.None;
	
	/**
	 * Default Constructor
	 */
	public SDSConfiguration() {
		// With the defaults (logging off, events off, ping None) this reconfigure changes no
		// logger and creates no event collection.
		networkInterface = new ProtoNetworkInterface();
		reconfigure();
	}
	
	/**
	 * Direct Constructor
	 * 
	 * @param events
	 * @param logging
	 * @param logLevel
	 * @param generateServicesFiles
	 * @param networkInterface
	 */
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
	 * Copy Constructor
	 * 
	 * @param configuration
	 */
	public SDSConfiguration(SDSConfiguration configuration) {
		this.events = configuration.events;
		this.logging = configuration.logging;
		this.logLevel = configuration.logLevel;
		this.generateServicesFiles = configuration.generateServicesFiles;
		// The copy shares the same interface object. Ping mode, ping period, tcpdump and custom
		// parameters are not copied and keep their defaults.
		this.networkInterface = configuration.networkInterface;	
		reconfigure();
	}
	
	/**
	 * Only the interface is set; every other setting keeps its field default before reconfigure
	 * runs.
	 */
	public SDSConfiguration(ProtoNetworkInterface networkInterface) {
		this.networkInterface = networkInterface;	
		reconfigure();
	}
	
	public void setParameters(boolean events, boolean logging, Level logLevel, boolean generateServicesFiles, 
			ProtoNetworkInterface networkInterface) {
		this.events = events;
		this.logging = logging;
		this.logLevel = logLevel;
		this.generateServicesFiles = generateServicesFiles;
		this.networkInterface = networkInterface;
		reconfigure();
	}
	
	/**
	 * Updates configuration
	 * @param configuration
	 */
	public void update(SDSConfiguration configuration) {
		System.out.println("Updatng sds ");
		this.events = configuration.events;
		this.logging = configuration.logging;
		this.logLevel = configuration.logLevel;
		this.generateServicesFiles = configuration.generateServicesFiles;
		// Like the copy constructor, this takes over only these five settings; this object's ping
		// settings and parameters stay as they were.
		this.networkInterface = configuration.networkInterface;		
		reconfigure();
	}
	
	/**
	 * Applies configuration, if underlying services don't automatically apply
	 */
	public void reconfigure() {
		// With logging off no level is touched, so turning logging off later does not undo levels
		// set by an earlier call.
		if(logging) {
			if(logLevel == null) {
				logLevel = Level.SEVERE;
			}
						
			// Only loggers already registered with the LogManager at this moment get the level;
			// loggers created afterwards keep their own.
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
		
		// pinging produces events, so it turns events on and tcpdump off
		if(pingMode != Ping.NetMode.None) {
			tcpdump = false;
			events = true;
		}
		
		// events may have been forced true just above, so a ping mode always has a collection to
		// write to.
		if(events) {
			// Each call replaces any earlier collection, including one given through
			// setEventCollection; networkInterface must be non-null here.
			eventCollection = new EventCollection(events, networkInterface.getHostAndInterfacePair());
			
			if(tcpdump) {
				new StartTcpDump(eventCollection);
			}
		}
		
		if(pingMode != Ping.NetMode.None) {
			// A new Ping is started on every reconfigure call while a ping mode is set.
			new Ping(pingMode, eventCollection, pingPeriodicity);
		}
	}
	
	public Ping.NetMode getPingMode() {
		return pingMode;
	}

	
	public int getPingPeriodicity() {
		return pingPeriodicity;
	}

	/**
	 * Stores only; the values take effect at the next reconfigure, for example through update or
	 * setParameters.
	 */
	public void setPingProperties(Ping.NetMode pingMode, int pingFrequency) {
		this.pingMode = pingMode;
		this.pingPeriodicity = pingFrequency;
	}
	
	public EventCollection getEventCollection() {
		return eventCollection;
	}

	public void setEventCollection(EventCollection eventCollection) {
		this.eventCollection = eventCollection;
	}

	/**
	 * isEvents
	 * 
	 * @return boolean
	 */
	public boolean isEvents() {
		return events;
	}

	/**
	 * setEvents
	 * 
	 * @param events
	 */
	public void setEvents(boolean events) {
		this.events = events;
	}

	/**
	 * isLogging
	 * 
	 * @return boolean
	 */
	public boolean isLogging() {
		return logging;
	}

	/**
	 * setLogging
	 * 
	 * @param logging
	 */
	public void setLogging(boolean logging) {
		this.logging = logging;
	}

	/**
	 * getLogLevel
	 * 
	 * @return Level
	 */
	public Level getLogLevel() {
		return logLevel;
	}
	
	/**
	 * getLogLevelString
	 * 
	 * @return String
	 */
	public String getLogLevelString() {
		// Throws NullPointerException if setLogLevel(null) was called, because reconfigure
		// restores SEVERE only when logging is on.
		return logLevel.toString();
	}

	public String getName() {
		return "JmDNS";
	}
	/**
	 * setLogLevel
	 * 
	 * @param logLevel
	 */
	public void setLogLevel(Level logLevel) {
		this.logLevel = logLevel;
	}

	/**
	 * isGenerateServicesFiles
	 * 
	 * @return boolean
	 */
	public boolean isGenerateServicesFiles() {
		return generateServicesFiles;
	}

	/**
	 * setGenerateServicesFiles
	 * 
	 * @param generateServicesFiles
	 */
	public void setGenerateServicesFiles(boolean generateServicesFiles) {
		this.generateServicesFiles = generateServicesFiles;
	}

	/**
	 * getNetworkInterface
	 * 
	 * @return ProtoNetworkInterface
	 */
	public ProtoNetworkInterface getNetworkInterface() {
		return networkInterface;
	}
	
	public InetAddress getNetworkAddress() {
		return networkInterface.getInterfaceAddressObj();
	}

	/**
	 * setNetworkInterface
	 * 
	 * @param networkInterface
	 */
	public void setNetworkInterface(ProtoNetworkInterface networkInterface) {
		this.networkInterface = networkInterface;
	}
	
	public void setNetworkInterface(InetAddress inetAddress) {
		// Wraps the address in a new interface object; an existing event collection keeps the old
		// interface until reconfigure runs.
		this.networkInterface = new ProtoNetworkInterface(inetAddress);
	}
	
	public void setCustomParameters(Hashtable<String, String> parameters) {
		// Keeps the caller's table itself, so later changes the caller makes are visible through
		// getParameters.
		this.parameters = parameters;
	}
	
	public Hashtable<String, String> getParameters() {
		return parameters;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		
		buf.append("Generate Logs: " + logging + "\n");
		buf.append("Log Level: " + logLevel + "\n");
		buf.append("Event Generation:  " + events + "\n");
		buf.append("Service File Generation:  " + generateServicesFiles + "\n");
		// Needs a non-null networkInterface, as reconfigure does when events are on.
		buf.append("Network Interface: " + networkInterface.getHostName() + "\n");
		
		return buf.toString();
	}
}
