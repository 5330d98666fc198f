package mil.bravinix.nrl.protosd.api;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * What a discovery instance does: advertise (PRODUCER), listen (CONSUMER), or neither (PASSIVE).
 * Sets of modes are never changed in place: add and remove return new sets.
 */
public enum OperatingMode {
    PRODUCER, CONSUMER, PASSIVE;

    public static final Set<OperatingMode> NONE_SET = Collections.unmodifiableSet(EnumSet.noneOf(OperatingMode.class));

    /**
     * Reads a set as Set.toString writes it ("[PRODUCER, CONSUMER]"), or bare names; unknown
     * names are skipped.
     */
    public static Set<OperatingMode> fromString(String modes) {
        Set<OperatingMode> set = EnumSet.noneOf(OperatingMode.class);
        if (modes != null) {
            for (String name : modes.replaceAll("[\\[\\]]", "").split("[,\\s]+")) {
                for (OperatingMode mode : values()) {
                    if (mode.name().equalsIgnoreCase(name)) {
                        set.add(mode);
                    }
                }
            }
        }
        return set;
    }

    public static Set<OperatingMode> add(Set<OperatingMode> modes, OperatingMode mode) {
        Set<OperatingMode> set = modes.isEmpty() ? EnumSet.noneOf(OperatingMode.class) : EnumSet.copyOf(modes);
        set.add(mode);
        return set;
    }

    public static Set<OperatingMode> remove(Set<OperatingMode> modes, OperatingMode mode) {
        Set<OperatingMode> set = modes.isEmpty() ? EnumSet.noneOf(OperatingMode.class) : EnumSet.copyOf(modes);
        set.remove(mode);
        return set;
    }
}
