/*
 * Builds a service-discovery endpoint from command-line options, then browses, registers,
 * proxy-registers or looks up a service over either the mDNS or the INDI discovery layer. The
 * constructors lead into parse and init. parse turns the arguments into option values through an
 * OptionsHandler. init reads those values to choose and configure the discovery instance, install
 * a shutdown hook, optionally block on a sync file, create the service cache and finally run at
 * most one command. Commands build ServiceInfo or ServiceInfoEndpoint objects from positional
 * arguments and hand them to the registration or discovery side of the discovery instance. On JVM
 * exit the hook calls shutdown, which unregisters services and cleans up caches and files.
 */
package mil.bravinix.nrl.protosd;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import mil.bravinix.nrl.indi.profile.ProfileParameters;
import mil.bravinix.nrl.protosd.api.DiscoveryFactory;
import mil.bravinix.nrl.protosd.api.DiscoveryInstance;
import mil.bravinix.nrl.protosd.api.MDNSTxtField;
import mil.bravinix.nrl.protosd.api.SDSConfiguration;
import mil.bravinix.nrl.protosd.api.ServiceDiscovery;
import mil.bravinix.nrl.protosd.api.ServiceInfo;
import mil.bravinix.nrl.protosd.api.ServiceInfoEndpoint;
import mil.bravinix.nrl.protosd.api.ServiceRegistration;
import mil.bravinix.nrl.protosd.api.exception.InitializationException;
import mil.bravinix.nrl.protosd.api.exception.ServiceInfoException;
import mil.bravinix.nrl.protosd.api.exception.ServiceLifeCycleException;
import mil.bravinix.nrl.protosd.api.imp.indi.INDIConfiguration;
import mil.bravinix.nrl.protosd.config.ArgumentParsingException;
import mil.bravinix.nrl.protosd.config.OptionValue;
import mil.bravinix.nrl.protosd.config.OptionValues;
import mil.bravinix.nrl.protosd.config.OptionsHandler;
import mil.bravinix.nrl.protosd.config.ProtoNetworkInterface;
import mil.bravinix.nrl.protosd.config.ProtoSDOptions;
import mil.bravinix.nrl.protosd.events.EventCollection;
import mil.bravinix.nrl.protosd.events.Ping;
import mil.bravinix.nrl.protosd.events.WaitForFileSynchronizer;
import mil.bravinix.nrl.protosd.servicecache.DynamicServiceCache;
import mil.bravinix.nrl.protosd.servicecache.ServiceCache;
import mil.bravinix.nrl.protosd.servicecache.WatcherServiceCache;
import mil.bravinix.nrl.protosd.util.Locations;
import mil.bravinix.nrl.protosd.util.Logging;
import mil.bravinix.nrl.protosd.util.Shutdown;
import mil.bravinix.nrl.protosd.util.ShutdownNotification;
import mil.bravinix.nrl.protosd.web.WebEngine;

/** 
 SDS Application that is able to act as both a service listener and service registrar.
 
 A ProtoSD endpoint is configured from its command line options and then
 browses, registers, proxy-registers or looks up services accordingly.
 */
public class ProtoSD extends Thread implements ShutdownNotification
{
	/** Logging instance */
    private static final Logger logger = Logger.getLogger(ProtoSD.class.getName());
	/** Services registered by this endpoint */
	Vector<ServiceInfoEndpoint> services = new Vector<ServiceInfoEndpoint>();
	/** Hashtable for storage in simulation or application specific state */
	Hashtable<String, Object> state = new Hashtable<String, Object>();
	/** Contains either services from mDNS OR INDI, depending on the configuration */
    ServiceCache serviceCache;
	/** Used for internal program usage */
    int id;
    /** Textual identifier name can be supplied either in the startup OR as a user specifiable attribute */
    String identifierString;
    /** Provides the Registration and Discovery classes for the chosen discovery system */
    DiscoveryInstance discoveryInstance;
    /** Parser for the program at startup */
    OptionsHandler parser;
    /** Configuration options object */
    OptionValues   optionValues;
	/** Determines whether ProtoSD binds the indi or mdns layers */
	public static String INDI = "indi";
    /** Determines whether ProtoSD binds the indi or mdns layers */
	public static String MDNS = "mdns";
	/** 
		File that ProtoSD waits on before starting when run on top of CORE.
		It is deleted on shutdown when cleaning up.
	*/
	String synchronizeWithCOREFile = null;
	/** Set once the synchronization wait has completed */
	private static boolean syncInitialized = false;
	/** Flag for determining whether watcher mode has been instantiated */
    boolean watcherMode = false;
	/** Flag, if set then ProtoSD cleans up after it runs as part of a simulation */
	boolean cleanUp;
	/** Controls whether logging is enabled or not */
	public boolean loggingEnabled = false;
	/** Logging level */
	public Level loglevel;
	/** Control whether event collection is enabled */
	public boolean events;
	/** For doing web-based interfacing */
	WebEngine engine;

