/*
 * Reads service discovery events, splits them into producer adverts and consumer discoveries, and
 * scores how each consumer saw each advert. process fills both event lists and can split adverts
 * by the ping connectivity ranges. getResults then compares every consumer against its advert list
 * to get a success rate and mean and maximum latencies. mergeResults folds those per-consumer
 * results into one result per service name. The output methods read the merged map and the
 * connectivity list to build gnuplot data for outage bands, per-service bars and Y/N labels, so
 * process must run first.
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

/**
 * Parser for service discovery events of producers and consumers
 */
@SuppressWarnings("unused")
public class ServiceEventParser extends CSVProcessor {

	// root of a service name
	private String serviceNameRoot = null;
	
	// service discovery system
	private String discoverySystem = null;
	
	/**
	 * Filled by process: events whose details report isProducer go to producerEventList, and all
	 * others go to consumerEventList.
	 */
	ServiceEventList consumerEventList;
	ServiceEventList producerEventList;
	/**
	 * This stays null unless a connectivity list was given; then it is the producer list crossed
	 * with the connectivity ranges.
	 */
	ServiceEventList fragmentedProducerEventList;
	
	/**
	 * getResults overwrites this for each consumer, so it ends as the size of the list used for
	 * the last consumer.
	 */
	int numberOfServices;
	
	double successRate;
	double serviceDiscoveryLatency;
	double maxDiscovertLatency;
	double serviceDepartureLatency;
	double maxDepartureLatency;
	
	ConnectivityList connectivityList;
	
	private int numberOfAdverts;
	
	private int numberOfAdvertsAfterFragmentation;
	
	/**
	 * For each advert and consumer, the comparison results; mergeResults reads them by index
	 * alongside the key's time ranges.
	 */
	SortedMap<ResultEvent,AnalysisResult[]> resultsForAdverts;
	
	/**
	 * One merged result per service name; its object holds the TimeRange the result was first
	 * taken from.
	 */
	SortedMap<AlphaNumString,AnalysisResult> reducedResultsForAdverts;
	
	
	public ServiceEventParser(String fileName,ConnectivityList connectivityList) throws IOException {
		super(fileName);
		this.connectivityList = connectivityList;
	}

	@Override
	protected void process(ArrayList<String[]> lines) {
	    consumerEventList = new ServiceEventList();
	    producerEventList = new ServiceEventList();
		
		for (String [] line: lines) {
			boolean validline = true;
			// When parsing fails, time stays 0, so an unparsable row never reaches the end-of-run
			// break and is only skipped.
			double time = 0;
			try {
				time = Double.parseDouble(line[0]);
			}
			catch (NumberFormatException e) {
				validline = false;
			}
			// stop if time is greater than end 
			if (time > ParseRun.EMULATION_DURATION) {  break; }
			// otherwise
			if (validline) {
				// After the break no later row is read, so rows are expected in time order: one
				// row past the end hides every row after it.
				String source = line[1];
				String eType = line[2];  
				String serviceName = line[4];
				ServiceEventDetails se = new ServiceEventDetails(source,serviceName,eType);
				if (se.isProducer()) {
					System.out.println(source+"/"+serviceName + " is a producer");
					producerEventList.addServiceEvent(se, time);
					
					extractServiceInfo(se); // get nodes/service/discovery system
					System.out.println("Number of Adverts = "+producerEventList.size());
				}
				else {
					consumerEventList.addServiceEvent(se, time);
				}
			}	
		}
		
		// This is counted before fragmentation, so it is the raw number of producer events.
		numberOfAdverts = producerEventList.size();
		
        // fragmentation only if you have connectivity events!
		if (connectivityList != null) {
		  fragmentedProducerEventList = producerEventList.getCrossProductWith(connectivityList);
		  numberOfAdvertsAfterFragmentation = fragmentedProducerEventList.size();
		}
	    
		
		// getResults must run before mergeResults, which reads resultsForAdverts.
		getResults();
		
		mergeResults();
	}

