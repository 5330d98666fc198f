package mil.bravinix.nrl.protosd;

import edu.rendanor.android.discovery.AndroidWebServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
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
import mil.bravinix.nrl.protosd.api.MDNSTxtField;
import mil.bravinix.nrl.protosd.api.ServiceDiscovery;
import mil.bravinix.nrl.protosd.api.ServiceInfo;
import mil.bravinix.nrl.protosd.api.ServiceInfoEndpoint;
import mil.bravinix.nrl.protosd.api.ServiceRegistration;
import mil.bravinix.nrl.protosd.api.exception.InitializationException;
import mil.bravinix.nrl.protosd.api.exception.ServiceInfoException;
import mil.bravinix.nrl.protosd.api.exception.ServiceLifeCycleException;
import mil.bravinix.nrl.protosd.api.imp.DiscoveryInstance;
import mil.bravinix.nrl.protosd.api.imp.INDIConfiguration;
import mil.bravinix.nrl.protosd.api.imp.SDSConfiguration;
import mil.bravinix.nrl.protosd.api.imp.jmdns.JmDNSInstance;
import mil.bravinix.nrl.protosd.config.ArgumentParsingException;
import mil.bravinix.nrl.protosd.config.OptionValue;
import mil.bravinix.nrl.protosd.config.OptionValues;
import mil.bravinix.nrl.protosd.config.OptionsHandler;
import mil.bravinix.nrl.protosd.config.ProtoNetworkInterface;
import mil.bravinix.nrl.protosd.config.ProtoSDOptions;
import mil.bravinix.nrl.protosd.events.EventCollection;
import mil.bravinix.nrl.protosd.events.Ping;
import mil.bravinix.nrl.protosd.events.WaitForFileSynchronizer;
import mil.bravinix.nrl.protosd.net.MulticastSocket;
import mil.bravinix.nrl.protosd.servicecache.DynamicServiceCache;
import mil.bravinix.nrl.protosd.servicecache.ServiceCache;
import mil.bravinix.nrl.protosd.servicecache.WatcherServiceCache;
import mil.bravinix.nrl.protosd.util.Locations;
import mil.bravinix.nrl.protosd.util.Logging;
import mil.bravinix.nrl.protosd.util.Shutdown;
import mil.bravinix.nrl.protosd.util.ShutdownNotification;
import mil.bravinix.nrl.protosd.web.WebEngine;

import org.restlet.Component;
import org.restlet.data.Protocol;

/**
 * The entry point for ProtoSD applications.This class handles the necessary
 * configuration of the underlying discovery mechanisms and the creation of
 * discovery objects: {@link ServiceInfo}s.
 *
 *
 */

public class ProtoSD extends Thread implements ShutdownNotification {
    
    private static final Logger logger = Logger.getLogger(ProtoSD.class.getName());

    
  

    // The collection of services that this ProtoSD
    // is currently advertising
    Vector<ServiceInfoEndpoint> services = new Vector<ServiceInfoEndpoint>();

    /**
     * A Hashtable is synchronized, and it rejects null keys and values with NullPointerException.
     */
    Hashtable<String, Object> state = new Hashtable<String, Object>();
    ServiceCache serviceCache;
    int id; // a unique id handed out by the factory
    String identifierString;

    DiscoveryInstance discoveryInstance;

    // The parser for reading in args passed to ProtoSD
    OptionsHandler parser;
    OptionValues optionValues;

    // Define the known discovery systems - maybe use a Java 1.5
    // enum instead...
    public static String INDI = "indi";
    public static String MDNS = "mdns";

    // Command line parameters
    String synchronizeWithCOREFile = null; // CORE only
    private static boolean syncInitialized = false; // synchronized once?
    boolean watcherMode = false; // CORE only
    ProtoNetworkInterface watcherInterface; // the interface in watcher mode
    boolean cleanUp;

    public boolean loggingEnabled = false; // should we print advertisements when we see them?
    public Level loglevel; // and what is the log level?
    public boolean events; // should we be compiling events for outputting?

    WebEngine engine;
    Component android_web_server;

    /**
     * Only allow construction by other ProtoSD objects
     */
    private ProtoSD() {

    }

    /**
     * Construct a new ProtoSD object from a single String of command line
     * options, split on spaces.
     *
     * @param commandline
     *            a String of command line options.
     * @throws Exception
     *             if there is an error parsing the options or creating the
     *             underlying discovery instance.
     */
    public ProtoSD(String commandline) throws Exception {
        // Splitting on single spaces means repeated spaces produce empty tokens, and quoted values
        // are not kept together.
        this(commandline.split(" "));
    }

    /**
     * Construct a new ProtoSD object which has the same characteristics as the
     * passed ProtoSD object.
     *
     * @param protoSD
     *            the {@link ProtoSD ProtoSD} object to copy the
     *            characteristics of.
     * @throws IllegalAccessException
     *             thrown if the object of class {@link ProtoSD ProtoSD} and
     *             the underlying {@link DiscoveryInstance
     *             DiscoveryInstance} cannot be instantiated. Most likely only
     *             thrown to objects which extend {@link ProtoSD ProtoSD} and
     *             restrict their constructor to only allow private access.
     * @throws InstantiationException
     *             thrown if the object of class {@link ProtoSD ProtoSD} and
     *             the underlying {@link DiscoveryInstance
     *             DiscoveryInstance} cannot be instantiated. Most likely only
     *             thrown to objects which extend {@link ProtoSD ProtoSD} and
     *             restrict their constructor to only allow private access.
     */
    public ProtoSD(ProtoSD protoSD) throws Exception {
        // Only the discovery system type is mirrored and the other instance's configuration is
        // passed on. Services, state, cache and identifier are not taken over, and this
        // constructor neither registers with ProtoSDInstances nor creates a cache, so those stay
        // null.
        DiscoveryInstance inst = protoSD.getDiscoveryInstance();
        // Any instance that is not a JmDNSInstance is treated as INDI.
        if (inst instanceof JmDNSInstance) {
            this.discoveryInstance = DiscoveryFactory
                    .getNewServiceDiscoveryInstance(DiscoveryFactory.DiscoverySystem.MDNS);
        } else {
            this.discoveryInstance = DiscoveryFactory
                    .getNewServiceDiscoveryInstance(DiscoveryFactory.DiscoverySystem.INDI);
        }

        discoveryInstance.setProtoSD(this);
        discoveryInstance.setSDSConfiguration(inst.getSDSConfiguration());
    }