	/**
	 * Private, so code outside this class must create a ProtoSD from arguments, a parser or a
	 * discovery instance.
	 */
	private ProtoSD() {}
	/**
	 * Creates a ProtoSD with the given command line parameters.
	 * Use this constructor if you want to create ProtoSD manually using command-line
	 *
	 * @param commandline the user definable options for ProtoSD
	 */
	public ProtoSD(String commandline) throws Exception
	{
		// Splits on single spaces, so a quoted value containing spaces is not kept together, and
		// two spaces in a row produce an empty argument.
		this(commandline.split(" "));
	}
	/**
	 * ProtoSD Constructor where the developer manually pops in commandline
	 *
	 * @param args the user definable commandline parameters
	 */
	public ProtoSD(String args[]) throws Exception
	{
		// Parsing goes on to run init with passive false, so building from arguments configures
		// the endpoint and runs the requested command straight away.
		parse(args);
	}

	/**
	 * ProtoSD Constructor when the developer passes in a parser configured outside.
	 *
	 * @param parser The parsed command line
	 * @param passive Flag to determine whether to activate or not
	 */
	public ProtoSD(OptionsHandler parser,boolean passive) throws InitializationException
	{
	  // Goes through the two-argument init, which passes cleanUp as true, so at exit the sync file
	  // is deleted and the shutdown script may run.
	  init(parser,passive);
	}

	/**
	 * Lets the caller decide whether shutdown deletes the sync file and runs the shutdown script.
	 */
	public ProtoSD(OptionsHandler parser,boolean passive,boolean cleanUp) throws InitializationException
	{
		  init(parser,passive,cleanUp);
	}

	/**
	 * Direct discovery instance construction
	 */
	public ProtoSD(DiscoveryInstance discoveryInstance)
	{
		  // All option handling is skipped here: no cache, shutdown hook or configuration is made,
		  // so getServiceCache returns null and browse and lookup return at once unless
		  // serviceCache is assigned later.
		  this.discoveryInstance = discoveryInstance;
		// The identifier is whatever the instance registry returns on registration;
		// setIdentifierString later renames the entry in that registry.
		identifierString = ProtoSDInstances.register(this);
	}
	/**
	Parses arguments from a string form
	*/
	public void parse(String commandline) throws Exception
	{
		// Uses the same single-space split as the string constructor.
		parse(commandline.split(" "));
	}
	/**
	Parses elements from the command line in order to get the ProtoSD configured information
	*/
	public void parse(String[] args) throws Exception
	{
	  // This local shadows the field and only catches the parse result; init reads the values back
	  // from the parser itself.
	  OptionValues optionValues = null;
	  OptionsHandler parser = new OptionsHandler(ProtoSDOptions.PROTOSD_OPTIONS);
	  try {
		optionValues = parser.parse(args);
	  }
	  catch(ArgumentParsingException e) {
		System.out.println("ERROR: " + e.getMessage());
		// On a parse error the usage text is printed and the process exits with status 0, so init
		// is never reached after a failed parse.
		showUsageInstructionsAndQuit(parser);
	  }
	  // With passive false, one of the browse, register, proxy-register or lookup options must be
	  // present, or init prints the usage text and exits.
	  init(parser,false);
	}
	/**
	Initializes the ProtoSD endpoint using a user defined OptionsHandler.
	It will stay "active" on the network or will remain "dormant".
	*/
	public void init(OptionsHandler parser,boolean passive) throws InitializationException
	{
	   // cleanUp is true for this overload.
	   init(parser,passive,true);
	}

