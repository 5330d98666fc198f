/*
 * Decides whether a discovery range followed an advert range closely enough.
 */
package mil.bravinix.nrl.protosd.events.parsing;

public class QoS {
	static double DISCOVERY_LATENCY = 2; //  s
	static double UN_DISCOVERY_LATENTY = 5.0; // s
	
       public static boolean isQoSSatisfiedFor(TimeRange advertRange,TimeRange discoveryRange) {
		double discoveryLatency = Math.abs(discoveryRange.getStart() - advertRange.getStart());
		double serviceLeavingLatency = Math.abs(discoveryRange.getEnd() - advertRange.getEnd());
		// Both gaps are absolute and the tests are strict. With an advert of 10–50, a discovery of
		// 11.5–54 passes, but 12–50 fails.
		if (discoveryLatency < DISCOVERY_LATENCY && serviceLeavingLatency < UN_DISCOVERY_LATENTY)
			return true;
		else
			return false;
	}

}