    /**
     * Parse a String array of command line parameters and act on them. This is
     * the entry method for ProtoSD objects.
     * 
     * @param args
     *            an array of Strings denoting command line options.
     * @throws InitializationException
     *             thrown if there is an error creating the underlying
     *             discovery instance.
     * @throws InstantiationException
     *             thrown if there is an error creating the underlying
     *             discovery instance.
     * @throws IllegalAccessException
     *             thrown if there is an error creating the underlying
     *             discovery instance.
     */
    public ProtoSD(String[] args) throws Exception {
        // parse ends in init(parser, false), so this constructor is non-passive: without an action
        // option it prints usage and exits.
        parse(args);
    }

    /**
     * Initialize a new ProtoSD object from already parsed options. A passive
     * ProtoSD does not browse, register or look up anything itself.
     * 
     * @throws InitializationException
     *             thrown if there is an error in the configuration.
     */
    public ProtoSD(OptionsHandler parser, boolean passive)
            throws InitializationException {
        init(parser, passive);
    }

    /**
     * Initialize a new ProtoSD object from already parsed options. A passive
     * ProtoSD does not browse, register or look up anything itself.
     * 
     * @throws InitializationException
     *             thrown if there is an error in the configuration.
     */
    public ProtoSD(OptionsHandler parser, boolean passive, boolean cleanUp)
            throws InitializationException {
        init(parser, passive, cleanUp);
    }

    /**
     * Create a new ProtoSD instance without any services.
     * 
     * @param discoveryInstance
     *            the underlying {@link DiscoveryInstance
     *            DiscoveryInstance} to use for this ProtoSD.
     */
    public ProtoSD(DiscoveryInstance discoveryInstance) {
        // No options are parsed here; the caller supplies the discovery instance together with its
        // configuration.
        this.discoveryInstance = discoveryInstance;
        discoveryInstance.setProtoSD(this);
        this.identifierString = ProtoSDInstances.register(this);
        this.serviceCache = new DynamicServiceCache(this);
    }

    /**
     * Parses a String of command line options and acts on them.
     * 
     * @param commandline
     *            a String of command lines options
     * @throws Exception
     *             if there is an error parsing the args
     */
    public void parse(String commandline) throws Exception {
        parse(commandline.split(" "));
    }

    /**
     * Parses a String array of command line parameters and act on them. This is
     * the entry method for any ProtoSD objects, and should be used if adding
     * your own arguments to the existing set.
     * 
     * @param args
     *            an array of Strings denoting command line options.
     * @throws InitializationException
     *             thrown if there is an error creating the underlying
     *             discovery instance.
     * @throws InstantiationException
     *             thrown if there is an error creating the underlying
     *             discovery instance.
     * @throws IllegalAccessException
     *             thrown if there is an error creating the underlying
     *             discovery instance.
     */
    public void parse(String[] args) throws Exception {

        OptionsHandler parser = new OptionsHandler(ProtoSDOptions.PROTOSD_OPTIONS);

        try {
            // On a parsing error, usage is printed and the process exits with status 0, so init
            // only ever sees a successfully parsed handler.
            parser.parse(args);
        } catch (ArgumentParsingException e) {
            System.out.println("ERROR: " + e.getMessage());
            showUsageInstructionsAndQuit(parser);
        }

        // init reads the parsed values back from the handler.
        init(parser, false);
    }

    public void init(OptionsHandler parser, boolean passive)
            throws InitializationException {
        // The default cleanUp of true makes shutdown delete the sync file and run the shutdown
        // script.
        init(parser, passive, true);
    }

