/*
 * Reads a CSV service event log, splits it into producer and consumer entries, and scores how well
 * each consumer found each advertised service. process builds both lists, fragments producer
 * ranges by the connectivity list, then calls getResults and mergeResults in that order, since
 * mergeResults reads the map that getResults fills. getResults tallies success rate and latencies
 * per consumer and advert, and mergeResults folds them into one result per service name. The
 * output methods turn the merged results and connectivity ranges into plot rows and labels, so
 * process must run before them.
 */
package mil.bravinix.nrl.protosd.events.parsing;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import mil.bravinix.nrl.protosd.util.AlphaNumString;

public class ServiceEventParser extends CSVProcessor {

    private String serviceNameRoot = null;
    private String discoverySystem = null;
    ServiceEventList consumerEventList;
    ServiceEventList producerEventList;
    ServiceEventList fragmentedProducerEventList;
    /**
     * Overwritten for each consumer in getResults, so it ends as the size of the list the last
     * consumer was checked against.
     */
    int numberOfServices;
    double successRate;
    /**
     * Averages divide by every counted result, failed ones included, although only successful
     * results add latency.
     */
    double serviceDiscoveryLatency;
    double maxDiscovertLatency;
    double serviceDepartureLatency;
    double maxDepartureLatency;
    ConnectivityList connectivityList;
    private int numberOfAdverts;
    private int numberOfAdvertsAfterFragmentation;
    /**
     * Holds one result array per advert and consumer, keyed by ResultEvent ordering; the reduced
     * map holds one result per service name, with a range attached.
     */
    SortedMap<ResultEvent, AnalysisResult[]> resultsForAdverts;
    SortedMap<AlphaNumString, AnalysisResult> reducedResultsForAdverts;



    /**
     * Initialize and load input file.
     *
     * @param fileName
     * @throws IOException
     */
    public ServiceEventParser(String fileName, ConnectivityList connectivityList) throws IOException {
        super(fileName);
        this.connectivityList = connectivityList;
    }

    @Override
    protected void process(ArrayList<String[]> lines) {
        consumerEventList = new ServiceEventList();
        producerEventList = new ServiceEventList();

        // Build left hand collection of producer events (which includes the time windows where they are advertized)
        for (String[] line : lines) {
            boolean validline = true;
            double time = 0;
            try {
                time = Double.parseDouble(line[0]);
            }
            catch (NumberFormatException e) {
                validline = false;
            }
            // Rows are taken in file order, and the first row past the emulation duration ends the
            // loop, so later rows are never read. An unparseable time leaves time at 0, so that
            // row passes this check and is skipped below.
            if (time > ParseRun.EMULATION_DURATION) {
                break;
            }
            if (validline) {
                // Column 0 holds the time, 1 the source, 2 the event text and 4 the service name.
                String source = line[1];
                String eType = line[2];
                String serviceName = line[4];
                ServiceEventDetails se = new ServiceEventDetails(source, serviceName, eType);
                if (se.isProducer()) {
                    System.out.println(source + "/" + serviceName + " is a producer");
                    producerEventList.addServiceEvent(se, time);
                    // Only the first producer row sets serviceNameRoot and discoverySystem.
                    extractServiceInfo(se);
                    System.out.println("Number of Adverts = " + producerEventList.size());
                }
                else {
                    consumerEventList.addServiceEvent(se, time);
                }
            }
        }

        // Counts distinct producer source and service pairs, not advertising events.
        numberOfAdverts = producerEventList.size();

        // For each producer advertised event (which is a consumer "ground truth"), cross this with the various connectivity
        // windows to create fragmented time ranges (where producers and consumers can possible interact - note really
        // only replevant to group 2 consumers)
        fragmentedProducerEventList = producerEventList.getCrossProductWith(connectivityList);

        // Get the number of fragmented adverts
        numberOfAdvertsAfterFragmentation = fragmentedProducerEventList.size();

        // Now get and process all the results - comparing consumer discovery events to the fragemented producer events
        getResults();

        mergeResults();
    }