	/**
	 * Options are read in a fixed order: web interface and GUI, file watcher, INDI help, logging,
	 * network interface, events, ping, sync file and INDI profile. Only then is the discovery
	 * layer built and a command run. Several bad or help options end the process through
	 * System.exit instead of throwing.
	 */
	public void init(OptionsHandler parser,boolean passive,boolean cleanUp) throws InitializationException
	{
	  // Registration comes first, so the instance is in the registry even if a later step exits or
	  // throws.
	  identifierString = ProtoSDInstances.register(this);
      SDSConfiguration sdsconfiguration = new SDSConfiguration();
      this.cleanUp = cleanUp;
	  // These locals collect flags for setParameters; the local events shadows the public field,
	  // which init leaves untouched.
	  boolean events = false;
	  boolean inPingMode = false;
	  this.parser = parser;
	  optionValues = parser.getOptionValues();
      OptionValue webint = optionValues.getOption(ProtoSDOptions.WEB_NET_INT_OPTION.getShortOpt());
      String webInterfaceName = null;
      // The web server binds to localhost unless the web interface option names a network
      // interface, in which case that interface's address is used.
      String webaddress = "localhost";
      if(webint!=null)
      {
           webInterfaceName = webint.getValue();
           ProtoNetworkInterface netint = new ProtoNetworkInterface(webInterfaceName);
           webaddress = netint.getInterfaceAddress();
      }
      OptionValue gui = optionValues.getOption(ProtoSDOptions.GUI_OPTION.getShortOpt());
      if(gui != null)
      {
	   try
	   {
		   // The server is created only when the GUI option is present; a failure prints the stack
		   // trace and exits with status 1.
		   engine = WebEngine.getHTTPWebServer(webaddress);
	   }
	   catch(Exception e)
	   {
		   e.printStackTrace();
           System.exit(1);
	   }
	  }

      OptionValue watcher   = optionValues.getOption(ProtoSDOptions.FILE_WATCHER_OPTION.getShortOpt());
	  if(watcher != null)
      {
      try
      {
       // The watcher period stays 500 when the value is missing or not a number, since
       // Long.parseLong throws NumberFormatException for null too; "abc" gives 500, "2000" gives
       // 2000.
       long value = 500;
       try
       {
       value = Long.parseLong(watcher.getValue());
       }
       catch(NumberFormatException e)
       {
           // keep the default period
       }
       // Watcher mode replaces the discovery layer. Later steps skip building a discovery instance
       // and a dynamic cache, and passive is forced on, so no command runs.
       serviceCache = new WatcherServiceCache(this,value);
       watcherMode = true;
 	  }
 	  catch(Exception e)
 	  {
 		   e.printStackTrace();
            System.exit(1);
 	  }

	}

      OptionValue indihelp = optionValues.getOption(ProtoSDOptions.INDI_HELP_OPTION.getShortOpt());
      if (indihelp !=null)
	    {
	        // Prints the INDI profile help and exits with status 0 before any discovery layer is
	        // configured.
	        showINDIInstructionsAndQuit();
	    }
	    // Logging defaults to SEVERE, so with no logging option it stays enabled; setParameters
	    // turns logging off only when the level is Level.OFF.
	    Level loggingLevel=Level.SEVERE;
      OptionValue logging = optionValues.getOption(ProtoSDOptions.LOGGER_OPTION.getShortOpt());
	    if(logging!= null)
	    {
	    	loggingLevel = Logging.toLevel(logging.getValue());
	    }

	    System.out.println("ProtoSD home directory is " + Locations.getHomeProper());

      OptionValue interf = optionValues.getOption(ProtoSDOptions.NET_INT_OPTION.getShortOpt());
      // When no interface option is given, null is passed on to ProtoNetworkInterface, which
      // decides what that means.
      String netName = null;
      if (interf !=null)
	    {
	        netName = interf.getValue();
	    }
	    
	  
      OptionValue eventCollection = optionValues.getOption(ProtoSDOptions.EVENTS_OPTION.getShortOpt());
      if (eventCollection !=null)
	    {	        
	    	events = true;
	    }
      OptionValue ping = optionValues.getOption(ProtoSDOptions.PING_OPTION.getShortOpt());
      if (ping !=null)
      {
    	  // Ping mode turns event collection on and, like watcher mode, later forces passive so no
    	  // command runs.
    	  inPingMode = true;
    	  events = true;
    	  
    	  List options = ping.getValues();
    	  // The first ping value chooses the mode: "receiver" or "sender"; any other first value
    	  // throws InitializationException. With no values the mode stays Both.
    	  Ping.NetMode pingMode = Ping.NetMode.Both;
    	  // A second ping value replaces the period of 1000, and a non-numeric one throws
    	  // NumberFormatException out of init. For example, the values receiver and 250 give
    	  // Receiver mode with period 250.
    	  int pingPeriodicity = 1000;
    	  
    	  if (options.size()>0)
    	  {
        	  String option = (String) options.get(0);
        	  if(option.equals("receiver"))
        		  pingMode = Ping.NetMode.Receiver;
        	  else if (option.equals("sender"))
        		  pingMode = Ping.NetMode.Sender;
        	  else throw new InitializationException("The -e option \"optionally\" has to either have the values: client, server, none, or both");
    	  }
    	  if (options.size()>1)
    	  {
    		  String pingtime = (String) options.get(1);
    		  pingPeriodicity = Integer.parseInt(pingtime);    		  
    	  }
    	  sdsconfiguration.setPingProperties(pingMode, pingPeriodicity);
      }
	    OptionValue sync = optionValues.getOption(ProtoSDOptions.SYNC_OPTION.getShortOpt());
	    if (sync !=null)
	    {
	        // The sync option needs a file name; without one the usage text is shown and the
	        // process exits.
	        synchronizeWithCOREFile = sync.getValue();
	        if(synchronizeWithCOREFile == null)
	            showUsageInstructionsAndQuit();
	    }
	    
	    // mDNS is the default; the INDI option switches to INDI and turns its values into a
	    // Properties profile.
	    String discoverySystemString = MDNS;
      OptionValue discoverySystem   = optionValues.getOption(ProtoSDOptions.INDI_OPTION.getShortOpt());
      Properties keyvals=null;
      if(discoverySystem != null)
      {
          keyvals = new Properties();
          discoverySystemString = INDI;
        List vals = optionValues.getOptionValues(ProtoSDOptions.INDI_OPTION.getShortOpt());
        if(vals!=null)
        {
            String[] keyval = null;
            String pair = null;
            try
            {
                for(Object val : vals)
                {
                    pair = (String)val;
                    // Each value must be key=value. A value without "=" makes keyval[1] throw,
                    // which is reported as a format error and exits with status 1. For "a=b=c"
                    // only "b" is stored under "a".
                    keyval =pair.split("=");
                    keyvals.put(keyval[0],keyval[1]);
                }

            }
            catch(Exception e)
            {
                System.err.println("Fatal: Invalid format for INDI profile : "+vals);
                System.err.println("Format should be key=value with no spaces in between the variable and the equals sign");
                System.err.println("bye ...");
                System.exit(1);            
            }
        }
      }
      try
	  {
	      // Ping and watcher modes force passive whatever the caller passed.
	      if(inPingMode || watcherMode)
	    	  passive = true;
		  // An active endpoint with no command option has nothing to do, so the usage text is
		  // printed and the process exits.
		  if((!(optionValues.hasOption(ProtoSDOptions.BROWSE_OPTION.getShortOpt())))&&
			  (!(optionValues.hasOption(ProtoSDOptions.REGISTER_OPTION.getShortOpt()))) &&
			  (!(optionValues.hasOption(ProtoSDOptions.REGISTER_PROXY_OPTION.getShortOpt())))&&
			  (!(optionValues.hasOption(ProtoSDOptions.LOOKUP_OPTION.getShortOpt())))&&
			   (!passive)
			   )
		  {
			  showUsageInstructionsAndQuit();
		  }

		  if(!watcherMode)
		  {
			  System.out.println("Creating Discovery System ...");
			  if(discoverySystemString.equals(INDI))
			  {
				// update receives the configuration built so far, which holds any ping settings.
				// The key=value profile is applied, and then the INDI configuration replaces
				// sdsconfiguration for every later step.
				INDIConfiguration config = new INDIConfiguration();
				config.update(sdsconfiguration);
                if(keyvals!=null)
                    config.configINDI(keyvals);
				sdsconfiguration = config;
				discoveryInstance = DiscoveryFactory.getNewServiceDiscoveryInstance(DiscoveryFactory.DiscoverySystem.INDI);				
			  }
			  else
			  {
				discoveryInstance = DiscoveryFactory.getNewServiceDiscoveryInstance(DiscoveryFactory.DiscoverySystem.MDNS);
			  }

			  // The discovery instance is given this endpoint before its configuration is set.
			  discoveryInstance.setProtoSD(this);
			  ProtoNetworkInterface net = new ProtoNetworkInterface(netName);
			  
				// Logging is reported as enabled for every level except OFF.
				sdsconfiguration.setParameters(events, loggingLevel != Level.OFF, loggingLevel, true,net);
				discoveryInstance.setSDSConfiguration(sdsconfiguration);
		  }

		  // The hook is installed before the sync wait and any command, so an exit during the wait
		  // still reaches shutdown.
		  Shutdown shutdown = new Shutdown();
		  shutdown.addShutdownListener(this);
		  Runtime.getRuntime().addShutdownHook(shutdown);

		 if(synchronizeWithCOREFile != null)
	      {
	          // Blocks until the file synchronizer finishes; the cache and commands follow only
	          // afterwards.
	          waitForSynchronization(synchronizeWithCOREFile);
	      }

		 // Outside watcher mode the endpoint always gets a dynamic cache, created after the sync
		 // wait; browse and lookup proceed only when the cache is of this type.
		 if(!watcherMode)
			 serviceCache = new DynamicServiceCache(this);

		 // Passive endpoints stop after setup, leaving the discovery layer and cache ready for
		 // later calls from code.
		 if(passive)
		  return;
	      System.out.print("ProtoSD Configured with the following:");
		  System.out.print(sdsconfiguration.toString());

            // Command options are tested in the order browse, register, proxy register, lookup,
            // and only the first one present runs.
            if(optionValues.hasOption(ProtoSDOptions.BROWSE_OPTION.getShortOpt()))
            {
                List vals = optionValues.getOptionValues(ProtoSDOptions.BROWSE_OPTION.getShortOpt());
			    ServiceInfo info = createInfo(Command.BROWSE,vals);
			    System.out.println("Browsing for ..."+info.getServiceType()+" "+info.getDomain());
                browse(info);
            }
            else if(optionValues.hasOption(ProtoSDOptions.REGISTER_OPTION.getShortOpt()))
            {
                List vals = optionValues.getOptionValues(ProtoSDOptions.REGISTER_OPTION.getShortOpt());
			    ServiceInfo info = createInfoEndpoint(Command.REGISTER,vals);
			    register((ServiceInfoEndpoint)info);
            }
          else if(optionValues.hasOption(ProtoSDOptions.REGISTER_PROXY_OPTION.getShortOpt()))
          {
              List vals = optionValues.getOptionValues(ProtoSDOptions.REGISTER_PROXY_OPTION.getShortOpt());
			  ServiceInfo info = createInfoEndpoint(Command.PROXY_REGISTER,vals);
			  proxyRegister((ServiceInfoEndpoint)info);
          }
          else if(optionValues.hasOption(ProtoSDOptions.LOOKUP_OPTION.getShortOpt()))
          {
              List vals = optionValues.getOptionValues(ProtoSDOptions.LOOKUP_OPTION.getShortOpt());
              ServiceInfo info = createInfo(Command.LOOKUP,vals);
              lookup(info);
          }		   

	  }
	  catch(IllegalAccessException e) { e.printStackTrace(); throw new InitializationException(e.toString()); }
	  catch(InstantiationException ex) { ex.printStackTrace(); throw new InitializationException(ex.toString()); }
	  catch(ServiceLifeCycleException sl) { sl.printStackTrace(); throw new InitializationException(sl.toString()); }
	  catch(ServiceInfoException si) { si.printStackTrace(); throw new InitializationException(si.toString()); }

	  return;
	}