    public void init(OptionsHandler parser, boolean passive, boolean cleanUp)
            throws InitializationException {

        // The instance is registered before any option is checked, so it stays registered even
        // when a later check exits.
        this.identifierString = ProtoSDInstances.register(this);

        SDSConfiguration sdsconfiguration = new SDSConfiguration();

        this.cleanUp = cleanUp;
        boolean events = false;
        boolean inPingMode = false;

        // If we are using indi profile parameters
        Properties keyvals = null;

        this.parser = parser;
        optionValues = parser.getOptionValues();

        OptionValue webint = optionValues.getOption(ProtoSDOptions.WEB_NET_INT_OPTION.getShortOpt());
        String webInterfaceName = null;
        if(webint!=null)
        {
             webInterfaceName = webint.getValue();
        }
        String webaddress = "localhost";
        int port = WebEngine.port;

        boolean gui = optionValues
                .hasOption(ProtoSDOptions.GUI_OPTION.getShortOpt());
        boolean mobile = optionValues
                .hasOption(ProtoSDOptions.MOBILE_OPTION.getShortOpt());

        // Setting both gui and mobile starts neither web server.
        if (gui && !mobile) {
            List args = optionValues.getOptionValues(ProtoSDOptions.GUI_OPTION
                    .getShortOpt());
            if (args != null) {

                if (args.size() > 0) {
                    webInterfaceName = ((String) args.get(0)).trim();
                }
                if (args.size() > 1) {
                    // The second GUI value overrides WebEngine.port. A non-numeric value throws
                    // NumberFormatException rather than InitializationException.
                    port = Integer.parseInt(((String) args.get(1)).trim());
                }

            }
            ProtoNetworkInterface netint = new ProtoNetworkInterface(webInterfaceName);
            webaddress = netint.getInterfaceAddress();

            try {
                // A failure to start the web server ends the process with status 1.
                engine = WebEngine.getHTTPWebServer(webaddress, port);
            } catch (Exception e) {
                e.printStackTrace();
                System.exit(1);
            }

        } else if (!gui && mobile) {
            try {
                android_web_server = new Component();
                // The mobile server always listens on HTTP port 8080, whatever the GUI port.
                android_web_server.getServers().add(Protocol.HTTP, 8080);
                AndroidWebServer server = new AndroidWebServer(this);
                android_web_server.getDefaultHost().attach(server);
                android_web_server.start();
                System.out.println("Starting Webserver...");
            } catch (Exception e) {
                e.printStackTrace();
                System.exit(1);
            }
        }
        // check for watcher option
        OptionValue watcher = optionValues
                .getOption(ProtoSDOptions.FILE_WATCHER_OPTION.getShortOpt());
        if (watcher != null) {
            try {
                long value;
                try {
                    // The watcher value falls back to 500 when it is missing or not a number,
                    // since parseLong(null) also throws NumberFormatException. "2000" gives 2000
                    // and "x" gives 500.
                    value = Long.parseLong(watcher.getValue());
                } catch (NumberFormatException e) {
                    value = 500;
                }
                // Watcher mode replaces the dynamic cache and skips creating a discovery instance,
                // so discoveryInstance stays null. Register returns early, and browse and lookup
                // return because the cache is not a DynamicServiceCache.
                this.serviceCache = new WatcherServiceCache(this, value);
                this.watcherMode = true;
            } catch (Exception e) {
                e.printStackTrace();
                System.exit(1);
            }
        }
        OptionValue indihelp = optionValues
                .getOption(ProtoSDOptions.INDI_HELP_OPTION.getShortOpt());
        if (indihelp != null) {
            // The INDI help exits before any discovery system is created, but after a web server
            // may have been started.
            showINDIInstructionsAndQuit();
        }
        OptionValue logging = optionValues
                .getOption(ProtoSDOptions.LOGGER_OPTION.getShortOpt());
        Level loggingLevel;
        if (logging != null) {
            // Without the logging option the level is SEVERE, which is not OFF, so log saving
            // stays on. Only a value that maps to OFF turns it off.
            loggingLevel = Logging.toLevel(logging.getValue());
        } else {
            //no logging option passed
            loggingLevel = Level.SEVERE;
        }

        System.out.println("ProtoSD home directory is "
                + Locations.getHomeProper());

        OptionValue interf = optionValues
                .getOption(ProtoSDOptions.NET_INT_OPTION.getShortOpt());

        String netName = null;
        if (interf != null) {
            netName = interf.getValue().trim();
        }

        OptionValue mcAddress = optionValues
                .getOption(ProtoSDOptions.MC_NET_INT_OPTION.getShortOpt());
        InetSocketAddress multicastAddress = null;
        if (mcAddress != null) {
            List options = mcAddress.getValues();

            if (options.size() < 1) {
                throw new InitializationException(
                        "The mc option must specify an address");
            }

            String address = (String) options.get(0);
            int mcport = MulticastSocket.DEFAULT_MDNS_MC_PORT;
            if (options.size() > 1) {
                mcport = Integer.parseInt((String) options.get(1));
            }

            try {
                // A host name is resolved here. An unknown host or a non-multicast address becomes
                // an InitializationException.
                InetAddress inetAddress = InetAddress.getByName(address);
                if (!inetAddress.isMulticastAddress())
                    throw new InitializationException(
                            "The mc option must specify a valid multicast address, "
                                    + address + " was provided");

                multicastAddress = new InetSocketAddress(inetAddress, mcport);
            } catch (UnknownHostException e) {
                throw new InitializationException(
                        "Invalid address or port provided, which were address: "
                                + address + " and port: " + mcport);
            }
        }

        OptionValue eventCollection = optionValues
                .getOption(ProtoSDOptions.EVENTS_OPTION.getShortOpt());
        if (eventCollection != null) {
            events = true;
        }

        // Set whether or not we have pings running
        OptionValue ping = optionValues.getOption(ProtoSDOptions.PING_OPTION
                .getShortOpt());
        // Ping mode forces events on and, further down, forces passive mode, so no browse or
        // register action is needed. The defaults are Both and 1000. Only "receiver" or "sender"
        // are accepted as the first value, and any other value throws.
        if (ping != null) {
            // if we're pinging then we want to know about all the services we
            // advertise
            inPingMode = true;
            events = true;
            List options = ping.getValues();

            Ping.NetMode pingMode = Ping.NetMode.Both; // defaults
            int pingPeriodicity = 1000;

            if (options.size() > 0) { // then we have more options
                String option = ((String) options.get(0));
                if (option.equals("receiver")) {
                    pingMode = Ping.NetMode.Receiver;
                } else if (option.equals("sender")) {
                    pingMode = Ping.NetMode.Sender;
                } else {
                    throw new InitializationException(
                            "The -ping option \"optionally\" has to have the value receiver or sender");
                }
            }

            // check for ping time
            if (options.size() > 1) { // then we have more options
                String pingtime = (String) options.get(1);
                // The second ping value is the period. A non-numeric value throws
                // NumberFormatException out of init.
                pingPeriodicity = Integer.parseInt(pingtime);
            }

            sdsconfiguration.setPingProperties(pingMode, pingPeriodicity);
        }

        OptionValue sync = optionValues
                .getOption(ProtoSDOptions.SYNC_OPTION.getShortOpt());
        if (sync != null) {
            synchronizeWithCOREFile = sync.getValue();
            // A sync option given with no file name prints usage and exits.
            if (synchronizeWithCOREFile == null) {
                showUsageInstructionsAndQuit();
            }
        }

        String discoverySystemString = MDNS; // default
        OptionValue discoverySystem = optionValues
                .getOption(ProtoSDOptions.INDI_OPTION.getShortOpt());
        // Any INDI option switches the discovery system from the mDNS default, even with no
        // values. Each value is split on "=": "mode=reactive" stores mode -> reactive, and "a=b=c"
        // stores a -> b with the rest dropped. A value with no "=" throws inside the loop, which
        // prints the format help and exits with status 1.
        if (discoverySystem != null) {
            keyvals = new Properties();
            discoverySystemString = INDI;
            List vals = optionValues
                    .getOptionValues(ProtoSDOptions.INDI_OPTION.getShortOpt());
            if (vals != null) {
                String[] keyval = null;
                String pair = null;
                try {
                    for (Object val : vals) {
                        pair = (String) val;
                        keyval = pair.split("=");
                        keyvals.put(keyval[0], keyval[1]);
                    }
                } catch (Exception e) {
                    System.err
                            .println("Fatal: Invalid format for INDI profile : "
                                    + vals);
                    System.err
                            .println("Format should be key=value with no spaces in between the variable and the equals sign");
                    System.err.println("bye ...");
                    System.exit(1);
                }
            }

        }

        try {

            // Ping and watcher runs are treated as passive, so the action check below does not
            // exit for them.
            if (inPingMode || watcherMode) {
                passive = true;
            }


            // A non-passive run must name at least one of browse, register, proxy register or
            // lookup. Otherwise usage is printed and the process exits with status 0.
            if (!optionValues
                    .hasOption(ProtoSDOptions.BROWSE_OPTION.getShortOpt())
                    && !optionValues
                            .hasOption(ProtoSDOptions.REGISTER_OPTION
                                    .getShortOpt())
                    && !optionValues
                            .hasOption(ProtoSDOptions.REGISTER_PROXY_OPTION
                                    .getShortOpt())
                    && !optionValues
                            .hasOption(ProtoSDOptions.LOOKUP_OPTION
                                    .getShortOpt()) && !passive) {
                showUsageInstructionsAndQuit();
            }

            /*
             * Create discovery system now as occasionally we'll want to do
             * things with it
             */

            if (!watcherMode) {
                System.out.println("Creating Discovery System ...");
                if (discoverySystemString.equals(INDI)) {


                    /*
                     * Set up defaults
                     */

                    INDIConfiguration config = new INDIConfiguration();
                    // The INDI configuration is updated from the settings gathered so far, such as
                    // the ping properties, before configINDI applies the profile key/values. It
                    // then replaces sdsconfiguration, so setParameters below acts on the INDI
                    // configuration.
                    config.update(sdsconfiguration);


                    if (keyvals != null) {
                        config.configINDI(keyvals);
                    }
                    sdsconfiguration = config;
                    discoveryInstance = DiscoveryFactory
                            .getNewServiceDiscoveryInstance(DiscoveryFactory.DiscoverySystem.INDI);
                } else {
                    discoveryInstance = DiscoveryFactory
                            .getNewServiceDiscoveryInstance(DiscoveryFactory.DiscoverySystem.MDNS);
                }

                discoveryInstance.setProtoSD(this);
                ProtoNetworkInterface net = new ProtoNetworkInterface(netName);

                // if there's no logging then don't save logs.


                sdsconfiguration.setParameters(events,
                        loggingLevel != Level.OFF, loggingLevel, true, net, multicastAddress);

                discoveryInstance.setSDSConfiguration(sdsconfiguration);

            } else {
                // The watcher has no discovery instance; the services it reads are shown on this
                // interface.
                watcherInterface = new ProtoNetworkInterface(netName);
            }

            /*
             * Create a shutdown hook - this will be executed if the user
             * pressed CTRL-C
             */

            Shutdown shutdown = new Shutdown();
            shutdown.addShutdownListener(this);
            // Every call to init adds its own hook, passive ones included, so each initialised
            // ProtoSD runs its own shutdown. Calling init twice on one object registers it twice.
            Runtime.getRuntime().addShutdownHook(shutdown);

            if (synchronizeWithCOREFile != null) {
                // The hook is registered before this blocking wait, so Ctrl-C during the wait
                // still runs shutdown.
                waitForSynchronization(synchronizeWithCOREFile);
            }

            if (!watcherMode) {
                // The dynamic cache is created only after the sync wait; in watcher mode the cache
                // built earlier is kept.
                serviceCache = new DynamicServiceCache(this);
            }

            // A passive instance returns here with its cache and shutdown hook in place but
            // nothing browsed, registered or looked up.
            if (passive) {
                return;
            }
            System.out.print("ProtoSD Configured with the following:");
            System.out.print(sdsconfiguration.toString());

            // Only the first action present runs, in the order browse, register, proxy register,
            // lookup. Any other action options are ignored.
            if (optionValues
                    .hasOption(ProtoSDOptions.BROWSE_OPTION.getShortOpt())) {
                List vals = optionValues
                        .getOptionValues(ProtoSDOptions.BROWSE_OPTION
                                .getShortOpt());
                ServiceInfo info = createInfo(Command.BROWSE, vals);
                System.out.println("Browsing for ..." + info.getServiceType()
                        + " " + info.getDomain());

                browse(info);

            } else if (optionValues
                    .hasOption(ProtoSDOptions.REGISTER_OPTION.getShortOpt())) {
                List vals = optionValues
                        .getOptionValues(ProtoSDOptions.REGISTER_OPTION
                                .getShortOpt());
                ServiceInfo info = createInfoEndpoint(Command.REGISTER, vals);
                register((ServiceInfoEndpoint) info);

            } else if (optionValues
                    .hasOption(ProtoSDOptions.REGISTER_PROXY_OPTION
                            .getShortOpt())) {
                List vals = optionValues.getOptionValues(ProtoSDOptions.REGISTER_PROXY_OPTION.getShortOpt());
                ServiceInfo info = createInfoEndpoint(Command.PROXY_REGISTER, vals);
                proxyRegister((ServiceInfoEndpoint) info);
            } else if (optionValues
                    .hasOption(ProtoSDOptions.LOOKUP_OPTION.getShortOpt())) {
                List vals = optionValues
                        .getOptionValues(ProtoSDOptions.LOOKUP_OPTION
                                .getShortOpt());
                ServiceInfo info = createInfo(Command.LOOKUP, vals);
                lookup(info);
            }
        } catch (IllegalAccessException ex) {
            ex.printStackTrace();
            throw new InitializationException(ex.toString());
        } catch (InstantiationException iex) {
            iex.printStackTrace();
            throw new InitializationException(iex.toString());
        } catch (ServiceLifeCycleException sl) {
            sl.printStackTrace();
            throw new InitializationException(sl.toString());
        } catch (ServiceInfoException si) {
            si.printStackTrace();
            throw new InitializationException(si.toString());
        }

    }

