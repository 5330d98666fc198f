/*
 * Shared driver for advertisement generators. initCommands merges the ProtoSD and generator
 * options, parses the arguments and picks the event file, then asks the subclass to build its
 * discovery system and registers a shutdown hook. startEvents then replays that file through a
 * SingleTimer whose listener is this object, so each firing calls timeout. timeout takes the next
 * endpoint from the subclass and registers it on an AdvertisingThread. When unregisterEvents is
 * set, it also unregisters the endpoint from the previous firing, recording each step in the event
 * collection when one exists.
 */
package mil.bravinix.nrl.protosd.events;

import java.util.logging.Logger;

import mil.bravinix.nrl.protosd.ProtoSD;
import mil.bravinix.nrl.protosd.api.imp.DiscoveryInstance;
import mil.bravinix.nrl.protosd.api.ServiceInfoEndpoint;
import mil.bravinix.nrl.protosd.api.ServiceRegistration;
import mil.bravinix.nrl.protosd.api.exception.ServiceInfoException;
import mil.bravinix.nrl.protosd.api.exception.ServiceLifeCycleException;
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

public abstract class Advertiser implements TimeoutListener, ShutdownNotification{
    
    private static final Logger logger = Logger.getLogger(Advertiser.class.getName());

    /**
     * Static, so it is shared by every instance. It is set in startEvents and used in timeout to
     * log each firing relative to the start.
     */
    static long starttime;
    
    public static final Option EVENT_GENERATION_OPTION = new Option("sef", "service-event-file",
            "USAGE: -egen filename: sets the filename that the service event triggers are read from");
    public static final Option HELP_OPTION = new Option("h", "help", "Prints this message");
	
    /**
     * Appended after ProtoSDOptions.PROTOSD_OPTIONS when initCommands builds the combined option
     * list.
     */
    public static Option[] ADVERT_GENERATION_OPTIONS = {
        EVENT_GENERATION_OPTION, HELP_OPTION
    };
    
    OptionValues optionValues;
    /**
     * Set only when parsing succeeds; subclasses read it in createDiscoverySystem to build
     * ProtoSD.
     */
    protected OptionsHandler parser = null;
    /**
     * Holds the endpoint advertised at the previous timeout, which is the one unregistered at the
     * next timeout. If that unregister throws, this field is left unchanged, so the following
     * timeout tries the same endpoint again.
     */
    ServiceInfoEndpoint previousServiceEndpoint = null;
    SingleTimer timer;
    String eventFile;
    /**
     * Incremented at the start of each timeout before getNextServiceAdvert, so the first advert
     * sees 1.
     */
    int serviceCount = 0;
    
    public abstract ServiceInfoEndpoint getNextServiceAdvert();
    public abstract void createDiscoverySystem();
    public abstract ProtoSD getProtoSD();
    public abstract DiscoveryInstance getDiscoveryInstance();
    public abstract ServiceRegistration getServiceRegistration();

    /**
     * When false, timeout never withdraws earlier adverts and each one stays registered.
     */
    private boolean unregisterEvents = true;
    
    public boolean isUnregisterEvents() {
        return unregisterEvents;
    }

    public void setUnregisterEvents(boolean unregisterEvents) {
        this.unregisterEvents = unregisterEvents;
    }
        
    public void initCommands(String[] args){
        
        // These locals shadow the fields, so the fields are assigned only after parsing succeeds.
        OptionsHandler parser = null;
        OptionValues optionValues = null;
        Option[] psdoptions = ProtoSDOptions.PROTOSD_OPTIONS;
        Option[] advertoptions = ADVERT_GENERATION_OPTIONS;
        // Default event file, used when the service-event-file option is not given.
        String filename =( "/coredemo/scripts/events/core1-interval-10.0-end-250.0.txt" );
        Option [] newOptions = new Option[ psdoptions.length + advertoptions.length ];
         
        // i carries over between the two loops, so ProtoSD options fill the front of newOptions
        // and the advert options follow. For example, 10 ProtoSD options and 2 here occupy indices
        // 0-9 and 10-11.
        int i = 0;
        for ( Option option : psdoptions) {
            newOptions[i] = option;
            i++;
        }
        
        for ( Option option : advertoptions) {
            newOptions[i] = option;
            i++;
        }
                        
        try {                
            parser = new OptionsHandler( newOptions );
            optionValues = parser.parse( args );
                
            OptionValue eventparams = optionValues.getOption( EVENT_GENERATION_OPTION.getShortOpt() );
                        
            if( eventparams != null ){
                
                filename = optionValues.getOptionValue( EVENT_GENERATION_OPTION.getShortOpt() ); 
                
            } else {
                
                System.out.println( "WARNING - No Parameters given, use the -" + "help option for help with setting parameters. Continuting with defaults" );
                
            }
            
            System.out.println( "Starting Advert generation system with events from file " + filename );
            
            // The INDI option only selects which message is printed here.
            if (!optionValues.hasOption( ProtoSDOptions.INDI_OPTION.getShortOpt() )) {
                System.out.println("Running Advertiser Generation using JmDNS...");
            } else {
                System.out.println("Running Advertiser Generation using INDI ...");
            }
            
            this.optionValues = optionValues;
            this.parser = parser;
            this.eventFile = filename;
            
        } catch (ArgumentParsingException e) {
            logger.fine(  "ERROR: " + e.getMessage() );
            // A parse error is logged at fine level and handed to ProtoSD's usage routine along
            // with the local parser.
            ProtoSD.showUsageInstructionsAndQuit( parser );
        }                      	
		
        // Called after parser and eventFile are stored, so the subclass can use both while
        // building ProtoSD.
        createDiscoverySystem();
        
        // This object listens on a Shutdown hook added to the runtime, and its shutdown() stops
        // the timer and ProtoSD.
        Shutdown shutdown = new Shutdown();
        shutdown.addShutdownListener( this );
        Runtime.getRuntime().addShutdownHook( shutdown );
        
    }
    
