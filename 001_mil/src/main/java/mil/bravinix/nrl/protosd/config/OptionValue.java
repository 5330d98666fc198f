package mil.bravinix.nrl.protosd.config;

import java.util.ArrayList;
import java.util.List;

/**
 * The values given after one option, up to the next option.
 */
public class OptionValue {

    private final List<String> values = new ArrayList<String>();

    /**
     * @return the first value, or null when the option was given without values
     */
    public String getValue() {
        return values.isEmpty() ? null : values.get(0);
    }

    /**
     * @return every value, an empty list when there are none
     */
    public List<String> getValues() {
        return values;
    }
}