    private void advertiseProtoSDResources() {
        start();
    }

    @Override
    public void run() {

    }

    /**
     * Get an object for dealing with all of the details involved in
     * registrations, that is, {@link ServiceInfoEndpoint
     * ServiceInfoEndPoint}s.
     *
     * @return a {@link ServiceRegistration ServiceRegistration} object to allow
     *         for registrations of and changes to {@link ServiceInfoEndpoint
     *         ServiceInfoEndPoint}s.
     */
    public ServiceRegistration getServiceRegistration() {
        // This returns null whenever there is no discovery instance, as in watcher mode or after
        // construction from a null instance.
        if (discoveryInstance != null) {
            return discoveryInstance.getServiceRegistration();
        }
        return null;
    }

    /**
     * Get an object for dealing with all of the details involved in lookups,
     * that is, {@link ServiceInfo ServiceInfo}s
     * 
     * @return a {@link ServiceDiscovery ServiceDiscovery} object to allow for
     *         lookups of {@link ServiceInfo ServiceInfo}s.
     */
    public ServiceDiscovery getServiceDiscovery() {
        if (discoveryInstance != null) {
            return discoveryInstance.getServiceDiscovery();
        }
        return null;
    }

    /**
     * Get the unique name identifier for this ProtoSD object.
     * 
     * @return a unique id to identifier String for this ProtoSD.
     */
    public String getIdentifierString() {
        return identifierString;
    }