    public void getResults() {
        resultsForAdverts = Collections.synchronizedSortedMap(new TreeMap<ResultEvent, AnalysisResult[]>());

        int totalAdverts = 0;
        int success = 0;
        double discoveryLatency = 0.0;
        double departureLatency = 0.0;
        double maxdiscoveryLatency = 0.0;
        double maxdepartureLatency = 0.0;
        // Index i is consumer number i+1, so i >= CONSUMER_GROUP_1 picks the same consumers that
        // getCrossProductWith fragments. If CONSUMER_GROUP_1 were 2, consumers 1 and 2 would be
        // checked against whole producer ranges and consumer 3 onward against fragmented ones.
        for (int i = 0; i < ParseRun.NUMBER_OF_CONSUMERS; i++) {
            String consumerName = "Consumer" + (i+1) + "-eth0";
            ServiceEventList advertisedServiceList;
            if (i >= ParseRun.CONSUMER_GROUP_1) {
                advertisedServiceList = fragmentedProducerEventList;
            }
            else {
                advertisedServiceList = producerEventList;
            }
            numberOfServices = advertisedServiceList.size();

            for (ServiceEventDetails advertisedServiceEvent: advertisedServiceList.getServiceEventList()) {
                totalAdverts++;
                String serviceName = advertisedServiceEvent.getServiceName();
                // This is null when the consumer never logged the service.
                ServiceEventDetails consumerDiscoveryEvent = consumerEventList.findEventFor(consumerName, serviceName);
                AnalysisResult results[] = advertisedServiceEvent.getResultsComparisonsForConsumer(consumerDiscoveryEvent);
                for (AnalysisResult res: results) {
                    if (res.isSuccess()) {
                        success++;
                        discoveryLatency += res.getServiceDiscoveryLatency();
                        departureLatency += res.getServiceDepartureLatency();
                        maxdiscoveryLatency = Math.max(res.getServiceDiscoveryLatency(), maxdiscoveryLatency);
                        // Maxima cover successful results only.
                        maxdepartureLatency = Math.max(res.getServiceDepartureLatency(), maxdepartureLatency);
                        System.out.println(consumerName + "/" + serviceName + ", disc-lat " + res.getServiceDiscoveryLatency() + " departure " + res.getServiceDepartureLatency());
                    }
                    else {
                        System.out.println("Consumer" + consumerName + " for advert " + serviceName + " failed ...");
                        System.out.println("disc-lat " + res.getServiceDiscoveryLatency() + " disc-dep " +
                                res.getServiceDepartureLatency());
                    }
                }
                // This counts one per result: the advert already added 1, so 3 results add 2 more
                // for a total of 3, and an empty array still counts 1.
                if (results.length > 1) {
                    totalAdverts += (results.length - 1);
                }
                ResultEvent  res = new ResultEvent(advertisedServiceEvent.getTimeRangeEvents(), serviceName, consumerName);
                resultsForAdverts.put(res, results);
            }
        }
        
        // With no adverts, totalAdverts is 0 and these double divisions give NaN.
        successRate = (double) success / totalAdverts * 100;
        serviceDiscoveryLatency = discoveryLatency / totalAdverts;
        serviceDepartureLatency = departureLatency / totalAdverts;
        maxDepartureLatency = maxdepartureLatency;
        maxDiscovertLatency = maxdiscoveryLatency;
    }

    /**
     * For example, successRate 87.5 and latency 1.23456 print as "SR 87.5 SDDa 1.23".
     * discoverySystem stays null until a producer row has been read.
     */
    public String getSummaryResults() {
        StringBuffer str = new StringBuffer();
        str.append(discoverySystem + " (QoSa " + QoS.DISCOVERY_LATENCY + " QoSd " + QoS.UN_DISCOVERY_LATENTY + ")");
        str.append(" SR " + roundTwoDecimals(successRate) + " SDDa " + roundTwoDecimals(serviceDiscoveryLatency));
        str.append(" SDDd " + roundTwoDecimals(serviceDepartureLatency));
        return str.toString();
    }

