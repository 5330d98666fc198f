/*
 * Tracks one source and service name pair from the service event log and turns its start and stop
 * events into a list of time ranges. A producer, recognised by "Producer" in its source, opens a
 * range on ADVERTISING and closes it on REMOVING. A consumer opens a range on SERVICE_DISCOVERED
 * and closes it on REMOVED. equals uses source plus service name, which lets ServiceEventList
 * merge every log line for a pair into one instance, while sorting uses the source alone.
 */
package mil.bravinix.nrl.protosd.events.parsing;

public class ServiceEventDetails implements Comparable {
    /**
     * Start of the range now open, or Functions.UNINITIALIZED when none is open; only addEvent and
     * getTimeRangeEvents change it.
     */
    private double startTime = Functions.UNINITIALIZED;
    private double endTime = Functions.UNINITIALIZED;
    TimeRangeEvents timeRangeEvents;
    private String source;
    private String serviceName;
    private static String ADVERTISING = "Advertising";
    private static String ADVERTISED = "Advertised";
    private static String SERVICE_DISCOVERED = "Resolved";
    private static String REMOVING = "Removing";
    private static String REMOVED = "Removed";
    private boolean isProducer = false;
    /**
     * Type of the log line this instance was built from; ServiceEventList reads it to pick the
     * event it feeds into the stored instance.
     */
    private EventType eventType;

    public enum EventType {
        ADVERTISING, ADVERTISED, SERVICE_DISCOVERED, REMOVING, REMOVED, NOTDEFINED

    }

    /**
     * Constructor
     */
    public ServiceEventDetails(String source, String serviceName, String eventType) {
        this.source = source;
        this.serviceName = serviceName;
        this.timeRangeEvents = new TimeRangeEvents(source);
        // Any text that is not an exact, case-sensitive match becomes NOTDEFINED, which addEvent
        // ignores; "Resolved" maps to SERVICE_DISCOVERED.
        this.eventType = getEventTypeFor(eventType);
        if (source.contains("Producer")) {
            isProducer = true;
        }
    }

    /**
     * The copy gets its own range list with the same bounds, but its open-range fields stay
     * UNINITIALIZED. Reading the source through getTimeRangeEvents first closes any range the
     * source still has open.
     */
    public ServiceEventDetails(ServiceEventDetails serviceEventDetails) {
        this.isProducer = serviceEventDetails.isProducer;
        this.source = serviceEventDetails.source;
        this.eventType = serviceEventDetails.eventType;
        this.serviceName = serviceEventDetails.serviceName;
        this.timeRangeEvents = new TimeRangeEvents(source);
        for (TimeRange time: serviceEventDetails.getTimeRangeEvents().getTimeRangeEvents()) {
            this.timeRangeEvents.addTimeRange(time.getStart(), time.getEnd());
        }
    }

    /**
     * Events that don't fit the role are ignored, so ADVERTISED never changes state. For a
     * producer, ADVERTISING at 10.0 then REMOVING at 25.0 adds the range 10.0–25.0 and resets both
     * fields. A second ADVERTISING before any removal just moves the start. A removal with no open
     * start records a range that starts at Functions.UNINITIALIZED.
     */
    public void addEvent(double time, EventType type) {
        if (isProducer) {
            if (type == EventType.ADVERTISING) {
                startTime = time;
            }
            else if (type == EventType.REMOVING) {
                endTime = time;
                timeRangeEvents.addTimeRange(startTime, endTime);
                startTime = Functions.UNINITIALIZED;
                endTime = Functions.UNINITIALIZED;
            }
        }
        else {
            if (type == EventType.SERVICE_DISCOVERED) {
                startTime = time;
            }
            else if (type == EventType.REMOVED) {
                endTime = time;
                timeRangeEvents.addTimeRange(startTime, endTime);
                startTime = Functions.UNINITIALIZED;
                endTime = Functions.UNINITIALIZED;
            }
        }
    }

    public static EventType getEventTypeFor(String eventType) {
        EventType type = EventType.NOTDEFINED;
        if (eventType.equals(ADVERTISED)) {
            type = EventType.ADVERTISED;
        }
        else if (eventType.equals(SERVICE_DISCOVERED)) {
            type = EventType.SERVICE_DISCOVERED;
        }
        else if (eventType.equals(REMOVED)) {
            type = EventType.REMOVED;
        }
        else if (eventType.equals(REMOVING)) {
            type = EventType.REMOVING;
        }
        else if (eventType.equals(ADVERTISING)) {
            type = EventType.ADVERTISING;
        }
        return type;
    }

