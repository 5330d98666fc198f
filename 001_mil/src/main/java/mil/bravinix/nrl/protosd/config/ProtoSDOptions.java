package mil.bravinix.nrl.protosd.config;

/**
 * The command line options of ProtoSD. Each is given as -short or -long, followed by its values.
 */
public class ProtoSDOptions {

    public static final Option BROWSE_OPTION = new Option("B", "browse",
            "[type domain]: browses for services of the type in the domain (default _http._tcp local)");
    public static final Option REGISTER_OPTION = new Option("R", "register",
            "name type domain port [key=value ...]: registers a service with its TXT pairs");
    public static final Option REGISTER_PROXY_OPTION = new Option("P", "proxy-register",
            "name type domain port proxyHost proxyIP [key=value ...]: registers a service for a multicast endpoint (host or IP)");
    public static final Option LOOKUP_OPTION = new Option("L", "lookup",
            "name type domain: looks up the named service");
    public static final Option INDI_OPTION = new Option("indi", "indi",
            "[key=value ...]: uses INDI instead of mDNS, with the given profile parameters");
    public static final Option INDI_HELP_OPTION = new Option("indihelp", "indi-help",
            "prints the INDI profile parameters");
    public static final Option NET_INT_OPTION = new Option("i", "interface",
            "name|address: the network interface to discover on");
    public static final Option WEB_NET_INT_OPTION = new Option("wi", "web-interface",
            "name|address: the network interface the web interface listens on (default localhost)");
    public static final Option GUI_OPTION = new Option("gui", "gui",
            "[interface [port]]: starts the web interface");
    public static final Option MOBILE_OPTION = new Option("mobile", "mobile",
            "starts the mobile REST server on port 8080");
    public static final Option MC_NET_INT_OPTION = new Option("mc", "multicast",
            "address [port]: the multicast group used through the socket rewriting agent");
    public static final Option LOGGER_OPTION = new Option("l", "log",
            "level: the log level (OFF, SEVERE, WARNING, INFO, FINE, ...)");
    public static final Option EVENTS_OPTION = new Option("e", "events",
            "writes discovery and packet events to CSV files");
    public static final Option PING_OPTION = new Option("ping", "ping",
            "[receiver|sender [periodMs]]: sends or receives pings (both by default), with events on");
    public static final Option SYNC_OPTION = new Option("sync", "sync",
            "file: waits until the file exists before starting, and removes it at shutdown");
    public static final Option FILE_WATCHER_OPTION = new Option("w", "watcher",
            "[periodMs]: shows the services that other ProtoSD processes on this host write to their .services files");

    public static Option[] PROTOSD_OPTIONS = { BROWSE_OPTION, REGISTER_OPTION,
            REGISTER_PROXY_OPTION, LOOKUP_OPTION, INDI_OPTION, INDI_HELP_OPTION, NET_INT_OPTION,
            WEB_NET_INT_OPTION, GUI_OPTION, MOBILE_OPTION, MC_NET_INT_OPTION, LOGGER_OPTION,
            EVENTS_OPTION, PING_OPTION, SYNC_OPTION, FILE_WATCHER_OPTION };
}
