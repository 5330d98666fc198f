/*
 * Collects time ranges tagged with an active-node count, keeping only those whose count equals
 * ParseRun.CONSUMER_GROUP_1. toString writes the kept ranges as CSV lines.
 */
package mil.bravinix.nrl.protosd.events.parsing;

import java.util.ArrayList;

/**
 * A Connectivity event list keeps track of how many nodes are active at any given time
 */
public class ConnectivityList 
{
    private ArrayList<TimeRange> connectivityEventList = new ArrayList<TimeRange>();

    public void addConnectivityEvent(TimeRange timeRange)
    {
        // The range's object must be an Integer. Any other type throws ClassCastException, and
        // null throws NullPointerException.
        addConnectivityEvent(timeRange.getStart(),timeRange.getEnd(),
            ((Integer) timeRange.getObject()).intValue());
    }

    public void addConnectivityEvent(double from, double to,int numberOfActiveNodes)
    {
        // Ranges with any other count are dropped without notice.
        if (numberOfActiveNodes == ParseRun.CONSUMER_GROUP_1)            
            connectivityEventList.add(new TimeRange(from, to, numberOfActiveNodes));
    }

    public ArrayList<TimeRange> getConnectivityEventList() {
        return connectivityEventList;
    }

    public int size() {
        return connectivityEventList.size();
    }

    public String toString() {
        StringBuffer str = new StringBuffer();
        // The heading is taken from the first range, so calling toString on an empty list throws
        // IndexOutOfBoundsException.
        str.append(TimeRange.getCSVHeading(connectivityEventList.get(0)) + "\n");
        for (TimeRange pingRange : connectivityEventList) {
            str.append(pingRange);
            str.append("\n");
        }
        return str.toString();
    }
}