    public void addToState(String key, Object value) {
        state.put(key, value);
    }

    public Object getFromState(String key) {
        return state.get(key);
    }

    public Object removeFromState(String key) {
        return state.remove(key);
    }

    /**
     * Sets the identifier for this ProtoSD object and changes the key
     * mapped for this object in the registered instances.
     * @param identifierString the new descriptive name for this
     *            {@link ProtoSD ProtoSD}to use..
     */
    public void setIdentifierString(String identifierString) {
        ProtoSDInstances.changeName(this, identifierString);
        this.identifierString = identifierString;
    }

    /**
     * Get this {@link ProtoSD ProtoSD}'s unique numeric identifier.
     * 
     * @return the identification number of this ProtoSD. It is unique to this
     *         instantiation of ProtoSD, that is, a different ProtoSD instance
     *         would have a different identification number.
     */
    public int getNumericId() {
        return id;
    }

    /**
     * Set the unique numeric ID for this ProtoSD object. This is generally only
     * ever done by a factory, and a unique key of some kind should be
     * determined by each factory implementation. The invariant is that no
     * ProtoSD object generated with a subclass of the {@link ProtoSD
     * ProtoSD} class will have the same id.
     * 
     * @param id
     *            the new unique id key of this ProtoSD object.
     */
    void setNumericId(int id) {
        // equals and hashCode both depend on id, so changing it while the object is held in a hash
        // set or map makes the object unfindable there.
        this.id = id;
    }

    public EventCollection getEventCollection() {
        // This returns null only when there is no discovery instance; otherwise it reads from that
        // instance's configuration.
        return (discoveryInstance == null) ? null : discoveryInstance.getSDSConfiguration()
                .getEventCollection();
    }

    public void setEventCollection(EventCollection eventCollection) {
        if (discoveryInstance != null) {
            discoveryInstance.getSDSConfiguration().setEventCollection(
                    eventCollection);
        }
    }

    /**
     * Get the underlying discovery system being used in this ProtoSD object.
     * 
     * @return a {@link DiscoveryInstance DiscoveryInstance} used by this
     *         ProtoSD. If none is being used, then this will be null.
     */
    public DiscoveryInstance getDiscoveryInstance() {
        return discoveryInstance;
    }

    public ProtoNetworkInterface getNetworkInterface() {
        return (discoveryInstance == null) ? watcherInterface : discoveryInstance.getSDSConfiguration()
                .getNetworkInterface();
    }

    public InetAddress getNetworkAddress() {
        return (discoveryInstance == null) ? null : discoveryInstance.getSDSConfiguration()
                .getNetworkInterface().getInterfaceAddressObj();
    }

    /**
     * Static, so it may be called before any instance exists; a null file name returns at once. An
     * interruption only prints a warning and waits again. The method returns once the synchronizer
     * has seen the file and ended, even when it ended before this waits, and the interrupt status
     * is not restored.
     */
    public static void waitForSynchronization(String fn) {
        if (fn == null) {
            return;
        }
        WaitForFileSynchronizer sync = 
		new WaitForFileSynchronizer(fn);
	boolean waitedGracefully = false;
	do {
	    synchronized(sync) {
		try {
	            sync.join();
		    waitedGracefully = true;		
		} catch (InterruptedException e) {
		    System.err.println("WARNING - whilst waiting for sync on file " + fn + ", I was interrupted, err ... trying again ...");
		}
	    }
	} while (!waitedGracefully);

	syncInitialized = true;
    }

