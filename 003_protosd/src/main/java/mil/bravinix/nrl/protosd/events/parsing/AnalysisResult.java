/*
 * Holds the outcome of one analysis: whether it succeeded, its discovery and departure latencies,
 * and one attached object. The latencies stay NaN until a constructor or setter gives them a
 * value. compareTo sorts successful results ahead of failed ones, and within each group orders by
 * the sum of the two latencies.
 */
package mil.bravinix.nrl.protosd.events.parsing;

public class AnalysisResult implements Comparable {
	private boolean success = false;
	/**
	 * The no-argument constructor leaves both latencies at NaN, so "never measured" is a distinct
	 * value rather than zero.
	 */
	private double serviceDiscoveryLatency = Double.NaN;
	private double serviceDepartureLatency = Double.NaN;
	private Object object;

	public AnalysisResult() {
		success = false;
	}

	public AnalysisResult(boolean success, double serviceDiscoveryLatency,
			double serviceDepartureLatency) {
		this.success = success;
		this.serviceDiscoveryLatency = serviceDiscoveryLatency;
		this.serviceDepartureLatency = serviceDepartureLatency;
	}

	/**
	 * Copies every field of res. The attached object is shared by reference, not cloned.
	 */
	public AnalysisResult(AnalysisResult res) {
		this.success = res.isSuccess();
		this.serviceDepartureLatency = res.getServiceDepartureLatency();
		this.serviceDiscoveryLatency = res.getServiceDiscoveryLatency();
		this.object = res.getObject();
	}

	public boolean isSuccess() {
		return success;
	}

	public Object getObject() {
		return object;
	}

	public void setObject(Object object) {
		this.object = object;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public double getServiceDiscoveryLatency() {
		return serviceDiscoveryLatency;
	}

	public void setServiceDiscoveryLatency(double serviceDiscoveryLatency) {
		this.serviceDiscoveryLatency = serviceDiscoveryLatency;
	}

	public double getServiceDepartureLatency() {
		return serviceDepartureLatency;
	}

	public void setServiceDepartureLatency(double serviceDepartureLatency) {
		this.serviceDepartureLatency = serviceDepartureLatency;
	}

	/**
	 * Order according to the success and according to the latency
	 */
	public int compareTo(Object o) {
		if (o instanceof AnalysisResult) {
			AnalysisResult toCompare = (AnalysisResult) o;
			// Returning 1 when only the other result succeeded puts this one later. A sorted list
			// therefore lists successes first, and among them the lower sum comes first: a sum of
			// 1.5 sorts before 3.0.
			if (toCompare.isSuccess() && !this.isSuccess())
				return 1;
			if (!toCompare.isSuccess() && this.isSuccess())
				return -1;
			// Equal sums compare as 0, and a NaN sum, as from a result whose latencies were never
			// set, orders after every number.
			double mylatency = serviceDiscoveryLatency + serviceDepartureLatency;
			double theirlatency = toCompare.getServiceDepartureLatency()
					+ toCompare.getServiceDiscoveryLatency();
			return Double.compare(mylatency, theirlatency);
		}
		// Anything that is not an AnalysisResult ends here, and so does null, since instanceof is
		// false for it.
		throw new RuntimeException("Object " + o
				+ " is not a valid comparison for an AnalysisResult");
	}
	
	public String toString() {
		return "Success: " + success + ", dis-lat: " + serviceDiscoveryLatency + 
			", dep-lat: " + serviceDepartureLatency;
	}
	
}
