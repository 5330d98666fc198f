package mil.bravinix.nrl.protosd.api;

import java.util.ArrayList;
import java.util.logging.Logger;

import mil.bravinix.nrl.protosd.ProtoSD;
import mil.bravinix.nrl.protosd.api.exception.ServiceInfoException;
import mil.bravinix.nrl.protosd.util.AlphaNumSorter;

/**
 * Subclass of {@link ServiceInfo} when delving into service implementations.
 */
public class ServiceInfoEndpoint extends ServiceInfo implements Comparable
{
	/**
	 * Stays CONSUMER until configureForMode is called; the copy constructor does not copy it.
	 */
	private OperatingMode operatingMode = OperatingMode.CONSUMER;

    private static final java.util.logging.Logger logger = Logger
			.getLogger(ServiceInfoEndpoint.class.getName());
	/**
	 * This is either the IP address or name of the machine running this service.
	 */
	private String serviceEndpoint = null;

	/**
	 * Network interface used by service consumers.
	 */
	private String advertConsumerInterface = null;

	/**
	 * Network interface used by service producers.
	 */
	private String advertProducerInterface = null;

	/**
	 * The port number used by the service instance.
	 */
	private int port = -1;
	/**
	 * Key for endpoint information in txt field. This is placed here so that other services can look for endpoint info
	 */
	public static String ENDPOINT_IDENTIFIER = "_service_addr";

	/**
	 * Key for producer info in txt field. The value is the interface used by producers.
	 */
	public static String PRODUCER_IDENTIFIER = "_producer_int";

	/**
	 * Shared by all instances in the JVM. IDs only ever increase, so an ID freed by cleanup is
	 * never handed out again.
	 */
	protected static long idCount = 0;
	/**
	 * Registry of producer-mode entries, searched linearly by configureForMode,
	 * getServiceInfoForID and cleanup.
	 */
	protected static ArrayList<ServiceInfo> idmapper = new ArrayList<ServiceInfo>();

	private ServiceInfoEndpoint()
	{
		super();
	}
	/**
	 * Copies endpoint, interfaces and port, but the copy starts in CONSUMER mode whatever the
	 * source's mode was.
	 */
	public ServiceInfoEndpoint(ServiceInfoEndpoint inf)
	{
		super(inf);
		this.serviceEndpoint = inf.serviceEndpoint;
		this.advertConsumerInterface = inf.advertConsumerInterface;
		this.advertProducerInterface = inf.advertProducerInterface;
		this.port = inf.port;
		init();
	}
	/**
	 * Without an endpoint argument serviceEndpoint stays null; configureForMode or
	 * getServiceEndpoint fills it later.
	 */
	public ServiceInfoEndpoint(
			ProtoSD protoSD,
			String serviceName,
			String serviceType,
			String domain,
			int port) throws ServiceInfoException
			{
		super(protoSD, serviceName, serviceType, domain);
		this.port = port;
		init();
			}
	public ServiceInfoEndpoint(
			ProtoSD protoSD,
			String serviceName,
			String serviceType,
			String domain,
			int port, MDNSTxtField txtField) throws ServiceInfoException
			{
		super(protoSD, serviceName, serviceType, domain, txtField);
		this.port = port;
		init();
			}
	/**
	 * Constructor.
	 *
	 * @param protoSD the parent {@link mil.bravinix.nrl.protosd.ProtoSD} instance
	 * @param serviceName the name of the service in this instance
	 * @param serviceType the fully-qualified DNS type name
	 * @param domain the desired domain.  Null if default is to be used.
	 * @param serviceEndpoint the hostname of the machine running this service instance
	 * @param port the port number on which the service is available.
	 * @throws ServiceInfoException if we could not construct our internal objects.
	 */
	public ServiceInfoEndpoint(
			ProtoSD protoSD,
			String serviceName,
			String serviceType,
			String domain,
			String serviceEndpoint,
			int port) throws ServiceInfoException
			{
		super(protoSD, serviceName, serviceType, domain);
		this.serviceEndpoint = serviceEndpoint;
		this.port = port;
		init();
			}
	/**
	 * Constructor.
	 *
	 * @param protoSD the parent {@link mil.bravinix.nrl.protosd.ProtoSD} instance
	 * @param serviceName the name of the service in this instance
	 * @param serviceType the fully-qualified DNS type name
	 * @param domain the desired domain.  Null if default is to be used.
	 * @param serviceEndpoint the hostname of the machine running this service instance
	 * @param port the port number on which the service is available.
	 * @param txt list of name-value pairs that make up the TXT field of this instance's services
	 * @throws ServiceInfoException if we could not construct our internal objects.
	 */
	public ServiceInfoEndpoint(
			ProtoSD protoSD,
			String serviceName,
			String serviceType,
			String domain,
			String serviceEndpoint,
			int port,
			MDNSTxtField txt) throws ServiceInfoException
			{
		super(protoSD, serviceName, serviceType, domain, txt);
		this.serviceEndpoint = serviceEndpoint;
		this.port = port;
		init();
			}