	/**
	 * Obtain the discovery results of every consumer for each advert
	 */
	public void getResults() {
		resultsForAdverts = Collections.synchronizedSortedMap(new TreeMap<>());
		
		// totalAdverts counts single comparison results, not list entries, and it is the divisor
		// for the rate and both mean latencies.
		int totalAdverts = 0;
		int success = 0;
		double discoveryLatency = 0;
		double departureLatency = 0;
		double maxdiscoveryLatency = 0;
		double maxdepartureLatency = 0;
		
		// for each consumer
		for (int i=0;i<ParseRun.NUMBER_OF_CONSUMERS;i++) {
			
			// Consumers are named "Consumer1-eth0" up to NUMBER_OF_CONSUMERS. With the defaults
			// CONSUMER_GROUP_1 is 4, so consumers 1 to 4 use the full producer list and 5 to 9 use
			// the fragmented one, when there is one.
			String consumerName = "Consumer"+(i+1)+"-eth0";
			
			ServiceEventList advertisedServiceList;
			
			// Group1 ALL
			if (i>=ParseRun.CONSUMER_GROUP_1 && fragmentedProducerEventList != null) {
				advertisedServiceList = fragmentedProducerEventList;
			}
			else {
			    advertisedServiceList = producerEventList;
			}
			
			numberOfServices = advertisedServiceList.size();
			
			// for each service
			for (ServiceEventDetails advertisedServiceEvent: advertisedServiceList.getServiceEventList()) {
				
				totalAdverts++;
				// modified for fragmentation, service events may have different services
				String serviceName = advertisedServiceEvent.getServiceName();
				ServiceEventDetails consumerDiscoveryEvent = consumerEventList.findEventFor(consumerName, serviceName);
				AnalysisResult [] results = advertisedServiceEvent.getResultsComparisonsForConsumer(consumerDiscoveryEvent);
				for (AnalysisResult res: results) {
					if (res.isSuccess()) {
						success++;
						discoveryLatency += res.getServiceDiscoveryLatency();
						departureLatency += res.getServiceDepartureLatency();
						// Maximum latencies are taken over successful results only; failures add
						// to the count but not to the latencies.
						maxdiscoveryLatency = Math.max(res.getServiceDiscoveryLatency(),maxdiscoveryLatency);
					    maxdepartureLatency = Math.max(res.getServiceDepartureLatency(),maxdepartureLatency);
					    System.out.println(consumerName+"/"+serviceName+", disc-lat "+res.getServiceDiscoveryLatency()+" "+
								                   "departure "+res.getServiceDepartureLatency());
					}
					else {
						System.out.println("Consumer"+consumerName+" for advert "+serviceName+" failed ...");
						System.out.println("disc-lat "+res.getServiceDiscoveryLatency()+" "+
				                   "disc-dep "+res.getServiceDepartureLatency());
					}
				}
				
				// Together with the increment above, an advert that yields 3 results adds 3 to
				// totalAdverts, and one that yields none still adds 1.
				if (results.length > 1) {
					totalAdverts = totalAdverts+(results.length-1);
				}
				
				ResultEvent res = new ResultEvent(advertisedServiceEvent.getTimeRangeEvents(),serviceName,consumerName);
				resultsForAdverts.put(res, results);
		    }
		}
		
		// Failures count in the divisor: with 10 results, 8 of them successful with 4.0 s total
		// discovery latency, the rate is 80.0 and the mean is 0.4, not 0.5. With no results at
		// all, the double divisions give NaN.
		successRate = ((double)success/totalAdverts)*100;
		serviceDiscoveryLatency = discoveryLatency/totalAdverts;
		serviceDepartureLatency = departureLatency/totalAdverts;
		maxDepartureLatency = maxdepartureLatency;
		maxDiscovertLatency = maxdiscoveryLatency;
	}
	
	/**
	 * Returns a summary of the results in String format
	 */
	public String getSummaryResults () {
		StringBuffer str = new StringBuffer();
		
		// Only the rate and the mean latencies are reported; the maxima stay in their fields.
		// Until a producer event has been seen, discoverySystem is null and prints as null.
		str.append(discoverySystem+" (QoSa "+QoS.DISCOVERY_LATENCY+" QoSd "+QoS.UN_DISCOVERY_LATENTY+")");
		str.append(" SR "+roundTwoDecimals(successRate)+
				   " SDDa "+roundTwoDecimals(serviceDiscoveryLatency));
		str.append(" SDDd "+roundTwoDecimals(serviceDepartureLatency));
		
		return str.toString();
	}
	
