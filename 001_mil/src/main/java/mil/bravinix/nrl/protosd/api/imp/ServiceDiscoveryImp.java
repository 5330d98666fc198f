/*
 * Bridges JmDNS listener callbacks into the ServiceDiscovery base class for the consumer side. The
 * query, listener and search calls mark the DiscoveryInstance as a consumer and register this
 * object with the JmDNS engine taken from it. JmDNS then calls back: serviceTypeAdded browses each
 * new type, serviceAdded and serviceRemoved wrap events as ServiceInfo for handleServiceDiscovered
 * and handleServiceRemoved, and serviceResolved builds a ServiceInfoEndpoint for services held in
 * the inherited services collection and hands it to handleServiceResolved. resolve runs a JmDNS
 * lookup on its own thread that feeds the same serviceResolved path, and static counters number
 * each callback in the log.
 */
package mil.bravinix.nrl.protosd.api.imp;

import java.io.IOException;
import java.net.InetAddress;
import java.util.logging.Logger;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;
import javax.jmdns.ServiceTypeListener;

import mil.bravinix.nrl.protosd.api.MDNSTxtField;
import mil.bravinix.nrl.protosd.api.OperatingMode;
import mil.bravinix.nrl.protosd.api.ServiceDiscovery;
import mil.bravinix.nrl.protosd.api.ServiceInfo;
import mil.bravinix.nrl.protosd.api.ServiceInfoEndpoint;
import mil.bravinix.nrl.protosd.api.exception.ServiceInfoException;
import mil.bravinix.nrl.protosd.util.DNSServiceNames;

/**
 * Default JMDNS implementation for ServiceDiscovery.
 */
