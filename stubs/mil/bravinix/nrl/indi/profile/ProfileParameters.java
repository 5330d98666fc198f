package mil.bravinix.nrl.indi.profile;

/**
 * Stand-in for the INDI library's profile parameters (see INDI): the short names that the -indi
 * key=value pairs use, and the display names.
 */
public enum ProfileParameters {
    ClientQueryIntervals("cqi", "Client_Query_Interval", "comma separated times (ms) at which a client queries"),
    AdvertLifetime("ttl", "Advert_Time_To_Live", "lifetime of an advert (ms)"),
    ReadvertisementInterval("rai", "Readvertisement_Interval", "time between readvertisements (ms)"),
    SendWaitInterval("swi", "Send_Wait_Interval", "time an opportunistic cache waits before relaying (ms)"),
    Port("port", "Port", "the port INDI uses"),
    NumReadvertisements("numra", "Number_Of_Readvertisements", "number of readvertisements, -1 for ever"),
    ServiceCancelInterval("sci", "Service_Cancel_Interval", "time between service cancel messages (ms)"),
    NumServiceCancelMessages("numscm", "Number_Of_Service_Cancel_Messages", "number of cancel messages sent when a service goes"),
    LoopBack("loopback", "Network_Loopback", "true to see this host's own adverts"),
    Duplicates("duplicates", "Allow_Duplicate_Adverts", "true to report duplicate adverts");

    private final String shortName;
    private final String longName;
    private final String description;

    ProfileParameters(String shortName, String longName, String description) {
        this.shortName = shortName;
        this.longName = longName;
        this.description = description;
    }

    public String getShortName() {
        return shortName;
    }

    public String getLongName() {
        return longName;
    }

    public static String getInstructions() {
        StringBuffer buf = new StringBuffer("mode=reactive|proactive|oppcache: the INDI profile\n");
        for (ProfileParameters parameter : values()) {
            buf.append(parameter.shortName).append("=value: ").append(parameter.description).append('\n');
        }
        return buf.toString();
    }
}
