package mil.bravinix.nrl.protosd.api;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.logging.Logger;

import mil.bravinix.nrl.protosd.ProtoSD;
import mil.bravinix.nrl.protosd.api.exception.ServiceInfoException;
import mil.bravinix.nrl.protosd.util.AlphaNumSorter;

/**
 * Extends ServiceInfo by adding the "servicing" address, which is known by mDNS as an A record (data).  Unlike service name or
 * service type, which are mDNS service discovery concepts, the service address is network address and is thus a networking concept
 * rather than a service discover concept.
 */
public class ServiceInfoEndpoint extends ServiceInfo implements Comparable {

	/**
	 * Stays null if the local host name cannot be resolved, since the static block only prints the
	 * trace; every fallback below then assigns null.
	 */
	static String LOCAL_HOST_NAME;

	private OperatingMode operatingMode = OperatingMode.CONSUMER;

	private static final Logger logger = Logger.getLogger(ServiceInfoEndpoint.class.getName());

	/*
	 * The address for this endpoint - typically what would go into an A record
	 */
	private String serviceEndpoint = null;

	/*
	 * The address of the host that originates this advertisement
	 */
	private String advertConsumerAddress = null;

	/*
	 * The address of the host that advertises this service (i.e. the service producer)
	 */
	private String advertProducerAddress = null;

	/*
	 * The port of this endpoint
	 */
	private int port = -1;

	/*
	 * This is the key in the TXT field whose value is the address of the service endpoint
	 */
	public static String ENDPOINT_IDENTIFIER = "_endpoint";

	/*
	 * This is the key to the identifier whose value will be the producer's address (if needed)
	 */
	public static String PRODUCER_IDENTIFIER = "_producer";

	/**
	 * The ID to assign to the next new service put into producer mode.
	 */
	protected static long idCount = 0;

	/**
	 * The actual ID-mapping data.
	 */
	protected static ArrayList<ServiceInfo> idmapper = new ArrayList<ServiceInfo>();
	
