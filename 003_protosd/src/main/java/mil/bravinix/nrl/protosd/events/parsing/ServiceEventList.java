/*
 * Holds ServiceEventDetails so that each source and service pair appears once, and feeds each log
 * event into that pair's single instance. getServiceEventList sorts the backing list by source
 * before handing it out. makeCopy and getCrossProductWith build new lists of per-entry copies, and
 * getListAsString renders plot rows numbered from 1.
 */
package mil.bravinix.nrl.protosd.events.parsing;

import java.util.ArrayList;
import java.util.Collections;

public class ServiceEventList {
    private ArrayList<ServiceEventDetails> serviceEventList;

    public ServiceEventList() {
        serviceEventList = new ArrayList<ServiceEventDetails>();
    }

    /**
     * Adds with no merge lookup; makeCopy uses it because its copies are already one per pair.
     */
    private void addServiceEvent(ServiceEventDetails serviceEvent) {
        serviceEventList.add(serviceEvent);
    }

    public ServiceEventDetails addServiceEvent(ServiceEventDetails serviceEvent, double time) {
        // The type is read from the incoming object before that object may be replaced by the
        // stored one, whose own type comes from its first line. For example, a producer's
        // Advertising line at 3.0 creates the entry. A later Removing line at 9.0 matches it
        // through equals, closes 3.0–9.0 on the stored instance, and that instance is returned.
        ServiceEventDetails.EventType newtype = serviceEvent.getEventType();
        int existing = serviceEventList.indexOf(serviceEvent);
        if (existing != -1) {
            serviceEvent = serviceEventList.get(existing);
        }
        else {
            serviceEventList.add(serviceEvent);
        }
        serviceEvent.addEvent(time, newtype);
        return serviceEvent;
    }

    public ArrayList<ServiceEventDetails> getServiceEventList() {
        // Sorts in place and returns the backing list itself, so later findEventFor and
        // getFirstEventFor scans follow this order.
        Collections.sort(serviceEventList);
        return serviceEventList;
    }

    public int size() {
        return serviceEventList.size();
    }

    public ServiceEventDetails findEventFor(String sourceName, String serviceName) {
        for (ServiceEventDetails event: serviceEventList) {
            if (sourceName.equals(event.getSource()) && serviceName.equals(event.getServiceName())) {
                return event;
            }
        }
        return null;
    }

    public ServiceEventDetails getFirstEventFor(String serviceName) {
        for (ServiceEventDetails event: serviceEventList) {
            if (event.getServiceName().equals(serviceName)) {
                return event;
            }
        }
        return null;
    }

    public ServiceEventList makeCopy() {
        ServiceEventList newList = new ServiceEventList();
        for (ServiceEventDetails event: serviceEventList) {
            newList.addServiceEvent(new ServiceEventDetails(event));
        }
        return newList;
    }

    public ServiceEventList getCrossProductWith(ConnectivityList connectivityList) {
        ServiceEventList newList = new ServiceEventList();
        ArrayList<TimeRange> connList = connectivityList.getConnectivityEventList();
        for (ServiceEventDetails sevent: serviceEventList) {
            // Fragmentation works on a copy, so the ranges in this list are left as they were.
            ServiceEventDetails event = new ServiceEventDetails(sevent);
            boolean compare = false;
            if(event.isProducer()) {
                compare = true;
            }
            else {
                // Consumers numbered at or below ParseRun.CONSUMER_GROUP_1 keep their ranges
                // whole; producers and later consumers get each connectivity range applied in
                // turn.
                if (Functions.getConsumerNumber(event.getSource()) > ParseRun.CONSUMER_GROUP_1) {
                    compare = true;
                }
            }
            if (compare) {
                TimeRangeEvents timeRangeEvents = event.getTimeRangeEvents();
                for (TimeRange fragmentedRange: connList) {
                    timeRangeEvents.applyFragmentationRange(fragmentedRange);
                }
            }
            // Entries left with no range are dropped.
            if (event.getTimeRangeEvents().size() > 0) {
                newList.addServiceEvent(event);
            }
        }
        return newList;
    }
    
    
    @Override
    public String toString() {
        return getListAsString(ParseRun.CSV_DELIMITER);
    }

    
    public String getListAsString(String delimiter) {
        StringBuffer str = new StringBuffer();
        // This is an identity comparison, so a delimiter that is equal in text but a different
        // String object gets no heading.
        if (delimiter == ParseRun.CSV_DELIMITER) {
            str.append(ServiceEventDetails.getHeading(delimiter) + "\n");
        }
        // Resets the shared counter so this output's rows start at 1, whatever earlier calls did.
        ServiceEventDetails.tmp = 1;
        for (ServiceEventDetails service: serviceEventList){
            str.append(service.getServiceDetailsAsString(delimiter));
        }
        return str.toString();
    }
}
