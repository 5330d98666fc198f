package mil.bravinix.nrl.protosd.config;

/**
 * A command line option: given as -shortOpt or -longOpt, followed by any number of values.
 */
public class Option {

    private final String shortOpt;
    private final String longOpt;
    private final String description;

    public Option(String shortOpt, String longOpt, String description) {
        this.shortOpt = shortOpt;
        this.longOpt = longOpt;
        this.description = description;
    }

    public String getShortOpt() {
        return shortOpt;
    }

    public String getLongOpt() {
        return longOpt;
    }

    public String getDescription() {
        return description;
    }
}