    /**
     * Create a {@link ServiceInfo ServiceInfo} object for the command specified
     * in the command type.
     * 
     * @param commandType
     *            the command type to create this {@link ServiceInfo
     *            ServiceInfo} for. Currently, only {@link Command
     *            Command.BROWSE} and {@link Command Command.LOOKUP} are
     *            supported.
     * @param args
     *            the arguments for this {@link ServiceInfo ServiceInfo}. They
     *            should be either; TYPE DOMAIN for a BROWSE command or NAME
     *            TYPE DOMAIN for a LOOKUP command.
     * @return a {@link ServiceInfo ServiceInfo} object which corresponds to the
     *         specified command.
     * @throws InitializationException
     */
    private ServiceInfo createInfo(Command commandType, List args)
            throws InitializationException, ServiceInfoException {
        // BROWSE accepts null values and then uses _http._tcp in local. Otherwise it needs 2 or 3
        // values, uses the first two, and exits on fewer or more. LOOKUP reads name, type and
        // domain, and exits on any other number of values.
        String name = null;
        String type = null;
        String domain = null;
        logger.info("Arguments are " + args);
        // Check args
        if (commandType == Command.BROWSE && args != null && args.size() > 3) {
            showUsageInstructionsAndQuit();
        } else if (commandType == Command.LOOKUP && (args == null || args.size() != 3)) {
            showUsageInstructionsAndQuit();
        }

        /*
         * Browse command needs only two args, in the form TYPE DOMAIN.
         */
        if (commandType == Command.BROWSE) {
            if (args != null) {
                if (args.size() < 2) {
                    showUsageInstructionsAndQuit();
                }

                type = (String) args.get(0);
                domain = (String) args.get(1);
            } else {
                System.err
                        .println("WARNING: No type or domain specified, so using defaults of _http._tcp and local...");
                type = "_http._tcp";
                domain = "local";
            }
        } else {
            name = (String) args.get(0);
            type = (String) args.get(1);
            domain = (String) args.get(2);
        }

        // For a browse the name stays null.
        return new ServiceInfo(this, name, type, domain);
    }

    /**
     * Create a {@link ServiceInfo ServiceInfo} object for the command specified
     * in the command type.
     * 
     * @param commandType
     *            the command type to create this {@link ServiceInfo
     *            ServiceInfo} for. Currently, only {@link Command
     *            Command.REGISTER} and {@link Command Command.PROXY_REGISTER}
     *            are supported.
     * @param args
     *            the arguments for this {@link ServiceInfo ServiceInfo}. For
     *            normal registrations, they should be in the form NAME TYPE
     *            DOMAIN PORT KEY1=VALUE1 ... and for Proxy Registrations NAME
     *            TYPE DOMAIN PORT PROXY_HOST PROXY_IP KEY1=VALUE1
     *            KEY_2=VALUE2 ...
     * @return a {@link ServiceInfoEndpoint ServiceInfoEndpoint} built from
     *         the arguments.
     * @throws InitializationException
     */
    private ServiceInfo createInfoEndpoint(Command commandType, List args)
            throws InitializationException, ServiceInfoException {

        // REGISTER needs at least 4 values and PROXY_REGISTER at least 6, or usage is shown. A
        // non-numeric port also exits. "Svc _x._udp local 8888 a=1 b=2" registers port 8888 with
        // text "a=1 b=2".
        String name = null;
        String type = null;
        String domain = null;
        int port = -1;
        String text = null; // Text field of MDNS advertisement
        String proxyName = null;
        String proxyIP = null;

        logger.info("Arguments are " + args);
        // Check args
        if (commandType == Command.REGISTER && args.size() < 4) {
            showUsageInstructionsAndQuit();
        } else if (commandType == Command.PROXY_REGISTER && args.size() < 6) {
            showUsageInstructionsAndQuit();
        }

        // We have a name, type, domain, and port at least
        name = (String) args.get(0);
        type = (String) args.get(1);
        domain = (String) args.get(2);

        // Check that port is an int
        try {
            port = Integer.parseInt((String) args.get(3));
        } catch (NumberFormatException e) {
            e.printStackTrace();
            showUsageInstructionsAndQuit();
        }

        if (args.size() > 4) { // we have something in the text field ...

            // A proxy registration needs one of values 5 and 6 to be a multicast address, and the
            // name is tested before the IP. If the name cannot be resolved, the exception skips
            // the IP test, mcaddress stays null and usage is shown. The multicast address is
            // appended to the text as ENDPOINT_IDENTIFIER=address, after any extra key/value
            // fields.
            if (commandType == Command.PROXY_REGISTER) { // we have to make
                // some changes for
                // proxy registrations
                // multicast address -> unicast address
                proxyName = (String) args.get(4);
                proxyIP = (String) args.get(5);

                String mcaddress = null;
                try {
                    if (InetAddress.getByName(proxyName).isMulticastAddress()) {
                        mcaddress = proxyName;
                    } else if (InetAddress.getByName(proxyIP)
                            .isMulticastAddress()) {
                        mcaddress = proxyIP;
                    }
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }

                if (mcaddress == null) { // Unicast to unicast proxies won't be
                    // catered for

                    System.out
                            .println("Proxy can only be used for multicast address in nrl-sd...");
                    showUsageInstructionsAndQuit();
                }

                String proxyTxtFieldCommand = (ServiceInfoEndpoint.ENDPOINT_IDENTIFIER + "=" + mcaddress)
                        .trim();

                if (args.size() > 6) {

                    text = getTextField(args, 6) + " " + proxyTxtFieldCommand;
                } else {
                    text = proxyTxtFieldCommand;
                }
            } else {
                text = getTextField(args, 4);
            }


        }

        MDNSTxtField txt = null;
        if (text != null) {
            // The text is encoded with the platform default charset.
            txt = new MDNSTxtField(text.getBytes());
        }
        return new ServiceInfoEndpoint(this, name, type,
                domain, port, txt);
    }