	/*
	Starts this endpoint's thread
	*/
	private void advertiseProtoSDResources()
	{
	   start();

	}

	public void run()
  {
  }

	/**
	 * Returns null when no discovery instance exists, for example in watcher mode; shutdown checks
	 * for that before unregistering.
	 */
	public ServiceRegistration getServiceRegistration()
	{
	  if(discoveryInstance != null)
		return discoveryInstance.getServiceRegistration();
	  return null;
	}

	public ServiceDiscovery getServiceDiscovery()
	{
	  if(discoveryInstance != null)
		return discoveryInstance.getServiceDiscovery();
	  return null;
	}
    public String getIdentifierString()
    {
        return identifierString;
    }
    public void addToState(String key,Object value)
    {
        state.put(key,value);
    }
    public Object getFromState(String key)
    {
        return  state.get(key);
    }
    public Object removeFromState(String key)
    {
        return state.remove(key);
    }
    public void setIdentifierString(String identifierString)
    {
        ProtoSDInstances.changeName(this,identifierString);
        this.identifierString = identifierString;
    }
    public int getNumericId()
    {
      return id;
    }
    /**
     * Package-private; equals and hashCode use only this number, so endpoints with the same id are
     * treated as equal.
     */
    void setNumericId(int id)
    {
        this.id = id;
    }
    /**
     * This accessor and the three after it use the discovery instance without a null check, so
     * they need init to have built the layer, which never happens in watcher mode.
     */
    public EventCollection getEventCollection(){
    	return discoveryInstance.getSDSConfiguration().getEventCollection(); 
    }