    /**
     * With "#.##", for example 12.3456 becomes 12.35 and 4.5 stays 4.5. The decimal point is '.'
     * whatever the default locale, so valueOf reads it back.
     */
    public static double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
        return Double.valueOf(twoDForm.format(d));
    }

    /**
     * Walks ResultEvent keys in reverse sorted order and pairs results[i] with the key's i-th
     * range, so each array needs an entry per range. The first entry for a service name stores a
     * result built from results[i] with that range attached. Any later failure under the same name
     * marks it failed. So if consumer 1 succeeds on a service and consumer 2 fails, the service is
     * stored once, marked failed.
     */
    public void mergeResults() {
        reducedResultsForAdverts = Collections.synchronizedSortedMap(new TreeMap<AlphaNumString, AnalysisResult>());
        Set keys = resultsForAdverts.keySet();
        List resultList = new ArrayList(keys);
        Collections.reverse(resultList);
        int cc = 1;
        for (Object serv: resultList) {
            ResultEvent service = (ResultEvent) serv;
            AnalysisResult results[] = resultsForAdverts.get(service);
            AlphaNumString serviceName = new AlphaNumString(service.getServiceName());
            int i = 0;
            for (TimeRange range: service.getTimeRangeEvents().getTimeRangeEvents()) {
                AnalysisResult myResult = new AnalysisResult(results[i]);
                AnalysisResult res = reducedResultsForAdverts.get(serviceName);
                if (res != null) {
                    if(!results[i].isSuccess()) {
                        res.setSuccess(false);
                    }
                }
                else {
                    myResult.setObject(range);
                    reducedResultsForAdverts.put(serviceName, myResult);
                }
                i++;
            }
           
        }
    }

    public int getNumberOfAdvertsAfterFragmentation() {
        return numberOfAdvertsAfterFragmentation;
    }

    public int getNumberOfAdverts() {
        return numberOfAdverts;
    }

    /**
     * Writes a connectivity outline, then one segment per merged service starting at row 2. The
     * outline sits at 0 between connectivity ranges and at size+1 over each one. With ranges 10–20
     * and 30–40, three services and duration 60, the points are
     * (0,0),(10,0),(10,4),(20,4),(20,0),(30,0),(30,4),(40,4),(40,0),(60,0). With no merged
     * results, lastKey throws NoSuchElementException.
     */
    public String getResultsAsString(String delimiter) {
        StringBuffer str = new StringBuffer();
        if (delimiter == ParseRun.CSV_DELIMITER) {
            str.append(ServiceEventDetails.getHeading(delimiter) + "\n");
        }
        AlphaNumString lastAdvert = reducedResultsForAdverts.lastKey();
        int lastAdvertCount = reducedResultsForAdverts.size() + 1;
        Set keys = reducedResultsForAdverts.keySet();
        List resultList = new ArrayList(keys);
        // Reversing puts the highest AlphaNumString first, on the lowest service row.
        Collections.reverse(resultList);
        int count = 1;
        double previousx = 0;
        for (TimeRange outage: connectivityList.getConnectivityEventList()) {
            Integer connected = (Integer) outage.getObject();
            str.append("\"\"");
            str.append(delimiter + previousx + delimiter + 0);
            str.append("\n");
            str.append("\"\"");
            str.append(delimiter + outage.getStart() + delimiter + 0);
            str.append("\n");
            str.append("\"\"");
            str.append(delimiter + outage.getStart() + delimiter + lastAdvertCount);
            str.append("\n");
            str.append("\"\"");
            str.append(delimiter + outage.getEnd() + delimiter + lastAdvertCount);
            str.append("\n");
            previousx = outage.getEnd();
        }
        str.append("\"\"");
        str.append(delimiter + previousx + delimiter + 0);
        str.append("\n");
        str.append("\"\"");
        str.append(delimiter + ParseRun.EMULATION_DURATION + delimiter + 0);
        str.append("\n");

        str.append("\n");
        str.append("\n");
        count = 2; // Slight fudge here as above space is reserved for the connectivity summary bars
        for (Object serv: resultList){
            AlphaNumString serviceName = (AlphaNumString) serv;
            AnalysisResult result = reducedResultsForAdverts.get(serviceName);
            // This is the single range mergeResults attached, so each service draws one segment
            // even if it had several ranges.
            TimeRange range = (TimeRange) result.getObject();
            str.append("\"" + serviceName + "\"");
            str.append(delimiter + range.getStart() + delimiter + count);
            str.append("\n");
            str.append("\"" + serviceName + "\"");
            str.append(delimiter + range.getEnd() + delimiter + count);
            str.append("\n");
            str.append("\n");
            str.append("\n");
            count++;
        }
        return str.toString();
    }

    /**
     * Uses the same reverse order and starting row as getResultsAsString, so each label sits at
     * its segment's midpoint, half a row up, with Y for success and N otherwise. For example,
     * range 10–30 on row 2 gives a label at x 20.0, y 2.5.
     */
    public String getLabelsAsString(String delimiter) {
        StringBuffer str = new StringBuffer();
        if (delimiter == ParseRun.CSV_DELIMITER) {
            str.append(ServiceEventDetails.getHeading(delimiter) + "\n");
        }
        Set keys = reducedResultsForAdverts.keySet();
        List resultList = new ArrayList(keys);
        Collections.reverse(resultList);
        int count = 2;
        for (Object serv: resultList){
            AlphaNumString serviceName = (AlphaNumString) serv;
            AnalysisResult result = reducedResultsForAdverts.get(serviceName);
            String toShow = "N";
            if (result.isSuccess()) {
                toShow = "Y";
            }
            TimeRange range = (TimeRange) result.getObject();
            str.append("\"" + serviceName + "\"");
            double halway = (double) (range.getEnd() - range.getStart()) / 2;
            double xpos = range.getStart() + halway;
            double ypos = count + .5;
            str.append(delimiter + xpos + delimiter + ypos + delimiter + toShow);
            str.append("\n");
            str.append("\n");
            str.append("\n");
            count++;
        }
        return str.toString();
    }

    /**
     * Consumers numbered up to CONSUMER_GROUP_1 always count as connected; others count only when
     * a connectivity range contains the time.
     */
    public boolean isConsumerConnected(String source, double eventTime) {
        System.out.println("checking if source " + source + " is connected to producer at time " + eventTime);
        int consumerNumber = Functions.getConsumerNumber(source);
        if (consumerNumber <= ParseRun.CONSUMER_GROUP_1 ) {
            return true;
        }
        else {
            return isEventInRange(eventTime);
        }
    }

    /**
     * Both ends are inclusive, so for range 10–20 the times 10 and 20 both return true; an empty
     * list returns false.
     */
    public boolean isEventInRange(double eventTime) {
        ArrayList<TimeRange> pingDistribution = connectivityList.getConnectivityEventList();
        for(TimeRange pingRange: pingDistribution){
            if (pingRange.isInRange(eventTime)) {
                return true;
            }
        }
        return false;
    }

    /**
     * discoverySystem is the text before the first "Service", and serviceNameRoot runs through the
     * end of "Service", so "abcService12" gives "abc" and "abcService". A name without "Service"
     * makes startSDS -1 and ends in StringIndexOutOfBoundsException.
     */
    public void extractServiceInfo(ServiceEventDetails event) {
        if (serviceNameRoot != null)
            return;
        String serviceName = event.getServiceName();
        int startSDS = serviceName.indexOf("Service");
        int start = startSDS + 7;

        if (serviceNameRoot == null) {
            serviceNameRoot = serviceName.substring(0, start);
        }
        if (discoverySystem == null) {
            discoverySystem = serviceName.substring(0, startSDS);
        }
    }

    /**
     * Each list prints through its own toString, and ServiceEventList's also resets the shared row
     * counter.
     */
    @Override
    public String toString() {
        StringBuffer str = new StringBuffer();
        str.append("CONSUMER EVENT LIST\n");
        str.append("===================\n\n");
        str.append(consumerEventList);

        str.append("PRODUCER EVENT LIST\n");
        str.append("===================\n\n");
        str.append(producerEventList);

        str.append("CONNECTIVITY EVENT LIST\n");
        str.append("=======================\n\n");
        str.append(connectivityList);

        str.append("FRAGMENTED PRODUCER EVENT LIST\n");
        str.append("==============================\n\n");
        str.append(fragmentedProducerEventList);

        return str.toString();
    }

    /**
     * Returns the list itself, which is null until process has run.
     */
    public ServiceEventList getConsumerEventList() {
        return consumerEventList;
    }

    public ServiceEventList getProducerEventList() {
        return producerEventList;
    }

    public ServiceEventList getFragmentedProducerEventList() {
        return fragmentedProducerEventList;
    }

    public ConnectivityList getConnectivityList() {
        return connectivityList;
    }
}

// For consumers, timing starts when it resolves a service event and ends when it sees a removal event.

// For producer it relates to the advertising of a service, beginning when its begins to advertise, and the end timing
// when it removes its service advertisement
