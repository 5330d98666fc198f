package mil.bravinix.nrl.indi.profile;

/**
 * Stand-in for the INDI library's profile (see INDI): the parameters of one discovery profile.
 */
public abstract class Profile {

    public static final long[] DEFAULT_CLIENT_QUERY_INTERVALS = { 0, 100, 200 };
    /** The library's own spelling, kept for its callers. */
    public static final long[] DAFAULT_CLIENT_QUERY_INTERVALS = DEFAULT_CLIENT_QUERY_INTERVALS;
    public static final long DEFAULT_TTL = 60000;

    private long[] clientQueryIntervals = DEFAULT_CLIENT_QUERY_INTERVALS;
    private long advertLifetime = DEFAULT_TTL;
    private long readvertisementInterval = DEFAULT_TTL / 2;
    private long serviceCancelInterval = 1000;
    private int numReadvertisements = -1;
    private int numServiceCancelMessages = 1;
    private boolean duplicates = false;
    private boolean loopback = false;
    private int port = 5353;

    protected Profile() {
    }

    protected Profile(long advertLifetime, long readvertisementInterval, long[] clientQueryIntervals) {
        this.advertLifetime = advertLifetime;
        this.readvertisementInterval = readvertisementInterval;
        this.clientQueryIntervals = clientQueryIntervals;
    }

    public abstract String getName();

    public long[] getClientQueryIntervals() { return clientQueryIntervals; }
    public void setClientQueryIntervals(long[] clientQueryIntervals) { this.clientQueryIntervals = clientQueryIntervals; }
    public long getAdvertLifetime() { return advertLifetime; }
    public void setAdvertLifetime(long advertLifetime) { this.advertLifetime = advertLifetime; }
    public long getReadvertisementInterval() { return readvertisementInterval; }
    public void setReadvertisementInterval(long readvertisementInterval) { this.readvertisementInterval = readvertisementInterval; }
    public long getServiceCancelInterval() { return serviceCancelInterval; }
    public void setServiceCancelInterval(long serviceCancelInterval) { this.serviceCancelInterval = serviceCancelInterval; }
    public int getNumReadvertisements() { return numReadvertisements; }
    public void setNumReadvertisements(int numReadvertisements) { this.numReadvertisements = numReadvertisements; }
    public int getNumServiceCancelMessages() { return numServiceCancelMessages; }
    public void setNumServiceCancelMessages(int numServiceCancelMessages) { this.numServiceCancelMessages = numServiceCancelMessages; }
    public boolean isDuplicates() { return duplicates; }
    public void setDuplicates(boolean duplicates) { this.duplicates = duplicates; }
    public boolean isLoopback() { return loopback; }
    public void setLoopback(boolean loopback) { this.loopback = loopback; }
    public int getPort() { return port; }
    public void setPort(int port) { this.port = port; }
    public long getRecordReaperInterval() { return 10000; }
    public boolean isServerReplyUnicast() { return false; }
}
