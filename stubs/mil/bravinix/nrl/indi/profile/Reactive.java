package mil.bravinix.nrl.indi.profile;

/**
 * Stand-in for the INDI library's Reactive profile (see INDI).
 */
public class Reactive extends Profile {

    public Reactive() {
    }

    public Reactive(long advertLifetime, long readvertisementInterval, long[] clientQueryIntervals) {
        super(advertLifetime, readvertisementInterval, clientQueryIntervals);
    }

    @Override
    public String getName() {
        return "Reactive";
    }
}