	/**
	 * Finish initialization.
	 *
	 */
	@Override
	public void init()
	{
		super.init();
	}

	/**
	 * Sets the mode and syncs endpoint and producer interface with the TXT field. Producers write
	 * their values into it, while consumers and passive entries read missing values back from it.
	 */
	public void configureForMode(OperatingMode operatingMode)
	{
		this.operatingMode = operatingMode;
		if (operatingMode.equals(OperatingMode.PRODUCER))
		{
			// Check that we have not registered this service with this QType before
			// We use transient ids to map  service references.  Tough luck for composite code leveraging the Service Info
			ServiceInfo matches = null;
			// Equality here is super.equals plus endpoint and port. Because equals builds its log
			// text eagerly, each comparison also fills a null serviceEndpoint from the interface
			// host name.
			for (ServiceInfo inf : idmapper)
			{
				if (this.equals(inf))
				{
					matches = inf;
					break;
				}
			}
			// A new producer gets the next ID and joins the registry. A producer equal to a
			// registered one reuses that ID, so registering the same service twice keeps one ID.
			if (matches == null)
			{
				this.serviceID = idCount;
				idmapper.add(this);
				idCount++;
			}
			else
			{
				this.serviceID = matches.getServiceID();
			}
			txtField.addPair(ID_STRING, String.valueOf(serviceID));
			// Producers record an empty string here, not null.
			advertConsumerInterface = "";
			String interfaceName;
			// Prefer the host name of ProtoSD's interface; fall back to networkInterfaceName.
			if (protoSD.getNetworkInterface() != null)
			{
				interfaceName = protoSD.getNetworkInterface().getHostName();
			}
			else
			{
				interfaceName = networkInterfaceName;
			}
			advertProducerInterface = interfaceName;
			// An endpoint given to the constructor or in the TXT field (as a proxy registration
			// gives it) is kept; only a missing one is replaced.
			if (serviceEndpoint == null && txtField.getValueFor(ENDPOINT_IDENTIFIER) == null)
			{
				serviceEndpoint = interfaceName;
			}
			// Both values are normally non-null by now, so both helpers write them into the TXT
			// field instead of reading them.
			setServiceEndpoint();
			setAdvertProducerAddress();
		}
		else if (operatingMode.equals(OperatingMode.CONSUMER))
		{
			// The producer interface is left as given; if null, setAdvertProducerAddress takes it
			// from the TXT field or networkInterfaceName.
			advertConsumerInterface = this.networkInterfaceName;
			setServiceEndpoint();
			setAdvertProducerAddress();
		}
		else if (operatingMode.equals(OperatingMode.PASSIVE))
		{
			// If we are out of band, simply use the ServiceEndpoint, or set to remote host name.
			// Probably not correct way to handle passive, but have not decided on a policy yet.
			setServiceEndpoint();
			setAdvertProducerAddress();
		}
	}

