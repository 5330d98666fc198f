package mil.bravinix.nrl.protosd.config;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The options found on one command line, by short name.
 */
public class OptionValues {

    final Map<String, OptionValue> options = new LinkedHashMap<String, OptionValue>();

    /**
     * @return the option's values, or null when the option was not given
     */
    public OptionValue getOption(String shortOpt) {
        return options.get(shortOpt);
    }

    public boolean hasOption(String shortOpt) {
        return options.containsKey(shortOpt);
    }

    /**
     * @return the option's values, or null when the option was not given or has no values
     */
    public List getOptionValues(String shortOpt) {
        OptionValue value = options.get(shortOpt);
        return (value == null || value.getValues().isEmpty()) ? null : value.getValues();
    }

    /**
     * @return the option's first value, or null
     */
    public String getOptionValue(String shortOpt) {
        OptionValue value = options.get(shortOpt);
        return value == null ? null : value.getValue();
    }
}
