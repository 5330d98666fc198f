package mil.bravinix.nrl.protosd.events.parsing;

/**
 * Serves as the basis of computations when determining a useful experiment's result.
 */
public class TimeRange {
    private double start;
    private double end;
    /**
     * The attached object is fixed, but start and end can be changed through the setters.
     */
    private final Object object;

    /**
     * Constructor
     *
     * @param start When time range started
     * @param end When time range ended
     * @param object An object useful in determining the usefulness of time range
     */
    public TimeRange(double start, double end, Object object) {
        this.start = start;
        this.end = end;
        this.object = object;
    }

    public TimeRange(TimeRange range) {
        this.start = range.start;
        this.end = range.end;
        this.object = range.object;
    }

    /**
     * Get start time for this time range.
     *
     * @return The start time.
     */
    public double getStart() {
        return start;
    }

    /**
     * Set start time for this time range.
     *
     * @param start The start time.
     */
    public void setStart(double start) {
        this.start = start;
    }

    /**
     * Get end time for this time range.
     *
     * @return The end time.
     */
    public double getEnd() {
        return end;
    }

    /**
     * Set end time for this time range.
     *
     * @param end The end time.
     */
    public void setEnd(double end) {
        this.end = end;
    }

    public Object getObject() {
        return object;
    }

    /**
     * Check if a time falls within the range's start and end times.
     *
     * @param time The time to test
     *
     * @return True if time is in range, false otherwise.
     */
    public boolean isInRange(double time) {
        // Both ends are inclusive, so a time equal to start or end is in range.
        if ((time >= start) && (time <= end)) {
            return true;
        }
        else {
            return false;
        }
    }

    public boolean isASubsetOf(TimeRange timeRange) {
        // Both bounds are strict, so a range sharing an endpoint with the other, or equal to it,
        // is not a subset.
        if ((start > timeRange.getStart()) && (end < timeRange.getEnd())) {
            return true;
        }
        else {
            return false;
        }
    }

    public boolean overlaps(TimeRange timeRange) {
        // Ranges that only touch at an endpoint do not overlap, because their intersection length
        // is 0.
        return (getSubsetRange(timeRange) > 0);
    }
    
    /**
     * Gives the intersection length, clamped at 0. [0,10] with [5,20] gives 5, and [0,5] with
     * [5,9] gives 0.
     */
    public double getSubsetRange(TimeRange range) {
        return Math.max(Math.min(range.getEnd(), this.getEnd()) - Math.max(range.getStart(), this.getStart()), 0);
    }

    public double getMutualExclusiveAmount(TimeRange range) {
        // Gives the length covered by exactly one of the two ranges. [0,10] with [5,20] gives 10 +
        // 15 - 2*5 = 15.
        return (this.getEnd() - this.getStart()) + (range.getEnd() - range.getStart()) - 2 * (getSubsetRange(range));
    }

    public AnalysisResult getResultComparisonsForConsumer(TimeRange consumerDiscoveryRange) {
        boolean success = QoS.isQoSSatisfiedFor(this, consumerDiscoveryRange);
        // Absolute differences count early and late equally as positive latency. A null consumer
        // range throws NullPointerException.
        double serviceDiscoveryLatency = Math.abs(consumerDiscoveryRange.getStart() - this.getStart());
        double serviceDepartureLatency = Math.abs(consumerDiscoveryRange.getEnd() - this.getEnd());
        return new AnalysisResult(success, serviceDiscoveryLatency, serviceDepartureLatency);
    }

    public static String getCSVHeading(TimeRange timeRange) {
        // The attached object must be non-null here, whereas toString prints an empty field for
        // null.
        String objName = timeRange.getObject().getClass().getSimpleName();
        return "Start Time, End Time, " + objName;
    }

    /**
     * Get String form of this object.
     *
     * @return String form of this object.
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "" + getStart() + ", " + getEnd() + ", " + ((object == null) ? "" : object);
    }

}
