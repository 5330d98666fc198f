package mil.bravinix.nrl.protosd.events;

import java.util.logging.Logger;

import mil.bravinix.nrl.protosd.ProtoSD;
import mil.bravinix.nrl.protosd.api.ServiceInfoEndpoint;
import mil.bravinix.nrl.protosd.api.ServiceRegistration;
import mil.bravinix.nrl.protosd.api.exception.ServiceInfoException;
import mil.bravinix.nrl.protosd.api.exception.ServiceLifeCycleException;
import mil.bravinix.nrl.protosd.api.imp.DiscoveryInstance;
import mil.bravinix.nrl.protosd.config.ArgumentParsingException;
import mil.bravinix.nrl.protosd.config.Option;
import mil.bravinix.nrl.protosd.config.OptionValue;
import mil.bravinix.nrl.protosd.config.OptionValues;
import mil.bravinix.nrl.protosd.config.OptionsHandler;
import mil.bravinix.nrl.protosd.config.ProtoSDOptions;
import mil.bravinix.nrl.protosd.events.timers.SingleTimer;
import mil.bravinix.nrl.protosd.events.timers.TimeoutListener;
import mil.bravinix.nrl.protosd.util.Shutdown;
import mil.bravinix.nrl.protosd.util.ShutdownNotification;

/**
 * This class generates service advertisements in accordance with the trigger file
 * supplied
 * 
 */

public abstract class Advertiser implements TimeoutListener, ShutdownNotification {
	
	private static final Logger logger = Logger.getLogger(Advertiser.class.getName());
	
	/**
	 * The start time is static, so it is shared by every Advertiser in the process.
	 */
	static long starttime;
	
	public static final Option EVENT_GENERATION_OPTION = new Option ("sef", "service-event-file", "USAGE: -egen filename: sets the filename that the service event triggers are read from");
	public static final Option HELP_OPTION = new Option ("h", "help", "Prints this message");
	/**
	 * The advert generation options for the parser
	 */
	public static Option[] ADVERT_GENERATION_OPTIONS = {EVENT_GENERATION_OPTION, HELP_OPTION};
	
	OptionValues optionValues;
	
	protected OptionsHandler parser = null;
	
	ServiceInfoEndpoint previousServiceEndpoint = null;
	SingleTimer timer;
	String eventFile;
	int serviceCount = 0;
	
	/**
	 * By default, each new advert cancels the previous one.
	 */
	private boolean unregisterEvents = true;

	/**
	 * @return the unregisterEvents
	 */
	public boolean isUnregisterEvents() {
		return unregisterEvents;
	}

	/**
	 * @param unregisterEvents the unregisterEvents to set
	 */
	public void setUnregisterEvents(boolean unregisterEvents) {
		this.unregisterEvents = unregisterEvents;
	}

	public Advertiser() {
	}
	
	public abstract ServiceInfoEndpoint getNextServiceAdvert();
	

	public abstract void createDiscoverySystem();
	
	public abstract ProtoSD getProtoSD();
	
	public abstract DiscoveryInstance getDiscoveryInstance();
	