    public void setEventCollection(EventCollection eventCollection)
    {
    	discoveryInstance.getSDSConfiguration().setEventCollection(eventCollection);
    }
    public DiscoveryInstance getDiscoveryInstance()
    {
        return discoveryInstance;
    }
    public ProtoNetworkInterface getNetworkInterface()
    {
        return discoveryInstance.getSDSConfiguration().getNetworkInterface();
    }
    public InetAddress getNetworkAddress()
    {
      return discoveryInstance.getSDSConfiguration().getNetworkInterface().getInterfaceAddressObj();
    }
    /**
     * Blocks until the synchronizer for the given file has seen it and ended, even when it ended
     * before this waits, retrying after interruptions.
     */
    public static void waitForSynchronization(String fn)
	{
        // A null file name returns at once without setting the initialized flag.
        if(fn == null)
	    return;
	// Thread.join waits on the synchronizer's own monitor and releases it while waiting, so
	// holding that monitor here does not block the synchronizer from ending.
	WaitForFileSynchronizer sync = new WaitForFileSynchronizer(fn);
	boolean waitedGracefully = false;
	do
	{
	    // Any return from join counts as completion; only an interruption loops back to wait
	    // again.
	    synchronized(sync)
	    {
                try
                {
                    sync.join();
                    waitedGracefully = true;
                }
                catch(InterruptedException e)
                {
                    System.err.println("WARNING - whilst waiting for sync on file "+fn+", I was interrupted, err ... trying again ...");
                }
	    }
	}
	while(!waitedGracefully);
	// Set only after a join that was not interrupted; the field is static and so is shared by
	// every endpoint in the JVM.
	syncInitialized = true;
    }

