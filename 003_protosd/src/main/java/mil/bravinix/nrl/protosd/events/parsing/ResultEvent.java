/*
 * Ties a set of time range events to a service and consumer pair. Events order by service name,
 * then consumer name. Equality looks only at the two names.
 */
package mil.bravinix.nrl.protosd.events.parsing;

import mil.bravinix.nrl.protosd.util.AlphaNumString;

/**
 * This keeps track of a time range and measured QoS 
 *
 */
public class ResultEvent implements Comparable{
	
	TimeRangeEvents timeRangeEvents;
	String serviceName;
	String consumerName;
	public ResultEvent(TimeRangeEvents timeRangeEvents,String serviceName,String consumerName) {
		super();
		this.timeRangeEvents = timeRangeEvents;
		this.serviceName = serviceName;
		this.consumerName = consumerName;
	}

	@Override
	public int compareTo(Object o) {
		if (o instanceof ResultEvent) {
			ResultEvent them = (ResultEvent)o;
			// Service names are compared through AlphaNumString, and consumer names use plain
			// String order only to break ties.
			int servres = new AlphaNumString((getServiceName())).compareTo(
					new AlphaNumString(them.getServiceName()));
			int consname = getConsumerName().compareTo(them.getConsumerName());
			if (servres == 0)			
				return consname;
			else
				return servres;
		}
			
		else
			throw new RuntimeException("Comparable received incompatible object");
	}
	

	/**
	 * The time range events are ignored here, so two events for the same service and consumer are
	 * equal whatever their ranges. A null name in this event throws NullPointerException.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof ResultEvent) {
			ResultEvent them = (ResultEvent)o;
			if ((getConsumerName().equals(them.getConsumerName())) &&
			    (getServiceName().equals(them.getServiceName())))
			    return true;
			else
			    return false;
		}
		else
			return false;
	}

	public TimeRangeEvents getTimeRangeEvents() {
		return timeRangeEvents;
	}
	public void setTimeRangeEvents(TimeRangeEvents timeRangeEvents) {
		this.timeRangeEvents = timeRangeEvents;
	}
	public String getServiceName() {
		return serviceName;
	}
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
	public String getConsumerName() {
		return consumerName;
	}
	public void setConsumerName(String consumerName) {
		this.consumerName = consumerName;
	}

	
}
