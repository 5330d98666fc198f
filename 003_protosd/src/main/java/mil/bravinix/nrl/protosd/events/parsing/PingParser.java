package mil.bravinix.nrl.protosd.events.parsing;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Builds per-message receive counts from the ping log and turns them into time ranges where a set
 * number of nodes is active.
 */
public class PingParser extends CSVProcessor {
    static int TIME = 0;
    static int NODE = 1;
    static int MESSAGE_TYPE = 2;
    static int MESSAGE_ID = 3;
    SortedMap<Integer, HistogramDetails> histogram;
    SortedMap<Integer, HistogramDetails> histogramFine;
    ArrayList<String> nodeTypes;
    private ArrayList<TimeRange> pingDistribution;
    private ConnectivityList connectivityList;

    public PingParser(String fileName) throws IOException {
        super(fileName);
    }

    /**
     * Some example code that processes the lines and builds creates distributions
     * This code should be modified as per the researchers need
     *
     * Example Line:
     * 27.000425109	Node1	RCV	22
     * 27.013033238	Node3	RCV	22
     */
    @Override protected void process(ArrayList<String[]> lines) {
        nodeTypes = new ArrayList<String>();
        histogram = Collections.synchronizedSortedMap(new TreeMap<Integer, HistogramDetails>());
        histogramFine =
            Collections.synchronizedSortedMap(new TreeMap<Integer, HistogramDetails>());
        for (String[] line : lines) {
            boolean validline = true;
            double time = 0;
            try {
                time = Double.parseDouble(line[TIME]);
            } catch (NumberFormatException e) {
                validline = false;
            }
            // Results Events
            if (validline) {
                Integer id = Integer.parseInt(line[MESSAGE_ID]);
                String mode = line[MESSAGE_TYPE];
                String nodeType = line[NODE];
                if (!nodeTypes.contains(nodeType))
                    nodeTypes.add(nodeType);

                // Add the recveived advert to the histogram
                if (mode.equals("RCV")) {
                    // Each RCV line for a message id adds one active node and folds its time into
                    // the mean. For example, receives at 27.0 and 27.02 give two nodes with a mean
                    // of 27.01.
                    HistogramDetails histogramDetails = histogram.get(id);
                    if (histogramDetails == null)
                        histogramDetails = new HistogramDetails();
                    histogramDetails.addMeanTime(time);
                    histogram.put(id, histogramDetails);
                    // Both maps hold the same HistogramDetails objects. The smoothing below
                    // therefore also changes what getPingDHistogramAsString prints.
                    histogramFine.put(id, histogramDetails);
                }
            }
        }

        // Process the histogram and trend out the amount of active nodes at any given time
        Collections.sort(nodeTypes);

        SortedMap<Double, Integer> connectivityPattern =
            Collections.synchronizedSortedMap(new TreeMap<Double, Integer>());

        // Record the connectivity pattern
        // ===============================
        Set histogramset = histogram.keySet();
        List histogramlist = new ArrayList(histogramset);

        // The log must contain a received ping with id 0, or this throws a NullPointerException.
        HistogramDetails previousHist = histogram.get(0);
        int previous = previousHist.numActiveNodes;
        connectivityPattern.put(previousHist.getMeanTime(), previousHist.numActiveNodes);
        for (Object hist : histogramlist) {
            Integer id = (Integer) hist;
            HistogramDetails details = histogram.get(id);
            // Smooth what contains more than group1 nodes to the consumer group number
		    // This allows for variations in links schedules not spotted
            if (details.numActiveNodes >= 6)
                details.numActiveNodes = 9;
            if (details.numActiveNodes < 6)
                details.numActiveNodes = 4;
            
            // If we have transition put it in
            if (details.numActiveNodes != previous) {
                // At a change, both the last time of the old state and the first time of the new
                // one are recorded. Keys are mean times, so a state seen at one message id has
                // one key.
                connectivityPattern.put(previousHist.getMeanTime(), previousHist.numActiveNodes);
                connectivityPattern.put(details.getMeanTime(), details.numActiveNodes);
                previous = details.numActiveNodes;
            }
            previousHist = details;
        }
        connectivityPattern.put(previousHist.getMeanTime(), previousHist.numActiveNodes);

        // Rebuild the list of active number of nodes
        // =========================================
        Set dkeys = connectivityPattern.keySet();
        List dlist = new ArrayList(dkeys);
        double previousTime = Functions.UNINITIALIZED;
        double lastTime = Functions.UNINITIALIZED;
        int lastActive = 0;
        pingDistribution = new ArrayList<TimeRange>();
        // Neighbouring states differ in node count, so each run of keys with one count is a state,
        // from its first time to its last. A state seen at one message id has a single key, its
        // start and end time being the same.
        for (Object delta : dlist) {
            double time = (Double) delta;
            int numactive = connectivityPattern.get(time);
            if (previousTime != Functions.UNINITIALIZED && numactive != lastActive) {
                pingDistribution.add(new TimeRange(previousTime, lastTime, lastActive));
                previousTime = Functions.UNINITIALIZED;
            }
            if (previousTime == Functions.UNINITIALIZED) {
                previousTime = time;
            }
            lastTime = time;
            lastActive = numactive;
        }
        // The last state; there is always one, since the first time was recorded above.
        pingDistribution.add(new TimeRange(previousTime, lastTime, lastActive));
        // Finished adding the ping distributions
        // ======================================

        // Adjust ranges to that the end of one is start of next
        connectivityList = new ConnectivityList();
        TimeRange prev = null;
        int c=0;
        // Every range after the first is moved to start where the previous one ended, so the
        // ranges leave no gaps.
        for (TimeRange pingRange : pingDistribution) {
            if (c!= 0 )
                pingRange.setStart(prev.getEnd());
            c++;
            prev= pingRange;
            connectivityList.addConnectivityEvent(pingRange);
        }

    }

    public ConnectivityList getConnectivityList() {
        return connectivityList;
    }

    public SortedMap<Integer, HistogramDetails> getHistogram() {
        return histogram;
    }
    public ArrayList<String> getNodeTypes() {
        return nodeTypes;
    }


    public String toString() {
        return getPingDHistogramAsString(ParseRun.CSV_DELIMITER);
    }

    public String getPingDHistogramAsString(String delimiter) {
        StringBuffer str = new StringBuffer();
        if (delimiter == ParseRun.CSV_DELIMITER)
            str.append("Time" + delimiter + "ActiveNodes\n");
        // Finer grained
        Set histogramset = histogramFine.keySet();
        List histogramlist = new ArrayList(histogramset);
        for (Object hist : histogramlist) {
            Integer id = (Integer) hist;
            HistogramDetails details = histogramFine.get(id);
            str.append(details.meanTime + delimiter);
            str.append(details.numActiveNodes);
            str.append("\n");
        }
        return str.toString();
    }

    /**
     * Running mean of receive times for one message id. numActiveNodes counts how many receives
     * were seen.
     */
    class HistogramDetails {
        int numActiveNodes;
        double meanTime;
        int meancount;
        double meanTotal;

        public void addMeanTime(double meanTime) {
            meanTotal += meanTime;
            meancount++;
            this.meanTime = meanTotal / meancount;
            this.numActiveNodes++;
        }


        public double getMeanTime() {
            return meanTime;
        }
    }

}