	/**
	 * Browse accepts no values, which gives the defaults, or two or three values, using the first
	 * two as type and domain. Lookup needs exactly three: name, type, domain. For example, browse
	 * with _http._tcp local gives a ServiceInfo with that type and domain and a null name.
	 */
	private ServiceInfo createInfo(Command commandType,List args)
		throws InitializationException, ServiceInfoException
	{
		String name = null;
        String type = null;
        String domain = null;
        String text = null;
		logger.info("Arguments are " + args);
		if(commandType == Command.BROWSE &&args != null && args.size() > 3)
		{
		  // Display usage
		  showUsageInstructionsAndQuit();
		}
		else if(commandType == Command.LOOKUP && (args == null || args.size() != 3))
        {
			// Display usage
			showUsageInstructionsAndQuit();
        }

        if(commandType == Command.BROWSE)
        {
		  if(args != null)
		  {
            if(args.size() < 2)
			  showUsageInstructionsAndQuit();
            type = (String)args.get(0);
            domain = (String)args.get(1);
          }
          else
          {
            System.err.println("WARNING: No type or domain specified, so using defaults of _http._tcp and local...");
            type = "_http._tcp";
            domain = "local";
          }

        }
        else
        {
          // Lookup only gets here with exactly three values, so these indexes are in range.
          name = (String)args.get(0);
          type = (String)args.get(1);
          domain = (String)args.get(2);
        }
		ServiceInfo info = new ServiceInfo(this,name, type, domain);
		return info;
	}

	/**
	 * Register needs at least four values: name, type, domain and port; anything after the port
	 * becomes TXT text. Proxy register needs at least six, the fifth and sixth being a host and an
	 * IP address, one of which must be multicast.
	 */
	private ServiceInfo createInfoEndpoint(Command commandType,List args)
		throws InitializationException, ServiceInfoException
	{
		String name = null;
		String type = null;
		String domain = null;
		int port = -1;
		String text = null;
		String proxyHost = null;
		String proxyIP = null;
		logger.info("Arguments are " + args);
		if(commandType == Command.REGISTER && (args.size() < 4))
		{
		  // Display usage
		  showUsageInstructionsAndQuit();
		}
		else if(commandType == Command.PROXY_REGISTER && (args.size() < 6))
	        {
			// Display usage
			showUsageInstructionsAndQuit();
		}
		{
		  name = (String)args.get(0);
		  type = (String)args.get(1);
		  domain = (String)args.get(2);
		  try
		  {
			// A non-numeric port prints the trace and exits through the usage text; "8888" gives
			// port 8888.
			port = Integer.parseInt((String)args.get(3));
		  }
		  catch(NumberFormatException e)
		  {
			  e.printStackTrace();
			  showUsageInstructionsAndQuit();
		  }

		  if(args.size() > 4)
		  {
		   if(commandType == Command.PROXY_REGISTER)
		   {
		         proxyHost = (String)args.get(4);
				proxyIP = (String) args.get(5);
				String mcaddress = null;
				try
				{
					// The host is checked before the IP, so if both are multicast the host is
					// used. An unresolvable name stops the checks, and with no multicast match the
					// usage text is shown and the process exits.
					if(InetAddress.getByName(proxyHost).isMulticastAddress())
				       mcaddress = proxyHost;
					else if(InetAddress.getByName(proxyIP).isMulticastAddress())
                       mcaddress = proxyIP;
                }
				catch(UnknownHostException e)
				{
				   e.printStackTrace();
				}
				if(mcaddress == null)
				{
					System.out.println("Proxy can only be used for multicast address in nrl-sd...");
					showUsageInstructionsAndQuit();
				}
		      String proxyTxtFieldCommand = (ServiceInfoEndpoint.ENDPOINT_IDENTIFIER+"="+mcaddress).trim();
						if(args.size()>6)
								text = getTextField(args,6) + " " + proxyTxtFieldCommand;
					else
					{
					 	 text = proxyTxtFieldCommand;
					}
			    }
				else
				{ // REGISTER
            		// For plain registration every value after the port becomes TXT text; with
            		// exactly four values text stays null and no TXT field is attached.
            		text = getTextField(args,4);
          	    }
          }
		 }
		
		MDNSTxtField txt = null;
		if(text != null)
			txt = new MDNSTxtField(text.getBytes());

		ServiceInfoEndpoint info = new ServiceInfoEndpoint(this,name, type, domain, port,txt);
		return info;
	}