    public boolean isProducer() {
        return isProducer;
    }

    public EventType getEventType() {
        return eventType;
    }

    private double getStartTime() {
        return startTime;
    }

    private double getEndTime() {
        if (endTime == Functions.UNINITIALIZED) {
            return ParseRun.EMULATION_DURATION;
        }
        return endTime;
    }

    /**
     * This is not a plain getter: an open range is closed at ParseRun.EMULATION_DURATION through
     * addEvent, which also resets the fields so later calls add nothing more. toString, the copy
     * constructor and the plot output all read ranges this way.
     */
    public TimeRangeEvents getTimeRangeEvents() {
        // If a range was started but its end time hasn't been set, close it at the emulation duration
        if ((startTime != Functions.UNINITIALIZED) && (endTime == Functions.UNINITIALIZED)) {
            if (isProducer()) {
                addEvent(ParseRun.EMULATION_DURATION, EventType.REMOVING);
            }
            else {
                addEvent(ParseRun.EMULATION_DURATION, EventType.REMOVED);
            }
        }
        return timeRangeEvents;
    }

    public String getSource() {
        return source;
    }

    public String getServiceName() {
        return serviceName;
    }

    @Override
    public boolean equals(Object o) {
        // Event type and ranges are ignored, so ArrayList.indexOf finds the stored instance when a
        // new line arrives for a known source and service.
        if (o instanceof ServiceEventDetails) {
            ServiceEventDetails them = (ServiceEventDetails) o;
            if (getSource().equals(them.getSource()) && getServiceName().equals(them.getServiceName())) {
                return true;
            }
            else {
                return false;
            }
        }
        else {
            return false;
        }
    }

    @Override
    public int compareTo(Object o) {
        // Entries for one source with different services compare as equal, and Collections.sort
        // keeps their existing order.
        if (o instanceof ServiceEventDetails) {
            ServiceEventDetails them = (ServiceEventDetails) o;
            return this.getSource().compareTo(them.getSource());
        }
        else {
            throw new RuntimeException("Comparable received incompatible object");
        }
    }

    public AnalysisResult[] getResultsComparisonsForConsumer(ServiceEventDetails consumerDiscoveryEvent) {
        // A missing consumer entry is passed on as null; otherwise the consumer's open range is
        // closed at the emulation duration first.
        return timeRangeEvents.getResultsComparisonsForConsumer(consumerDiscoveryEvent == null ? null : consumerDiscoveryEvent.getTimeRangeEvents());
    }

    public static String getHeading(String delimiter) {
        return "Source" + delimiter + "ServiceName" + delimiter + "StartTime" +  delimiter + "EndTime" +  delimiter + "IsProducer";
    }


    public static String getSummaryHeading(String delimiter) {
        return "ServiceName" + delimiter + "Start" +  delimiter + "Time" +  delimiter + "End" +  delimiter + "Time";
    }

    @Override
    public String toString() {
        StringBuffer str = new StringBuffer();
        if (isProducer()) {
            str.append(source);
        }
        else {
            // Consumers appear as "Consumer" plus the number Functions.getConsumerNumber takes
            // from the source, not as the raw source.
            str.append("Consumer" + Functions.getConsumerNumber(source));
        }

        str.append(", " + serviceName);
        for (TimeRange range: getTimeRangeEvents().getTimeRangeEvents()) {
            str.append(", " + range.getStart());
            str.append(", " + range.getEnd());
        }
        str.append(", " + isProducer);
        str.append("\n");
        return str.toString();
    }

    // Row index used as the Y value in plot output; incremented once per service
    public static int tmp = 1;
    /**
     * For each range, this writes a start point and an end point on row tmp, then two blank lines
     * that separate segments. With delimiter "," and range 5.0–20.0 on row 1, it writes
     * "svc",5.0,1 and "svc",20.0,1. tmp rises once per call even with no ranges.
     */
    public String getServiceDetailsAsString(String delimiter) {
        StringBuffer str = new StringBuffer();
        for (TimeRange range: getTimeRangeEvents().getTimeRangeEvents()) {
            str.append("\"" + serviceName + "\"");
            str.append(delimiter + range.getStart() + delimiter + tmp); // X Value
            str.append("\n");
            str.append("\"" + serviceName + "\"");
            str.append(delimiter + range.getEnd() + delimiter + tmp); // X Value
            str.append("\n");
            str.append("\n");
            str.append("\n");
        }
        tmp++;
        return str.toString();
    }
}