	/**
	 * Two-way sync: a null endpoint is read from the TXT field, and a set one is written to it
	 * under ENDPOINT_IDENTIFIER.
	 */
	private void setServiceEndpoint()
	{
		if (this.serviceEndpoint==null)
		{
			this.serviceEndpoint=txtField.getValueFor(ENDPOINT_IDENTIFIER);
		}
		else
		{
			txtField.addPair(ENDPOINT_IDENTIFIER, serviceEndpoint);
		}
	}
	/**
	 * Like setServiceEndpoint, but falls back to networkInterfaceName when the TXT field has no
	 * PRODUCER_IDENTIFIER value either.
	 */
	private void setAdvertProducerAddress()
	{
		if (this.advertProducerInterface==null)
		{
			this.advertProducerInterface=txtField.getValueFor(PRODUCER_IDENTIFIER);
			if (advertProducerInterface==null)
			{
				advertProducerInterface=networkInterfaceName;
			}
		}
		else
		{
			txtField.addPair(PRODUCER_IDENTIFIER, advertProducerInterface);
		}
	}



	/**
	 * Find a service info from its serviceID.
	 *
	 * @param serviceID the ID to search for.
	 * @return the ServiceInfoEndpoint object corresponding to that ID, or null if not found.
	 */
	public static ServiceInfo getServiceInfoForID(long serviceID)
	{
		// Prints to standard output on every call, whatever the log level.
		System.out.println("Searching " + idmapper.size() + " items for service id " + serviceID);
		// Only producer-mode entries not yet cleaned up can be found.
		for (ServiceInfo inf : idmapper)
		{
			if (inf.getServiceID() == serviceID)
			{
				return inf;
			}
		}
		return null;
	}

	public OperatingMode getOperatingMode()
	{
		return operatingMode;
	}

	@Override
	protected String getIDString()
	{
		// For example, port 5000 on host "h" gives "<super id>-h/5000-h" when the producer
		// interface is also "h". The call to getServiceEndpoint may fill serviceEndpoint.
		return super.getIDString()+"-"+getServiceEndpoint()+"/"+port+"-"+advertProducerInterface;
	}
	/**
	 * Get the hostname of the machine running this service instance
	 * @return hostname or IP address of this service.
	 */
	public String getServiceEndpoint()
	{
		// Lazily fills and caches the endpoint, so later interface changes do not affect it.
		if (serviceEndpoint==null)
		{
			String interfaceName;
			if (protoSD.getNetworkInterface() != null)
			{
				interfaceName = protoSD.getNetworkInterface().getHostName();
			}
			else
			{
				interfaceName = networkInterfaceName;
			}
			serviceEndpoint = interfaceName;
		}
		return serviceEndpoint;
	}

	/**
	 * Set the hostname of the machine running this service instance
	 * @param serviceEndpoint hostname or IP address of this service.
	 */
	public void setServiceEndpoint(String serviceEndpoint)
	{
		this.serviceEndpoint = serviceEndpoint;
	}

	/**
	 * Get the name of the NIC used for communication.
	 * @return the interface name (e.g. eth0)
	 */
	public String getAdvertConsumerInterface()
	{
		return advertConsumerInterface;
	}

	/**
	 * Set the name of the NIC used for communication.
	 * @param advertConsumerInterface the interface name (e.g. eth0)
	 */
	public void setAdvertConsumerInterface(String advertConsumerInterface)
	{
		this.advertConsumerInterface = advertConsumerInterface;
	}

	/**
	 * Get the name of the NIC used for communication.
	 * @return the interface name (e.g. eth0)
	 */
	public String getAdvertProducerInterface()
	{
		return advertProducerInterface;
	}

	/**
	 * Set the name of the NIC used for communication.
	 * @param advertProducerInterface the interface name (e.g. eth0)
	 */
	public void setAdvertProducerInterface(String advertProducerInterface)
	{
		this.advertProducerInterface = advertProducerInterface;
	}

	/**
	 * Get the port the service is listening on.
	 * @return the port number
	 */
	public int getPort()
	{
		return port;
	}

	/**
	 * Set the port the service is listening on.
	 * @param port the port number
	 */
	public void setPort(int port)
	{
		this.port = port;
	}

