package mil.bravinix.nrl.protosd.util;

import java.util.logging.Level;

public class Logging {

    /**
     * @return the level of that name (OFF, SEVERE, WARNING, INFO, CONFIG, FINE, FINER, FINEST,
     *         ALL, in any case, or a number), SEVERE for null or an unknown name
     */
    public static Level toLevel(String name) {
        if (name == null) {
            return Level.SEVERE;
        }
        try {
            return Level.parse(name.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            return Level.SEVERE;
        }
    }
}