	public abstract ServiceRegistration getServiceRegistration();

	
	/**
	 * The ProtoSD options come first and the advert options after them in the combined option
	 * array. A parse error prints usage and quits. The discovery system is created and the
	 * shutdown hook added only after parsing.
	 */
	public void initCommands(String[] args) {

		OptionsHandler parser = null;
		OptionValues optionValues = null;
		Option[] psdoptions = ProtoSDOptions.PROTOSD_OPTIONS;
		Option[] advertoptions = ADVERT_GENERATION_OPTIONS;
		
		// This file is used when the service-event-file option is absent.
		String filename = "/coredemo/scripts/events/core1-interval-10.0-end-250.0.txt";

		Option[] newOptions = new Option[psdoptions.length + advertoptions.length];

		int i=0;
		for (Option option : psdoptions) {
			newOptions[i] = option;
			i++;
		}

		for (Option option : advertoptions) {
			newOptions[i] = option;
			i++;
		}
		
		
		try {
			parser = new OptionsHandler(newOptions);
			optionValues = parser.parse(args);
			
			OptionValue eventparams = optionValues.getOption(EVENT_GENERATION_OPTION.getShortOpt());
			
			if (eventparams != null) {
				filename = optionValues.getOptionValue(EVENT_GENERATION_OPTION.getShortOpt());	
			} else {
				System.out.println("WARNING - No Parameters given, use the -help option for help with setting parameters. Continuting with defaults");
			}		
			
			System.out.println("Starting Advert generation system with events from file " + filename);
			
			if (!optionValues.hasOption(ProtoSDOptions.INDI_OPTION.getShortOpt())){
				System.out.println("Running Advertiser Generation using JmDNS...");
			} else {
				System.out.println("Running Advertiser Generation using INDI ...");
			}
			
			// These fields are assigned only after a successful parse.
			this.optionValues = optionValues;
			this.parser= parser;
			this.eventFile = filename;
		} catch (ArgumentParsingException e) {
			logger.fine("ERROR: " + e.getMessage());
			ProtoSD.showUsageInstructionsAndQuit(parser);
		} 
		createDiscoverySystem();	
		Shutdown shutdown = new Shutdown();
		shutdown.addShutdownListener(this);
		Runtime.getRuntime().addShutdownHook(shutdown);
	}

	
	/**
	 * Timer identifier 0 replays the event file. The start time comes from the event collection's
	 * clock when events are on, otherwise from the system clock. The offset passed in is the time
	 * already elapsed: with starttime 1000 and now 1250, the offset is 250.
	 */
	protected void startEvents() {
		timer = new SingleTimer(0);
		timer.setTimeoutListener(this);

		if (getProtoSD().getEventCollection() != null) {
			starttime = EventCollection.getTimeStamp();
		} else {
			starttime = System.currentTimeMillis();
		}
		try {
			long startTimers = System.currentTimeMillis();
			timer.playFile(eventFile, startTimers - starttime);			
		} catch (Exception e) {
			System.err.println("ERROR: File " + eventFile + " does not contain exist or does not contain valid events!");
			e.printStackTrace();
			System.exit(1);
		}			
	}


	/**
	 * Each timeout builds the next advert and starts advertising it on its own thread. Only then
	 * is the previous advert unregistered, so the two briefly overlap. When events are on,
	 * cancelling and cancelled events are stored around the unregister call.
	 */
	@Override
	public void timeout(int identifier) {
		
		serviceCount++;
		ServiceInfoEndpoint info = null;
		logger.info("Timer " + identifier + " serviceCount=" + serviceCount + ", timed out at " + (System.currentTimeMillis()-starttime));
		info = getNextServiceAdvert();
		try {
			// advertise on a separate thread
			AdvertisingThread thread = new AdvertisingThread (getProtoSD(), info, getServiceRegistration());
			thread.start();
			
			// Unregister old service
			if (this.unregisterEvents) {
				if (previousServiceEndpoint != null) {
					if (getProtoSD().getEventCollection() != null) {
						getProtoSD().getEventCollection().storeDiscoveryEvent(EventCollection.CANCELLING_MODE, EventCollection.PROTOSD_DISCOVERY_TYPE, previousServiceEndpoint.getServiceName(), previousServiceEndpoint.getPacketLevelID(), previousServiceEndpoint.toPrintableString());
					}				
					getServiceRegistration().unregister(previousServiceEndpoint);
					logger.fine(previousServiceEndpoint.getServiceName() + " unregistered ...");
					if (getProtoSD().getEventCollection() != null) {
						getProtoSD().getEventCollection().storeDiscoveryEvent(EventCollection.CANCELLED_MODE, EventCollection.PROTOSD_DISCOVERY_TYPE, previousServiceEndpoint.getServiceName(), previousServiceEndpoint.getPacketLevelID(), previousServiceEndpoint.toPrintableString());
					}
				}
			}
			
			// This is skipped if unregistering throws. The old endpoint then stays recorded and is
			// unregistered again on the next timeout.
			previousServiceEndpoint = info;
			
		} catch (ServiceLifeCycleException e) {
			e.printStackTrace();
		} catch (ServiceInfoException e) {
			e.printStackTrace();
		}
		logger.fine("End Timeout");
		
	}
	
	/**
	 * The timer is killed before ProtoSD shuts down, so no new advert can start during shutdown.
	 */
	@Override
	public void shutdown() {
		timer.kill();
		getProtoSD().shutdown();
	}
	

}