public class ServiceDiscoveryImp extends ServiceDiscovery implements
		ServiceListener, ServiceTypeListener {

	/**
	 * JmDNS engine fetched from the instance at construction; every browse, lookup and close in
	 * this class goes through it.
	 */
	JmDNS jmdns;

	/**
	 * Reference to the software instance that is consuming services
	 */
	DiscoveryInstance instance;

	/**
	 * Used for logging
	 */
	private final static Logger logger = Logger
			.getLogger(ServiceDiscoveryImp.class.getName());

	/**
	 * Static, so shared by every ServiceDiscoveryImp; each resolve callback takes the current
	 * value and increments it, e.g. the first logs call no 1 and the next call no 2.
	 */
	static int resolveCount = 1;

	/**
	 * Same numbering scheme for serviceAdded calls.
	 */
	static int discoverCount = 1;

	/**
	 * Same numbering scheme for serviceRemoved calls.
	 */
	static int removeCount = 1;

	public ServiceDiscoveryImp(DiscoveryInstance instance) {
		this.jmdns = instance.getMdnsImp();
		this.instance = instance;
	}

	@Override
	public ServiceInfoEndpoint[] queryForServices(ServiceInfo info)
			throws ServiceInfoException {
		ServiceInfoEndpoint[] infos;
		instance.addOperatingMode(OperatingMode.CONSUMER);
		String typeAndDomain = info.getQualifiedServiceType();
		// Looks up one instance by qualified type plus service name, so at most one endpoint can
		// come back.
		javax.jmdns.ServiceInfo serviceInfo = jmdns.getServiceInfo(
				typeAndDomain, info.getServiceName());
		// No match yields null rather than an empty array, so callers must check for null.
		if (serviceInfo == null) {
			return null;
		}
		infos = new ServiceInfoEndpoint[1];
		infos[0] = new ServiceInfoEndpoint(instance.getProtoSD(), serviceInfo
				.getName(), serviceInfo.getType(), serviceInfo
				.getHostAddress(), serviceInfo.getPort());
		return infos;
	}

	@Override
	protected void addServiceTypeListener(String type) {
		// Consumer mode is added before browsing starts, so the instance reflects it by the time
		// callbacks arrive.
		instance.addOperatingMode(OperatingMode.CONSUMER);
		jmdns.addServiceListener(type, this);
	}

	@Override
	protected void removeServiceTypeListener(String type) {
		// Removing a listener leaves the operating modes unchanged.
		jmdns.removeServiceListener(type, this);
	}

	@Override
	protected void searchForAllServices() {
		instance.addOperatingMode(OperatingMode.CONSUMER);
		try {
			// Each type then found is browsed by serviceTypeAdded.
			jmdns.addServiceTypeListener(this);
		} catch (IOException e) {
			// On failure the error is only printed and the method returns normally with no type
			// listener in place.
			e.printStackTrace();
		}
	}

	public void serviceTypeAdded(ServiceEvent event) {
		String type = event.getType();
		logger.finer(jmdns.getName() + ": Discovered New Service Type "
				+ event.getType()
				+ " -> searching for service instances ...");
		// Every discovered type gets this object as its listener, so instance events for all types
		// reach serviceAdded.
		jmdns.addServiceListener(type, this);
	}

	/**
	 * Subtype events are ignored.
	 */
	public void subTypeForServiceTypeAdded(ServiceEvent event) {
	}

	public void serviceAdded(ServiceEvent event) {
		// Takes this call's number before incrementing, so the enter, calling and left log lines
		// share one number.
		int localcount = discoverCount++;
		logger.info(jmdns.getName() + ": Service Discovered Enter: "
				+ ", Name: " + event.getName() + ", call no: " + localcount);

		ServiceInfo gserviceinfo = null;
		String name = event.getName();
		String qualType = event.getInfo().getType();
		// The JmDNS type carries the domain; it is split so ServiceInfo receives type and domain
		// separately.
		String type = DNSServiceNames.getServiceTypeFrom(qualType);
		String domain = DNSServiceNames.getDomain(qualType);

		logger.fine(jmdns.getName() + ": Service Discovered: " + ", Name: "
				+ name + ", Qual Type: " + qualType + ", Type: " + type
				+ ", domain: " + domain);
		// First attempt keeps the TXT record; a failure is only printed and the fallback below
		// takes over.
		try {
			gserviceinfo = new ServiceInfo(instance.getProtoSD(), name, type,
					domain, new MDNSTxtField(event.getInfo()));
		} catch (ServiceInfoException e) {
			e.printStackTrace();
		}

		// fall back to a service description without the TXT field
		try {
			if( gserviceinfo == null){
				gserviceinfo = new ServiceInfo(instance.getProtoSD(), name,
						type, domain);
			}
		} catch (ServiceInfoException e) {
			// If even the plain description is rejected, the callback ends with an unchecked
			// exception and the base class is not told.
			throw new RuntimeException(
					"Discovered Service has fatal errors for service: Name = "
							+ name + ", type=" + type
							+ ", domain=" + domain);
		}
		// The configured interface is copied only when both the configuration and its interface
		// are set.
		if (instance.getSDSConfiguration() != null) {
			if (instance.getSDSConfiguration().getNetworkInterface() != null)
				gserviceinfo.setNetworkInterface(instance.getSDSConfiguration()
						.getNetworkInterface());
		}

		// service type enumeration entries are not passed on
		if (event.getType().startsWith("_services.")) {
			// The description built above is discarded for these entries, so the base class never
			// sees them.
			return;
		}

		logger.fine(jmdns.getName() + ": Service Discovered calling super: "
				+ ", Name: " + event.getName() + ", call no: " + localcount);
		super.handleServiceDiscovered(gserviceinfo);
		logger.fine(jmdns.getName() + ": Service Discovered left: " + ", Name: "
				+ event.getName() + ", call no: " + localcount);
	}

	public void serviceRemoved(ServiceEvent event) {
		int localcount = removeCount++;
		logger.fine(jmdns.getName() + ": Service Removed Enter: " + ", Name: "
				+ event.getName() + ", call no: " + localcount);
		javax.jmdns.ServiceInfo sInfo = event.getInfo();
		ServiceInfo gserviceinfo = null;
		try {
			// Removal builds its description from the event's name and type as reported, with no
			// domain split and no TXT.
			gserviceinfo = new ServiceInfo(instance.getProtoSD(), event
					.getName(), event.getType());
		} catch (ServiceInfoException e) {
			// The message takes its details from the event's JmDNS info, including its domain.
			throw new RuntimeException(
					"Discovered Service has fatal errors for service: Name = "
							+ sInfo.getName() + ", type=" + sInfo.getType()
							+ ", domain=" + sInfo.getDomain());
		}

		logger.fine(jmdns.getName() + ": Service Removed calling super: "
				+ ", Name: " + event.getName() + ", call no: " + localcount);
		super.handleServiceRemoved(gserviceinfo);
		logger.fine(jmdns.getName() + ": Service Removed left: " + ", Name: "
				+ event.getName() + ", call no: " + localcount);
		// The exit is also printed to standard output, besides the log lines.
		System.out.println(jmdns.getName() + ": Service Removed Exit");
	}

	public void serviceResolved(ServiceEvent event) {
		// Delegates to the overload that ResolveThread also uses, so both paths apply the same
		// filters.
		serviceResolved(event.getInfo());
	}

	// builds the consumer endpoint for a resolved service of interest
	public void serviceResolved(javax.jmdns.ServiceInfo sInfo) {
		// JmDNS reports a service resolved once it has its SRV and address records, with this
		// placeholder while the TXT record has not arrived, and reports it again with the TXT.
		if (sInfo.getTextBytes() == javax.jmdns.impl.DNSRecord.EMPTY_TXT) {
			// The check compares references with the JmDNS constant, so only that exact
			// placeholder array is skipped, and the resolve counter is not advanced.
			return;
		}
		int localcount = resolveCount++;
		logger.fine(jmdns.getName() + ": Service Resolved Enter: "
				+ ", Name: " + sInfo.getName() + ", call no: " + localcount);

		// remove domain from type
		String qualType = sInfo.getType();
		String type = DNSServiceNames.getServiceTypeFrom(qualType);
		String domain = DNSServiceNames.getDomain(qualType);
		ServiceInfoEndpoint serviceInfoEndpoint = null;
		ServiceInfo serviceInfo = null;
		logger.finest(jmdns.getName()
				+ ": RESOLVED OK : " + sInfo.getName() + "/" + type);
		try {
			serviceInfo = new ServiceInfo(instance.getProtoSD(),
					sInfo.getName(), type, domain);
			// Only services already in the inherited services collection (matched via equals) get
			// an endpoint; others return silently.
			if (services.contains(serviceInfo) == false) {
				return;
			}

			MDNSTxtField txt = new MDNSTxtField(sInfo);
			// The endpoint gets port and TXT but no host address, unlike the one built in
			// queryForServices.
			serviceInfoEndpoint = new ServiceInfoEndpoint(
					instance.getProtoSD(), sInfo.getName(), type, domain, sInfo
							.getPort(), txt);

		} catch (ServiceInfoException e) {
			throw new RuntimeException(
					"Resolved Service has errors in definition for service: Name = "
							+ sInfo.getName() + ", type=" + type + ", domain="
							+ domain);
		}
		if ((instance.getSDSConfiguration() != null) && (instance.getSDSConfiguration().getNetworkInterface() != null)) {
			serviceInfoEndpoint.setNetworkInterface(instance
					.getSDSConfiguration().getNetworkInterface());
		}

		// The endpoint is set up for consumer use before the base class receives it.
		serviceInfoEndpoint.configureForMode(OperatingMode.CONSUMER);

		logger.fine(jmdns.getName() + ": Service Resolved calling super: "
				+ ", Name: " + sInfo.getName() + ", call no: " + localcount);
		handleServiceResolved(serviceInfoEndpoint);
		logger.fine(jmdns.getName() + ": Service Resolved Left: " + ", Name: "
				+ sInfo.getName() + ", call no: " + localcount);
	}

	private String getInet4HostAddress(javax.jmdns.ServiceInfo sInfo) {
		// Returns the first IPv4 address as text, or null when the service has none.
		InetAddress[] addresses = sInfo.getInet4Addresses();
		if (addresses.length > 0)
			return addresses[0].getHostAddress();
		return null;
	}

	private byte[] getTextBytes(javax.jmdns.ServiceInfo sInfo) {
		// Decodes with the platform default charset.
		String text = new String(sInfo.getTextBytes());
		byte[] textBytes = null;
		if (text == null || text.trim().length() == 0) {
			textBytes = new byte[0];
		} else {
			// remove a single byte from front (if there is something there)
			String wholearr = text.trim();
			String onlyText = "";
			if (wholearr.length() == 0) {
				onlyText = "";
			} else {
				// Drops the leading character, which is then restored below if it is not a digit,
				// e.g. "3abc" gives "abc" while "abc" stays "abc".
				onlyText = wholearr.substring(1);
			}

			// the leading character is only dropped if it parses as a number
			boolean keep = true;
			try {
				// Integer.parseInt on one character succeeds only for a digit, so only a leading
				// digit is removed.
				Integer.parseInt(wholearr.substring(0, 1));
			} catch (NumberFormatException e) {
				keep = false;
			}

			if (!keep) {
				onlyText = wholearr;
			}

			// The result is encoded with the platform default charset again.
			textBytes = onlyText.getBytes();
		}
		return textBytes;
	}

	@Override
	protected void resolve(ServiceInfo info) {
		logger.finer(jmdns.getName() + ": Resolving name/type: "
				+ info.getServiceName() + "/" + info.getQualifiedServiceType());
		// Each request gets its own thread, so the caller does not wait for the JmDNS lookup.
		new ResolveThread(info, this).start();
	}

	@Override
	public void finalize() {
		// Runs only if the garbage collector finalizes this object; closing the engine ends all
		// browsing through it.
		logger.fine(jmdns.getName() + ": Exiting PROTO-SD Discovery...");
		try {
			jmdns.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Performs one lookup for one ServiceInfo and hands any result back to the owning
	 * ServiceDiscoveryImp.
	 */
	private class ResolveThread extends Thread {

		ServiceInfo info;

		ServiceDiscoveryImp listener;

		private ResolveThread(ServiceInfo info, ServiceDiscoveryImp listener) {
			this.info = info;
			this.listener = listener;
		}

		@Override
		public void run() {
			// Same type-plus-name lookup as queryForServices, run off the caller's thread.
			javax.jmdns.ServiceInfo service = jmdns
					.getServiceInfo(info.getQualifiedServiceType(), info
							.getServiceName());
			if (service != null) {
				logger.finer(jmdns.getName() + ": Got service ... : "
						+ service.getName());
				// The result still passes the placeholder-TXT and services-collection checks, so
				// it may be dropped there.
				listener.serviceResolved(service);
				logger.finer(jmdns.getName() + ": Request finished for ... : "
						+ service.getName());

			} else {
				// A miss is only logged; the base class receives no callback for this request.
				logger
						.warning(jmdns.getName()
								+ ":  Can't find service ... : "
								+ info.getServiceName() + "."
								+ info.getQualifiedServiceType());
			}

		}

	}

}