	public ServiceCache getServiceCache()
	{
            return serviceCache;
    }

	/**
	 * Trims each value from index from onward and joins them with single spaces; [" a=1", "b=2 "]
	 * gives "a=1 b=2".
	 */
	private String getTextField(List args,int from)
	{
	    StringBuffer txtField=new StringBuffer();
	    for(int i = from; i < args.size(); i++)
		{
		  String keyValue = (String)args.get(i);
          txtField.append(keyValue.trim()+" ");
		}
		return txtField.toString().trim();
	}

	private void showUsageInstructionsAndQuit()
	{
	   showUsageInstructionsAndQuit(parser);
	}

	/**
	 * Exits with status 0 even when reached through a parse error.
	 */
	public static void showUsageInstructionsAndQuit(OptionsHandler parser)
	{
	  System.out.println(parser.usage());
	  System.exit(0);
	}

	public void showINDIInstructionsAndQuit()
	{
    	System.out.println("INDI has the following space delimited key/value parameters:\n");
    	System.out.println(ProfileParameters.getInstructions());
    	System.out.println("Examples:\n");
        System.out.println("./proto-sd -B -indi mode=reactive port=6868 cqi=0,100,200");
    	System.out.println("\nWill make a reactive INDI client that queries on port 6868 at times 0, 100ms and 200ms");
    	System.out.println("\n./proto-sd -R VOIPServiceINDI _normvoip._udp local 8888 ServAddr=224.5.6.7 -indi mode=proactive ttl=1000 rai=1000 numra=-1 numscm=0");
    	System.out.println("\nWould start advertising a service proactively every second with a TTL of 1 second until the program exited with no cancellation messages being propataged onto the network when a service is deleted");
    	System.exit(0);
   	}


	/**
	 * Registers service information that would potentially be resolved later on by
	 * the Service Listener.
	 */
	public void register(ServiceInfoEndpoint info)
		throws ServiceLifeCycleException, ServiceInfoException
	{
      // Without a discovery instance registration is skipped quietly. The service is added to
      // services only after the layer accepts it, so a register call that throws leaves the list
      // unchanged.
      if(discoveryInstance == null)
        return;
      System.out.println("Registering service " + info.toString());

        getServiceRegistration().register(info);
		services.add(info);

        System.out.println("Service "+info.getServiceName()+" is registered.");

	}

	/**
	 * Registers proxied service information that would potentially be resolved later on by
	 * the Service Listener.
	 */
	public void proxyRegister(ServiceInfoEndpoint info)
		throws ServiceLifeCycleException, ServiceInfoException
	{
      // Works like register; the proxy details travel only in the TXT field built by
      // createInfoEndpoint.
      if(discoveryInstance == null)
        return;
      System.out.println("Registering service " + info.toString());
      getServiceRegistration().register(info);
	  services.add(info);
	  System.out.println("Service "+info.getServiceName()+" is registered.");
	}

	/**
	 * Starts browsing in the background for the service type.
	 */
	public void browse(ServiceInfo info)
		throws ServiceInfoException
	{
      if(discoveryInstance == null)
        return;
      // Browse needs both a discovery layer and a dynamic cache, so it does nothing in watcher
      // mode. The cache is the listener, and a null domain selects the listener-only overload,
      // which ignores the type.
      if(!(serviceCache instanceof DynamicServiceCache))
          return;

      System.out.println("Browsing for services ...");
	  if(info.getDomain() == null)
        getServiceDiscovery().addServiceListener((DynamicServiceCache)serviceCache);
      else
        getServiceDiscovery().addServiceListener((DynamicServiceCache)serviceCache,info.getServiceType(), info.getDomain());
    }
	/**
	 * Starts browsing for a particular service instance we are trying to find
	 */
	public void lookup(ServiceInfo info)
    		throws ServiceInfoException
	{
	    // Passes the qualified service type, while browse passes the plain type.
	    if(!(serviceCache instanceof DynamicServiceCache))
          return;

      String name = info.getServiceName();
      String type = info.getQualifiedServiceType();
      String domain = info.getDomain();

      System.out.println("Looking for services named " + name + " with type " + type + " in domain " + domain);
      getServiceDiscovery().addServiceListener((DynamicServiceCache)serviceCache, name, type, domain);
    }