    public ServiceCache getServiceCache() {
        return serviceCache;
    }

    /**
     * Values from index "from" onward are trimmed and joined with single spaces: [" a=1", "b=2 "]
     * gives "a=1 b=2". It returns an empty string when from is at or past the end.
     */
    private String getTextField(List args, int from) {
        StringBuffer txtField = new StringBuffer();
        for (int i = from; i < args.size(); i++) {
            String keyValue = (String) args.get(i);

            txtField.append(keyValue.trim() + " ");
        }

        return txtField.toString().trim();
    }

    /**
     * Print usage instructions to the command line and exit.
     */
    private void showUsageInstructionsAndQuit() {
        showUsageInstructionsAndQuit(parser);
    }

    /**
     * The process exits with status 0, including when this is reached because of bad input.
     */
    public static void showUsageInstructionsAndQuit(OptionsHandler parser) {
        System.out.println(parser.usage());
        System.exit(0);
    }

    /**
     * Display a description of the INDI options available for this ProtoSD
     * Companion object.
     */
    public void showINDIInstructionsAndQuit() {
        System.out
                .println("INDI has the following space delimited key/value parameters:\n");
        System.out.println(ProfileParameters.getInstructions());

        System.out.println("Examples:\n");
        System.out
                .println("./proto-sd -B _normvoip._udp local 8888 -indi mode=reactive cqi=0,1000,2000");
        System.out
                .println("\nWill make a reactive INDI client that queries using port 6868 at times 0, 1000ms and 2000ms");
        System.out
                .println("\n./proto-sd -R VOIPServiceINDI _normvoip._udp local 8888 ServAddr=224.5.6.7 -indi mode=proactive ttl=1000 rai=1000 numra=-1 numscm=0");
        System.out
                .println("\nWould start advertising a service proactively every second with a TTL of 1 second until the program exited (number of readvertisements = -1 meansrepeat forever) with no cancellation messages being propataged onto the network when a service is deleted");

        System.exit(0);
    }

    /*
     * The following methods are the interface to ProtoSD's service discovery
     * methods, that is registration, advertisements, and lookups.
     * 
     * These are used by command line arguments via the parse method. They are
     * also the methods which are likely to be used by test harnesses using a
     * ProtoSD instance (A basic test harness might create a ProtoSD object and
     * then invoke multiple registrations and check if they were all resolved).
     */

    /**
     * Register the passed {@link ServiceInfoEndpoint ServiceInfoEndpoint} so
     * that it will be resolvable when requests are made for matching
     * {@link ServiceInfo ServiceInfo}s.
     * 
     * @param info
     *            the {@link ServiceInfoEndpoint ServiceInfoEndpoint} to
     *            register.
     * @throws ServiceLifeCycleException
     * @throws ServiceInfoException
     */
    public void register(ServiceInfoEndpoint info)
            throws ServiceLifeCycleException, ServiceInfoException {
        // This silently does nothing when there is no discovery instance. The endpoint joins
        // services only after register returns without throwing.
        if (discoveryInstance == null) {
            return;
        }
        getServiceRegistration().register(info);
        services.add(info);
        System.out.println("Service " + info.getServiceName() + " is registered.");
    }

    /**
     * This follows the same path as register; the proxy details travel in the TXT field built by
     * createInfoEndpoint.
     */
    public void proxyRegister(ServiceInfoEndpoint info)
            throws ServiceLifeCycleException, ServiceInfoException {
        if (discoveryInstance == null) {
            return;
        }
        getServiceRegistration().register(info);
        services.add(info);
        System.out.println("Service " + info.getServiceName() + " is registered.");
    }

    /**
     * Initiate a browse for the {@link ServiceInfo ServiceInfo} specified and
     * listen for all subsequent advertisements for that service type.
     * 
     * @param info
     *            the {@link ServiceInfo ServiceInfo} to browse for.
     * @throws ServiceInfoException
     */
    public void browse(ServiceInfo info) throws ServiceInfoException {
        if (discoveryInstance == null) {
            return;
        }
        // Browsing needs the dynamic cache as listener, so in watcher mode it returns silently. A
        // null domain listens without a type or domain filter.
        if (!(serviceCache instanceof DynamicServiceCache)) {
            return;
        }
        System.out.println("Browsing for services ...");

        if (info.getDomain() == null) {
            getServiceDiscovery().addServiceListener(
                    (DynamicServiceCache) serviceCache);
        } else {
            getServiceDiscovery().addServiceListener(
                    (DynamicServiceCache) serviceCache,
                    info.getServiceType(), info.getDomain());
        }
    }

    /**
     * Initiate a lookup for the {@link ServiceInfo ServiceInfo} specified.
     * 
     * @param info
     *            the {@link ServiceInfo ServiceInfo} to lookup.
     * @throws ServiceInfoException
     */
    public void lookup(ServiceInfo info) throws ServiceInfoException {

        // Lookup checks only the cache type and not the discovery instance. Like browse it passes
        // getServiceType, which the listener qualifies with the domain.
        if(!(serviceCache instanceof DynamicServiceCache)){
            return ;
        }

        String name = info.getServiceName();
        String type = info.getServiceType();
        String domain = info.getDomain();

        System.out.println("Looking for services named " + name + " with type "
                + type + " in domain " + domain);

        getServiceDiscovery().addServiceListener(((DynamicServiceCache) serviceCache),
                name, type, domain);
    }

    /**
     * Callback notifying this ProtoSD that a new {@link ServiceInfo
     * ServiceInfo} has been advertised on the network that matches the
     * listen criteria of the ProtoSD (that is by lookup or browse).
     * 
     * @param info
     *            the newly discovered {@link ServiceInfo ServiceInfo}
     */
    public void serviceAdded(ServiceInfo info) {
        System.out.println("ProtoSD: Discovered Service: " + info.getServiceName()
                + "." + info.getQualifiedServiceType());
        logger.info("ProtoSD: Discovered Service: " + info.getServiceName()
                + "." + info.getQualifiedServiceType());

    }

