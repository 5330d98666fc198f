package mil.bravinix.nrl.indi.profile;

/**
 * Stand-in for the INDI library's opportunistic cache profile (see INDI).
 */
public class OpportunisticCache extends Profile {

    private long sendWaitInterval;

    public OpportunisticCache(long[] clientQueryIntervals) {
        setClientQueryIntervals(clientQueryIntervals);
    }

    public OpportunisticCache(long advertLifetime, long readvertisementInterval, long[] clientQueryIntervals) {
        super(advertLifetime, readvertisementInterval, clientQueryIntervals);
    }

    public void setSendWaitInterval(long sendWaitInterval) {
        this.sendWaitInterval = sendWaitInterval;
    }

    @Override
    public String getName() {
        return "Opportunistic Cache";
    }
}