	/**
	 * Round a double value to 2 decimal places.
	 *
	 * @post returns the double rounded to 2 decimals
	 */
	public static double roundTwoDecimals(double d) {
		// "#.##" rounds half-even and drops trailing zeros, so 0.125 gives 0.12 and 3.10 gives
		// 3.1. The decimal point is '.' whatever the default locale, so valueOf reads it back.
		DecimalFormat twoDForm = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
	    return Double.valueOf(twoDForm.format(d));
	}
	
	
	/**
	 * Merges the results of all consumers into one result per advert name
	 */
	@SuppressWarnings("unchecked")
	public void mergeResults() {
		reducedResultsForAdverts = Collections.synchronizedSortedMap(new TreeMap<>());
		
		// Keys are walked in reverse sort order, so for each service name the entry seen first
		// here is the one that sorts last.
		Set keys = resultsForAdverts.keySet();
		List resultList = new ArrayList(keys);
		Collections.reverse(resultList);
		
		int cc =1;
		for (Object serv: resultList) {
			ResultEvent service = (ResultEvent)serv;
			AnalysisResult [] results = resultsForAdverts.get(service);
			AlphaNumString serviceName = new AlphaNumString(service.getServiceName());
			
			int i=0;
			// results[i] is paired with the i-th time range, so each results array must be at
			// least as long as the key's range list.
			for (TimeRange trange: service.getTimeRangeEvents().getTimeRangeEvents()) {
				AnalysisResult myResult = new AnalysisResult(results[i]);
				
				// A name that is already merged keeps its first time range and result. Any later
				// failure for that name clears its success, so a name succeeds only if all its
				// results did.
				AnalysisResult res = reducedResultsForAdverts.get(serviceName);
				
				// EXISTING 
				if (res != null) {

					if (!results[i].isSuccess()) {
						res.setSuccess(false);
					}
				}
				else {
					// The stored copy carries the time range, which the plot methods read back as
					// its object.
					myResult.setObject(trange);
					reducedResultsForAdverts.put(serviceName,myResult);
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
	
	@SuppressWarnings("unchecked")
	public String getResultsAsString (String delimiter) {
		StringBuffer str = new StringBuffer();

		if (delimiter == ParseRun.CSV_DELIMITER) {
			str.append(ServiceEventDetails.getHeading(delimiter)+"\n");
		}
		
		// lastKey needs a non-empty merged map and throws NoSuchElementException otherwise. Outage
		// bars rise to size+1, one row above the top service bar.
		AlphaNumString lastAdvert = reducedResultsForAdverts.lastKey();
		int lastAdvertCount = reducedResultsForAdverts.size()+1;
		
		// FIRST RED-LINES FOR UNAVAILABILITY 
		
		Set keys = reducedResultsForAdverts.keySet();
		List resultList = new ArrayList(keys);
		Collections.reverse(resultList);
		
		int count =1;
		double previousx = 0;
		
		// Each range adds a baseline segment from the previous range end, then a raised segment
		// over the range. For ranges 2 to 5 and 8 to 10 with 3 services (height 4), the points are
		// (0,0) (2,0) (2,4) (5,4) (5,0) (8,0) (8,4) (10,4), closed below by (10,0) and
		// (duration,0).
		for (TimeRange outage: connectivityList.getConnectivityEventList()) {
			
			Integer connected = (Integer) outage.getObject();
				str.append("\"");
				str.append("\"");
				str.append(delimiter+
						   previousx+
						   delimiter+
						   0);
				str.append("\n");
				
				str.append("\"");
				str.append("\"");
				str.append(delimiter+
						   outage.getStart()+
						   delimiter+
						   0);
				str.append("\n");
				
				str.append("\"");
				str.append("\"");
				str.append(delimiter+
						   outage.getStart()+
						   delimiter+
						   lastAdvertCount);
				str.append("\n");
				
				str.append("\"");
				str.append("\"");
				str.append(delimiter+
						   outage.getEnd()+
						   delimiter+
						   lastAdvertCount);
				str.append("\n");
			previousx = outage.getEnd();
		}
		
		// This closes the baseline from the last range end out to EMULATION_DURATION.
		str.append("\"");
		str.append("\"");
		str.append(delimiter+
				   previousx+
				   delimiter+
				   0);
		str.append("\n");
		
		str.append("\"");
		str.append("\"");
		str.append(delimiter+
				   ParseRun.EMULATION_DURATION+
				   delimiter+
				   0);
		str.append("\n");
		
		// Two blank lines end a data block, which gnuplot reads as a separate index.
		str.append("\n");
		str.append("\n");
		
		
		// RED-LINES DONE NOW FOR EACH SERVICE ADVERTISED
		
		count =2;
		for (Object serv: resultList) {
			AlphaNumString serviceName = (AlphaNumString)serv;
			AnalysisResult result = reducedResultsForAdverts.get(serviceName); 
			
			TimeRange range1 = (TimeRange) result.getObject();
			
			str.append("\""+serviceName+"\"");
			str.append(delimiter+
					   range1.getStart()+
					   delimiter+
					   count);
			str.append("\n");
			
			str.append("\""+serviceName+"\"");
			str.append(delimiter+
					   range1.getEnd()+
					   delimiter+
					   count);
			str.append("\n");
			
			str.append("\n");
			str.append("\n");
			count++;
		}
				
		return str.toString();
	}
	
	@SuppressWarnings("unchecked")
	public String getLabelsAsString (String delimiter) {
		StringBuffer str = new StringBuffer();

		if (delimiter == ParseRun.CSV_DELIMITER) {
			str.append(ServiceEventDetails.getHeading(delimiter)+"\n");
		}
		
		Set keys = reducedResultsForAdverts.keySet();
		List resultList = new ArrayList(keys);
		Collections.reverse(resultList);
		
		int count = 2;
		
		for (Object serv: resultList) {
			AlphaNumString serviceName = (AlphaNumString)serv;
			AnalysisResult result = reducedResultsForAdverts.get(serviceName);
			String toShow = "N";
			if (result.isSuccess()) { toShow = "Y"; }
		
			TimeRange range1 = (TimeRange) result.getObject();
			
			str.append("\""+serviceName+"\"");
			// Each label sits at its bar's midpoint, half a row above it: a range of 4 to 10 on
			// row 2 gives x 7.0 and y 2.5.
			double halway = (range1.getEnd()-range1.getStart())/2;
			double xpos = range1.getStart()+halway;
			double ypos = count+0.5;
			str.append(delimiter+
					   xpos+
					   delimiter+
					   ypos+
					   delimiter+
					   toShow);
			str.append("\n");
			
			str.append("\n");
			str.append("\n");
			
			count++;
		}
		return str.toString();
	}
	
	/**
	 * Tests if a consumer is connected at the specified time
	 *
	 * @post returns true if a consumer is connected at eventTime and false otherwise
	 */
	public boolean isConsumerConnected (String source, double eventTime){
		System.out.println("checking if source "+source+" is connected to producer at time "+eventTime);
		int consumerNumber = Functions.getConsumerNumber(source);
		
		// Group1 ALL
		if (consumerNumber <= ParseRun.CONSUMER_GROUP_1) {
			return true;
		}
		
		// Search
		return isEventInRange(eventTime);
	}
	
	
	/**
	 * Tests if an event is in range
	 *
	 * @post returns true if a connectivity event occurs within the specified range
	 */
	public boolean isEventInRange(double eventTime) {
		ArrayList<TimeRange> pingDistribution = connectivityList.getConnectivityEventList();
		
		// A linear scan that returns true at the first range containing eventTime.
		for (TimeRange pingRange: pingDistribution) {
			if (pingRange.isInRange(eventTime)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Extract service information
	 */
	public void extractServiceInfo(ServiceEventDetails event) {
		// Only the first producer event sets both values; later calls return at once.
		if (serviceNameRoot != null) return;
		
		String serviceName = event.getServiceName();
		// get pattern here
		int startSDS = serviceName.indexOf("Service");
		// Seven is the length of "Service": for XServiceA1 the root is XService and the discovery
		// system is X. The name must contain "Service", or the second substring gets an end index
		// of -1 and throws.
		int start = startSDS+7;
		
		if (serviceNameRoot == null) {
			serviceNameRoot = serviceName.substring(0, start);
		}
		
		if (discoverySystem == null) {
			discoverySystem = serviceName.substring(0, startSDS);
		}
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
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
		// StringBuffer appends null as the text null, which happens when no connectivity list was
		// given.
		str.append(fragmentedProducerEventList);
		return str.toString();
	}

	/**
	 * @return the consumerEventList
	 */
	public ServiceEventList getConsumerEventList() {
		return consumerEventList;
	}

	/**
	 * @return the producerEventList
	 */
	public ServiceEventList getProducerEventList() {
		return producerEventList;
	}

	/**
	 * @return the fragmentedProducerEventList
	 */
	public ServiceEventList getFragmentedProducerEventList() {
		return fragmentedProducerEventList;
	}
	
	/**
	 * @return the connectivityList
	 */
	public ConnectivityList getConnectivityList() {
		return connectivityList;
	}
}