    /**
     * Callback notifying this ProtoSD that a {@link ServiceInfo ServiceInfo}
     * that was advertised on the network has been removed from the network on
     * which this ProtoSD object exists.
     *
     * @param info
     *            the {@link ServiceInfo ServiceInfo} that was just removed.
     */
    public void serviceRemoved(ServiceInfo info) {
        long now = System.currentTimeMillis();
        System.out.println("ProtoSD: Removed Service(" + now + "): "
                + info.getServiceName() + "."
                + info.getQualifiedServiceType());
    }

    /**
     * Callback notifying this ProtoSD that a {@link ServiceInfoEndpoint
     * ServiceInfoEndpoint} was just resolved. This is never called for
     * {@link ServiceInfo ServiceInfo} objects which are not an extention of
     * {@link ServiceInfoEndpoint ServiceInfoEndpoint}
     * 
     * @param info
     */
    public void serviceResolved(ServiceInfoEndpoint info) {
        long now = System.currentTimeMillis();
        System.out.println("ProtoSD: Resolved Service(" + now + "): " + info);
        logger.info("ProtoSD: Resolved Service(" + now + "): " + info);
    }

    /**
     * Callback which deregisters all advertisements and cleans up the
     * service cache, events and web server on shutdown.
     */
    @Override
    public void shutdown() {

        System.out
                .println("Proto-SD: Ctrl C Detected - Deregistering services ...");
        try {

            // Services are unregistered only when the instance has an mDNS implementation. A
            // failure is printed and the remaining cleanup still runs.
            if (discoveryInstance != null) {
                if (discoveryInstance.getMdnsImp() != null) {
                    discoveryInstance.getServiceRegistration()
                            .unregisterAllServices();
                }
            }
        } catch (ServiceLifeCycleException e) {

            e.printStackTrace();
        }
        System.out.println("Proto-SD: Ctrl C Detected - Running finalisation ...");
        System.runFinalization();

        if (serviceCache != null) {
            serviceCache.cleanUp();
        }

        // This cleanup is static, so it acts for every ProtoSD in the process, not just this one.
        // Only an instance that collects events runs it: loading EventCollection clears the event
        // files, which other processes may be writing.
        if (getEventCollection() != null) {
            EventCollection.cleanUp();
        }



        // Only with cleanUp set, which is the default through init(parser, passive), are the sync
        // file deleted and the shutdown script run.
        if (cleanUp) {
            System.out.println("Proto-SD: Ctrl C Detected - Running finalisation ...");

            if (synchronizeWithCOREFile != null) {
                File file = new File(synchronizeWithCOREFile);
                // The result of the delete is ignored, so a missing file is not an error.
                file.delete();
            }

            String coreShutdownScript = "/coredemo/scripts/tools/shutdownDemo.sh";
            File file = new File(coreShutdownScript);
            if (file.exists()) {
                // there must be a CORE script, so let's run it ...
                ArrayList programName = new ArrayList();
                programName.add("/bin/bash");
                programName.add(coreShutdownScript);
                ProcessBuilder processBuilder = new ProcessBuilder(programName);
                try {
                    // The script is started but not waited for.
                    processBuilder.start();
                } catch (IOException e) {
                    System.err.println("FATAL: Cannot shutdown CORE demo!");
                    e.printStackTrace();
                }
            }
        }


        try {
            // Only the mobile web server is stopped here. A failure to stop it prints the trace
            // and calls System.exit(1).
            if (android_web_server != null) {
                android_web_server.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
        System.out.println("Exiting ProtoSD ...");

    }

    /**
     * Convenience method for getting the parameters of this ProtoSD.
     * 
     * @return the underlying {@link DiscoveryInstance DiscoveryInstance}'s
     *         {@link SDSConfiguration DiscoveryInstanceConfiguration}.
     */
    public SDSConfiguration getParameters() {
        if (discoveryInstance != null) {
            return discoveryInstance.getSDSConfiguration();
        } else {
            return null;
        }
    }

    /*
     * The following two methods - equals() and hashCode() are for Java sets;
     * particularly so that we can store ProtoSD objects in sets and perform
     * basic set operations upon the objects (like equality and inclusion).
     * 
     * Basically, ProtoSD, its equality measured by the id, which is unique to
     * every ProtoSD object.
     */

    /**
     * This method shouldn't be overwritten in objects that extend ProtoSD. It
     * specifies strict equality, and essentially states that two objects are
     * the same object if and only if they have the same ID. This is for set
     * operations within a test harness - so that comparisons of ProtoSD objects
     * can be done and stored in sets.
     * 
     * @param o
     *            the object to test for id equality.
     * @return true if o is a ProtoSD object (or subtype) and has the same id
     *          as this object. Returns false otherwise.
     */
    @Override
    public boolean equals(Object o) {

        // Equality is by id alone. Two objects that were never given an id both have 0 and compare
        // equal.
        if (this == o) {
            return true;
        }
        if (!(o instanceof ProtoSD)) {
            return false;
        }

        final ProtoSD protoSD = (ProtoSD) o;

        if (this.id != protoSD.id) {
            return false;
        }

        return true;
    }

    /**
     * Handy for sets; simply return this ProtoSD's id. Unique to this instance
     * objects.
     * 
     * @return an int unique to this ProtoSD.
     */
    @Override
    public int hashCode() {
        return id;
    }

    /**
     * BROWSE and LOOKUP are built by createInfo, and REGISTER and PROXY_REGISTER by
     * createInfoEndpoint.
     */
    public enum Command {
        REGISTER, PROXY_REGISTER, BROWSE, LOOKUP
    }

    public static void main(String[] args) throws Exception {
        // All of the work happens inside the constructor.
        new ProtoSD(args);
    }

}