	/**
	 * Print this object in printable, human-readable format.
	 * @return string representation of this object
	 */
	@Override
	public String toString()
	{
		String att="";
		if (getAttributesAsBytes()!=null)
		{
			// Bytes are decoded with the platform default charset.
			att=new String (getAttributesAsBytes());
		}

		String addr=getServiceEndpoint();
		// Null only when both the endpoint and the fallback interface name are null.
		if (addr==null)
		{
			addr="";
		}
		else
		{
			addr+="/";
		}

		return getServiceName()+
			","+getQualifiedServiceType()+
			","+getDomain()+
			", "+
			addr +
			getPort()+
			" originating from: "+
			getAdvertConsumerInterface() +
			", text = "+att;
	}

	/**
	 * Get a one-line summary of this entry, suitable for printing.
	 */
	public String getSummary()
	{
		return getServiceName()+"."+getServiceType()+
			" @ "+
			getServiceEndpoint()+
			":"+
			getPort()+
			getInterfaceAddressInfo();
	}

	/**
	 * Get a one-line summary of this entry, suitable for printing.
	 */
	public String getNameAndAddressSummary()
	{
		return
			getServiceName()+
			"."+
			getQualifiedServiceType()+
			"@"+
			getServiceEndpoint()+
			":"+
			getPort()
			;
	}

	/**
	 * Return a string representing the advertising interface address.
	 *
	 * @return the interface address, or "NA" if there is no network interface
	 */
	public String getInterfaceAddressInfo()
	{
		if (getNetworkInterface()!=null)
			return getNetworkInterface().getInterfaceAddress();
		else
			return "NA";
	}

	/**
	 * Return a nicely formatted string with the host and service address pair (Host and
	 * Interface from which service is advertised through)
	 * @return interface address and consumer interface separated by "@"
	 */
	public String getHostAndServiceAddressPair()
	{
		return getInterfaceAddressInfo() + "@" + this.advertConsumerInterface;
	}

	/**
	 * Print this object in printable, human-readable format.
	 * @return string representation of this object
	 */
	@Override
	public String toPrintableString()
	{
		String att="";
		if (getAttributesAsBytes()!=null)
		{
			att=new String (getAttributesAsBytes());
		}

		String addr=getServiceEndpoint();
		if (addr==null)
		{
			addr="";
		}
		else
		{
			addr+="/";
		}

		return getServiceName()+
		"."+
		getQualifiedServiceType()+
			": "+
			addr +
			getPort()+
			" originating from: "+
			getAdvertConsumerInterface() +
			" text = "+att;
	}

	@Override
	public boolean equals(Object obj)
	{
		// A plain ServiceInfo that passes super.equals counts as equal without any endpoint or
		// port check.
		if (!(obj instanceof ServiceInfo))
		{
			return false;
		}

		ServiceInfo comp = (ServiceInfo)obj;
        // Both strings are built even when FINEST is off, and building them calls
        // getServiceEndpoint on each side.
        logger.finest("Comparing this object: " + this.toPrintableString());
        logger.finest("With this object: " + comp.toPrintableString());
		if (!super.equals(obj))
		{
			return false;
		}
        else
        {
            if(obj instanceof ServiceInfoEndpoint)
            {
                ServiceInfoEndpoint tocomp = (ServiceInfoEndpoint) obj;
                return ((this.getServiceEndpoint().equals(tocomp.getServiceEndpoint())) &&
                        (tocomp.getPort() == this.getPort()));
            }
        }

		return true;
	}

	@Override
	public int compareTo(Object o)
	{
		// Compares the other name to this one, so sorting gives descending name order. Only the
		// name counts, so 0 does not imply equals.
		if (o instanceof ServiceInfoEndpoint)
		{
			ServiceInfoEndpoint inf = (ServiceInfoEndpoint)o;
			return AlphaNumSorter.compare(inf.getServiceName(),this.getServiceName());
		}
		else
		{
			throw new ClassCastException("Can't compare apples with oranges ...");
		}
	}

	public void cleanup()
	{
		// Only this very object leaves the registry, never another entry equal to it.
		idmapper.removeIf(inf -> inf == this);

	}
}