    protected void startEvents(){
        
        timer = new SingleTimer(0);
        timer.setTimeoutListener(this);
        // When an event collection exists, its timestamp is the start reference; otherwise
        // wall-clock time is used.
        if( getProtoSD().getEventCollection() != null ){
            starttime = EventCollection.getTimeStamp();
        } else {
            starttime = System.currentTimeMillis();
        }
        try{
            long startTimers = System.currentTimeMillis();
            // The second argument is now minus starttime. With a wall-clock start taken just above
            // it is about 0, and with a collection timestamp it is the gap between the two
            // readings. Any exception while replaying the file ends the process with status 1.
            timer.playFile( eventFile, startTimers - starttime ); 
        } catch (Exception e) {
            System.err.println("ERROR: File " + eventFile + " does not contain exist or does not contain valid events!");
            e.printStackTrace();
            System.exit(1);
        }
      
    }
	
    /*
     * Called when a timer from the event file fires: advertises the next service
     * and, if enabled, unregisters the previously advertised one.
     * 
     * @see mil.bravinix.nrl.protosd.events.timers.TimeoutListener#timeout(int)
     */
    @Override
    public void timeout( int identifier ) {
        // Counted before building the advert so that getNextServiceAdvert sees the new number.
        serviceCount++;
        ServiceInfoEndpoint info = null;

        logger.info( "Timer " + identifier + " serviceCount=" + serviceCount + ", timed out at " + (System.currentTimeMillis()-starttime) );

        info = getNextServiceAdvert();

        try {
            // Registration runs on its own thread, so this timer callback goes on to withdraw the
            // previous endpoint without waiting for the new one to register.
            AdvertisingThread thread = new AdvertisingThread(getProtoSD(), info, getServiceRegistration());
            thread.start();
            if( unregisterEvents && previousServiceEndpoint != null ){
                // CANCELLING is recorded before the unregister call and CANCELLED only after it
                // returns, so an unregister that throws leaves only the first record.
                if( getProtoSD().getEventCollection() != null ){
                    getProtoSD().getEventCollection().storeDiscoveryEvent(
                    EventCollection.CANCELLING_MODE,
                    EventCollection.PROTOSD_DISCOVERY_TYPE,
                    previousServiceEndpoint.getServiceName(),
                    previousServiceEndpoint.getPacketLevelID(),
                    previousServiceEndpoint.toPrintableString());                    
                }
                getServiceRegistration().unregister( previousServiceEndpoint );
                logger.fine(previousServiceEndpoint.getServiceName() + " unregistered ...");
                if( getProtoSD().getEventCollection() != null ){
                    getProtoSD().getEventCollection().storeDiscoveryEvent(
                        EventCollection.CANCELLED_MODE,
                        EventCollection.PROTOSD_DISCOVERY_TYPE,
                        previousServiceEndpoint.getServiceName(),
                        previousServiceEndpoint.getPacketLevelID(),
                        previousServiceEndpoint.toPrintableString());
                }
            }
            // Reached only when the unregister step, if it ran, did not throw.
            previousServiceEndpoint = info;
        } catch (ServiceLifeCycleException e) {
            e.printStackTrace();
        } catch (ServiceInfoException e) {
            e.printStackTrace();
        }

        logger.fine( "End Timeout" );
    }
    
    @Override
    public void shutdown() {
        // Timer firings are stopped before ProtoSD is shut down.
        timer.kill();
        getProtoSD().shutdown();
    }
}
