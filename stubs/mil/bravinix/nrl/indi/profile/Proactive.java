package mil.bravinix.nrl.indi.profile;

/**
 * Stand-in for the INDI library's Proactive profile (see INDI).
 */
public class Proactive extends Profile {

    public Proactive() {
    }

    public Proactive(long advertLifetime, long readvertisementInterval, long[] clientQueryIntervals) {
        super(advertLifetime, readvertisementInterval, clientQueryIntervals);
    }

    @Override
    public String getName() {
        return "Proactive";
    }
}