	/*
	 * Initializes the local host name string
	 */
	static {
		// Resolved once, when the class loads, and shared by all instances.
		try {
			LOCAL_HOST_NAME = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
	}

	private ServiceInfoEndpoint() {

	}

	/**
	 * The operating mode is not copied, so the copy starts as CONSUMER until setOperatingMode is
	 * called.
	 */
	public ServiceInfoEndpoint(ServiceInfoEndpoint info) {
		super(info);

		this.serviceEndpoint = info.serviceEndpoint;
		this.advertConsumerAddress = info.advertConsumerAddress;
		this.advertProducerAddress = info.advertProducerAddress;
		this.port = info.port;

		// Also need to add a unique ID.
		generateIDs();
	}


	/**
	 *
	 * @param protoSD
	 * 		  The ProtoSD object associated with this service
	 * @param serviceName The actual name for this service (e.g. Go2Chat@ADSB) - this is the mDNS Instance Name which is a form of Service Name (the FQS is <Instance Name>.<Service Type>.<Domain>)
	 * @param serviceType The service type for this service (e.g. _refuel etc. to denote the service type supported by this service) "Service types must start with the underscore character _ and end with either _udp or _tcp."
	 * @param domain The domain for this service - empty string defaults to .local.
	 * @param port The port at which the service is/will be available
	 */
	public ServiceInfoEndpoint(ProtoSD protoSD, String serviceName, String serviceType, String domain, int port) throws ServiceInfoException {
		super(protoSD, serviceName, serviceType, domain);

		this.port = port;
		// Also need to add a unique ID.
		generateIDs();
	}

	public ServiceInfoEndpoint(ProtoSD protoSD, String serviceName, String serviceType, String domain, int port, MDNSTxtField txtField) throws ServiceInfoException {
		super(protoSD, serviceName, serviceType, domain, txtField);

		this.port = port;
		// Also need to add a unique ID.
		generateIDs();
	}

	/**
	 * Sets the service endpoint address, i.e. the mDNS A record data (the actual service address).
	 *
	 * @param protoSD
	 * @param serviceName
	 * @param serviceType
	 * @param domain
	 * @param serviceEndpoint
	 * @param port
	 */
	public ServiceInfoEndpoint(ProtoSD protoSD, String serviceName, String serviceType, String domain, String serviceEndpoint, int port) throws ServiceInfoException {
		super(protoSD, serviceName, serviceType, domain);

		this.serviceEndpoint = serviceEndpoint;
		this.port = port;

		// Also need to add a unique ID.
		generateIDs();
	}

	/*
	 * Will set the service endpoint as given by the constructor parameter
	 * (the mDNS A record data, which goes with the service port) along with the given MDNSTxtField
	 */
	public ServiceInfoEndpoint(ProtoSD protoSD, String serviceName, String serviceType, String domain, String serviceEndpoint, int port, MDNSTxtField txt) throws ServiceInfoException {
		super(protoSD, serviceName, serviceType, domain, txt);

		this.serviceEndpoint = serviceEndpoint;
		this.port = port;
		// Also need to add a unique ID.
		generateIDs();
	}

	/**
	 * The TXT helpers at the end of each branch read a field from the TXT record when it is null
	 * and write it into the record when it is set. So the order of assignments before them decides
	 * which way each value flows.
	 */
	public void setOperatingMode(OperatingMode operatingMode) {
		this.operatingMode = operatingMode;
		
		// An equal entry already in idmapper means the same service is being produced again, so
		// its ID is reused instead of taking a new one. Matching goes by equals, which ignores the
		// consumer and producer addresses.
		if (operatingMode.equals(OperatingMode.PRODUCER)) {
			ServiceInfo matches = null;
			for (ServiceInfo info : idmapper) {
				if (info.equals(this)) {
					matches = info;
					break;
				}
			}
			
			if (matches == null) {
				// This is a new service
				this.serviceID = idCount;
				System.out.println("Adding item with service id " + serviceID + " to idmapper");
				idmapper.add(this);
				idCount++;
				System.out.println("IDMapper bas " + idmapper.size() + " items now");
			} else {
				this.serviceID = matches.getServiceID();
			}
			
			// The ID is published as its decimal string, e.g. "0".
			txtField.addPair(ID_STRING, String.valueOf(serviceID));

			// The producer address is set to non-null before setAdvertProducerAddress, so a
			// producer always writes its own host into the TXT record rather than reading one.
			this.advertConsumerAddress = "";
			if (this.protoSD.getNetworkInterface() != null) {
				this.advertProducerAddress = protoSD.getNetworkInterface().getHostName();
			} else {
				this.advertProducerAddress = LOCAL_HOST_NAME;
			}
			setServiceEndpoint();
			setAdvertProducerAddress();
		}
		else if (operatingMode.equals(OperatingMode.CONSUMER)) {
			// A consumer usually has no producer address yet, so it is taken from the TXT record,
			// or defaults to this host when absent.
			this.advertConsumerAddress = LOCAL_HOST_NAME;
			setServiceEndpoint();
			setAdvertProducerAddress();
		}
		else if (operatingMode.equals(OperatingMode.PASSIVE)) {
			setServiceEndpoint();
			setAdvertProducerAddress();
		}
	}

	/**
	 * Linear scan that returns the first entry with the ID, or null when none has it.
	 */
	public static ServiceInfo getServiceInfoForID(long serviceID) {
		System.out.println("Searching " + idmapper.size() + " items for service id " + serviceID);
		for (ServiceInfo serviceInfo : idmapper) {
			System.out.println("Looking at info " + serviceInfo.getServiceName() + ":");
			if (serviceInfo.getServiceID() == serviceID)
				return serviceInfo;
		}

		return null;
	}

	public OperatingMode getOperatingMode() {
		return operatingMode;
	}

	/*
	 * Will get the endpoint's address from txt field and set it
	 * here, or write the known endpoint into the txt field
	 */
	private void setServiceEndpoint() {

		String address = null;

		// A null endpoint is filled from the TXT record, else this host. A known endpoint is
		// written to the record and overrides any value already there.
		if (this.serviceEndpoint == null) {
			address = txtField.getValueFor(ENDPOINT_IDENTIFIER);
			this.serviceEndpoint = address;

			if (serviceEndpoint == null) {
				this.serviceEndpoint = LOCAL_HOST_NAME; //default to this host if we didn't find anything
			}
		} else {
			txtField.addPair(ENDPOINT_IDENTIFIER, this.serviceEndpoint);
		}

	}


	/*
	 * Will get the producer's address from txt field and set it
	 * here, or write the known producer address into the txt field
	 */
	private void setAdvertProducerAddress() {

		String address = null;

		if (this.advertProducerAddress == null) {
			address = txtField.getValueFor(PRODUCER_IDENTIFIER);
			this.advertProducerAddress = address;

			if (advertProducerAddress == null) {
				this.advertProducerAddress = LOCAL_HOST_NAME; //default to this host if we didn't find anything
			}
		} else {
			txtField.addPair(PRODUCER_IDENTIFIER, this.advertProducerAddress);
		}

	}


	@Override
	protected String getIDString() {
		// Appends endpoint, port and consumer address, e.g. endpoint "hostA", port 5000 and a
		// producer's empty consumer address give "-hostA/5000-".
		return super.getIDString() + "-" + this.getServiceEndpoint() + "/" + port + "-" + advertConsumerAddress;
	}

	public String getServiceEndpoint() {
		return this.serviceEndpoint;
	}

	public void setServiceEndpoint(String serviceEndpoint) {
		this.serviceEndpoint = serviceEndpoint;
	}

	public String getAdvertConsumerAddress() {
		return advertConsumerAddress;
	}

	public void setAdvertConsumerAddress(String advertConsumerAddress) {
		this.advertConsumerAddress = advertConsumerAddress;
	}

	public String getAdvertProducerAddress() {
		return advertProducerAddress;
	}

	public void setAdvertProducerAddress(String advertProducerAddress) {
		this.advertProducerAddress = advertProducerAddress;
	}

	public int getPort() {
		return this.port;
	}

	public void setPort(int port) {
		this.port = port;
	}
	
	
	@Override
	public String toString() {

		String att = "";
		if (getAttributesAsBytes() != null) {
			// The bytes are decoded with the platform default charset.
			att = new String(getAttributesAsBytes());
		}

		String addr = this.getServiceEndpoint(); //the A record for this service ("service address")

		// The "/" is added only when there is an endpoint, giving "hostA/5000" or just "5000".
		if (addr == null) {
			addr = "";
		} else {
			addr+="/";
		}

		return this.getServiceName() + "," + this.getQualifiedServiceType() + "," + this.getDomain() + ", " + 
				addr + this.getPort() + " originating from: " + this.getAdvertConsumerAddress() + ", text = " + att;

	}

	/**
	 * Give us the quick and dirty summary
	 *
	 * @return The service name + service type + the interface/address naming pair that discovered it (hostname (ip if on .local))
	 */
	public String getSummary() {
		return this.getServiceName() + "." + this.getServiceType() + " @ " + this.getServiceEndpoint() + "." + this.getDomain() + ":" + this.getPort() + " -> " + (this.getNetworkInterface() == null ? "" : this.getNetworkInterface().getHostAndInterfaceNameAddressPair());
	}

	/**
	 * Get the name and address of where we got the info.
	 *
	 * @return The service name + service type + the interface/address naming pair that discovered it (hostname (ip if on .local))
	 */
	public String getNameAndAddressSummary() {
		return this.getServiceName() + "." + this.getQualifiedServiceType() + "@" + this.getServiceEndpoint() + ":" + this.getPort() + " -> " + (this.getNetworkInterface() == null ? "" : this.getNetworkInterface().getHostAndInterfaceNameAddressPair());
	}

	public String getHostAndServiceAddressPair() {
		return this.advertConsumerAddress + " (" + this.advertProducerAddress + "/" + this.serviceEndpoint + ")";
	}

	@Override
	public String toPrintableString() {
		String att = "";
		if (getAttributesAsBytes() != null) {
			att = new String(getAttributesAsBytes());
		}

		String addr = this.getServiceEndpoint();
		if (addr == null) {
			addr = "";
		} else {
			addr+="/";
		}

		return this.getServiceName() + "." + this.getQualifiedServiceType() + ": " + addr + this.getPort() + " originating from: " + this.getAdvertConsumerAddress() + " text = " + att;
	}

	@Override
	public boolean equals(Object obj) {

		// Any ServiceInfo is accepted. When obj is not a ServiceInfoEndpoint, only the superclass
		// comparison decides.
		if (!(obj instanceof ServiceInfo))
			return false;

		ServiceInfo info = (ServiceInfo) obj;

		logger.finest("Comparing this object: " + this.toPrintableString());
		logger.finest("With this object: " + info.toPrintableString());

		if (!super.equals(obj))
			return false;

		if (obj instanceof ServiceInfoEndpoint) {
			ServiceInfoEndpoint tocomp = (ServiceInfoEndpoint) obj;

			// Endpoints are compared only when both are non-null, so a null endpoint matches any
			// endpoint. The port is always compared.
			if (tocomp.getServiceEndpoint() != null && this.getServiceEndpoint() != null) {
				if (!tocomp.getServiceEndpoint().equals(this.getServiceEndpoint()))
					return false;
			}

			if (tocomp.getPort() != this.getPort())
				return false;

			return true;

		} else {
			return true;
		}

	}

	@Override
	public int compareTo(Object o) {
		if (o instanceof ServiceInfoEndpoint) {
			ServiceInfoEndpoint inf = (ServiceInfoEndpoint) o;
			// The argument's name is passed first, reversing the order that comparing this name to
			// the argument's would give.
			return AlphaNumSorter.compare(inf.getServiceName(), this.getServiceName());
		} else {
			// Non-ServiceInfoEndpoint arguments are rejected rather than ordered.
			throw new ClassCastException("Can't compare apples with oranges ...");
		}
	}
	
	/**
	 * Remove serviceinfo from idmapper (should be removeIDMapping)
	 */
	public void cleanup() {
		// ArrayList.remove matches by equals, so this removes the first equal entry, which may be
		// a different instance than this one.
		idmapper.remove(this);
	}

}
