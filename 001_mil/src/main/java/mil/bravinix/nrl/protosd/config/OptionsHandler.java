package mil.bravinix.nrl.protosd.config;

/**
 * Parses a command line against a set of options. An option is a token of one or two dashes
 * followed by an option's short or long name; every following token up to the next option is one
 * of its values. Empty tokens are skipped, and a token that reads as a negative number is a value.
 */
public class OptionsHandler {

    private final Option[] options;
    private OptionValues optionValues = new OptionValues();

    public OptionsHandler(Option[] options) {
        this.options = options;
    }

    public OptionValues parse(String[] args) throws ArgumentParsingException {
        OptionValues values = new OptionValues();
        OptionValue current = null;
        for (String arg : args) {
            if (arg == null || arg.trim().length() == 0) {
                continue;
            }
            arg = arg.trim();
            if (arg.startsWith("-") && !isNumber(arg)) {
                Option option = find(arg.startsWith("--") ? arg.substring(2) : arg.substring(1));
                if (option == null) {
                    throw new ArgumentParsingException("Unknown option " + arg);
                }
                current = values.options.get(option.getShortOpt());
                if (current == null) {
                    current = new OptionValue();
                    values.options.put(option.getShortOpt(), current);
                }
            } else if (current == null) {
                throw new ArgumentParsingException("Value " + arg + " given before any option");
            } else {
                current.getValues().add(arg);
            }
        }
        optionValues = values;
        return values;
    }

    private Option find(String name) {
        for (Option option : options) {
            if (name.equals(option.getShortOpt()) || name.equals(option.getLongOpt())) {
                return option;
            }
        }
        return null;
    }

    private static boolean isNumber(String arg) {
        try {
            Double.parseDouble(arg);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * @return the values of the last parse, empty before any parse
     */
    public OptionValues getOptionValues() {
        return optionValues;
    }

    public String usage() {
        StringBuffer usage = new StringBuffer("Usage: ProtoSD [options], where the options are:\n");
        for (Option option : options) {
            usage.append("  -").append(option.getShortOpt());
            if (!option.getShortOpt().equals(option.getLongOpt())) {
                usage.append(", -").append(option.getLongOpt());
            }
            usage.append("\n      ").append(option.getDescription()).append('\n');
        }
        return usage.toString();
    }
}