  /**
   * Handles any ServiceEventCallbacks that are processed when a new service
   * is added to the network.
   *
   * @param info the discovered service
   */
  public void serviceAdded(ServiceInfo info)
  {
    System.currentTimeMillis();

    System.out.println("ProtoSD: Discovered Service: " + info.getServiceName() + "." + info.getQualifiedServiceType());
    logger.info("ProtoSD: Discovered Service: " + info.getServiceName() + "." + info.getQualifiedServiceType());

  }

  /**
   * Reports a service that has been removed from the network.
   */
  public void serviceRemoved(ServiceInfo info)
  {
    // The time is printed as milliseconds since the epoch.
    long now = System.currentTimeMillis();
    System.out.println("ProtoSD: Removed Service("+now+"): " + info.getServiceName() + "." + info.getQualifiedServiceType());

  }


	/**
	 * Reports a service that has been resolved.
	 */
  public void serviceResolved(ServiceInfoEndpoint info)
  {
    long now = System.currentTimeMillis();
	 System.out.println("ProtoSD: Resolved Service("+now+"): " + info);
    logger.info("ProtoSD: Resolved Service("+now+"): " + info);
  }

	/**
	 * Unregisters all services, cleans up the caches and, when cleaning up,
	 * removes the sync file and runs the CORE demo shutdown script if present.
	 */
	public void shutdown() {

		// Runs from the shutdown hook installed in init. Services are unregistered before the
		// cache and event collection are cleaned up, and a lifecycle failure is only printed, so
		// the remaining cleanup still runs.
		System.out.println("Proto-SD: Ctrl C Detected - Deregistering services ...");
        try
        {
            if(getServiceRegistration() != null)
                getServiceRegistration().unregisterAllServices();
        }
        catch(ServiceLifeCycleException e)
        {
            e.printStackTrace();
        }

		System.out.println("Proto-SD: Ctrl C Detected - Running finalisation ...");
		System.runFinalization();
		if(serviceCache != null)
		    serviceCache.cleanUp();
		// Called on the class, not on this endpoint's configuration, and it runs even when cleanUp
		// is false.
		EventCollection.cleanUp();		

		if(cleanUp)
		{
		    System.out.println("Proto-SD: Ctrl C Detected - Running finalisation ...");

		    if(synchronizeWithCOREFile != null)
		    {
		        // The sync file is removed only when cleanUp is set; the delete result is not
		        // checked.
		        File file = new File(synchronizeWithCOREFile);
		        file.delete();
		    }


			String coreShutdownScript = "/coredemo/scripts/tools/shutdownDemo.sh";

			File file = new File(coreShutdownScript);
			// The script runs through /bin/bash only if it exists at that fixed absolute path; the
			// process is started and not waited for.
			if(file.exists())
			{
				ArrayList programName = new ArrayList();
				programName.add("/bin/bash");
				programName.add(coreShutdownScript);

				ProcessBuilder processBuilder = new ProcessBuilder(programName);

				try {
					processBuilder.start();
				} catch (IOException e) {
					System.err.println("FATAL: Cannot shutdown CORE demo!");
					e.printStackTrace();
				}
			}
    	}
		 System.out.println("Exiting ProtoSD ...");
	 }

	public SDSConfiguration getParameters()
    {
        if(discoveryInstance != null)
            return discoveryInstance.getSDSConfiguration();
        return null;
    }

	/**
	 * Identity rests on the numeric id alone, so two endpoints that never had setNumericId called
	 * both have id 0 and compare equal.
	 */
	public boolean equals(Object o2)
    {
        if (this == o2) return true;
        if (!(o2 instanceof ProtoSD)) return false;

        final ProtoSD protoSD = (ProtoSD) o2;

        if (id != protoSD.id) return false;

        return true;
    }

    public int hashCode()
    {
      return id;
    }

	/**
	 * The constructor does all the work, and main returns straight after, so the JVM stays up only
	 * while non-daemon threads are running.
	 */
	public static void main(String args[]) throws Exception
	{
	    ProtoSD protoSD = new ProtoSD(args);
	}
	
	/**
	 * Selects the argument checks in createInfo and createInfoEndpoint; PROXY_REGISTER adds the
	 * multicast check on the host and IP values.
	 */
	public enum Command {REGISTER,PROXY_REGISTER,BROWSE,LOOKUP}

}
