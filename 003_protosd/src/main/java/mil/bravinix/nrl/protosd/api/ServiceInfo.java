/*
 * Describes one DNS-SD service: its name, type, domain, the qualified type that combines them, TXT
 * attributes and the interface it was seen on. Every public constructor ends in init, which reads
 * a numeric service ID from the TXT record. init also records the interface's host name and
 * address in static fields shared by all instances. ServiceDiscovery sets the discovery
 * back-reference when it caches an info, and resolve uses it. equals makes infos with the same
 * domain, ProtoSD id, name and type equal, and the discovery caches rely on this to drop
 * duplicates.
 */
package mil.bravinix.nrl.protosd.api;

import java.util.Hashtable;
import java.util.Objects;

import mil.bravinix.nrl.protosd.ProtoSD;
import mil.bravinix.nrl.protosd.api.exception.ServiceInfoException;
import mil.bravinix.nrl.protosd.config.ProtoNetworkInterface;
import mil.bravinix.nrl.protosd.util.DNSServiceNames;

public class ServiceInfo {
	/**
	 * TXT key whose value generateIDs parses as the numeric service ID.
	 */
	protected static String ID_STRING = "ProtoServiceID";
	
	protected ProtoSD protoSD;
	private String serviceName = null;
	private String serviceType;
	private String qualifiedServiceType = null;
	ServiceDiscovery discovery;
	private ProtoNetworkInterface networkInterface;
	protected String domain;
	protected MDNSTxtField txtField;
	protected String idString;
	protected long serviceID;
	/**
	 * Static and shared by all instances; each init overwrites both, so they hold the interface of
	 * the most recently constructed info.
	 */
	static String networkInterfaceName;
	static String networkInterfaceAddress;
	
	/**
	 * Skips init, so serviceID stays 0 and the static interface fields are left unchanged.
	 */
	protected ServiceInfo() {}
	
	/**
	 * Copy Constructor.
	 * 
	 * @param info
	 */
	public ServiceInfo(ServiceInfo info) {
		this.protoSD = info.protoSD;
		this.serviceName = info.serviceName;
		this.serviceType = info.serviceType;
		this.qualifiedServiceType = info.qualifiedServiceType;
		this.discovery = info.discovery;
		this.networkInterface = info.getNetworkInterface();
		this.domain = info.domain;
		// A null TXT field becomes an empty one so generateIDs can read it; otherwise the same
		// field object is shared with the source. serviceID is re-derived by init rather than
		// copied.
		this.txtField = (info.txtField == null ? new MDNSTxtField() : info.txtField);
		init();
	}
	
	/**
	 * Constructor
	 * 
	 * @param protoSD
	 * @param serviceName
	 * @param qualifiedServiceType
	 * @throws ServiceInfoException
	 */
	public ServiceInfo(ProtoSD protoSD, String serviceName, String qualifiedServiceType) throws ServiceInfoException {
		this.protoSD = protoSD;
		
		if(qualifiedServiceType == null) {
			throw new ServiceInfoException("Qualified Service Type is null");
		}
		this.qualifiedServiceType = qualifiedServiceType;
		this.serviceName = serviceName;
				
		// Type and domain are split out of the qualified string so that equals, which compares
		// them, works for infos built either way.
		this.serviceType = DNSServiceNames.getServiceTypeFrom(qualifiedServiceType);
		
		this.domain = DNSServiceNames.getDomain(qualifiedServiceType);
		
		// protoSD must be non-null here, and init then needs the interface it returns to be
		// non-null.
		networkInterface = protoSD.getNetworkInterface();
		
		txtField = new MDNSTxtField();
		
		init();
	}
	

	/**
	 * Constructor, let's one create a prototypical ServiceInfo object
	 * 
	 * @param protoSD
	 * @param serviceName
	 * @param type
	 * @param domain
	 * @throws ServiceInfoException
	 */
	public ServiceInfo(ProtoSD protoSD, String serviceName, String type, String domain) throws ServiceInfoException {
		if(type == null) {
			throw new ServiceInfoException("Service Type is null");
		}
		
		if(domain == null) {
			throw new ServiceInfoException("Domain is null");
		}
		
		this.protoSD = protoSD;
		this.serviceName = serviceName;
		
		this.serviceType = type;
		this.domain = domain;
		// Opposite of the three-argument constructor: the qualified type is built from the parts.
		this.qualifiedServiceType = DNSServiceNames.getQualifiedService(type, domain);
		
		txtField = new MDNSTxtField();
		
		networkInterface = protoSD.getNetworkInterface();
		
		init();
	}
	
	public ServiceInfo(ProtoSD protoSD, String serviceName, String type, String domain,  MDNSTxtField txt) throws ServiceInfoException {
		if(type == null) {
			throw new ServiceInfoException("Service Type is null");
		}
		
		if(domain == null) {
			throw new ServiceInfoException("Domain is null");
		}
		
		this.protoSD = protoSD;
		this.serviceName = serviceName;
		
		this.serviceType = type;
		this.domain = domain;
		
		// A null TXT field is replaced with an empty one, as in the copy constructor.
		this.txtField = (txt == null ? new MDNSTxtField() : txt);
		
		this.qualifiedServiceType = DNSServiceNames.getQualifiedService(type, domain);
		
		networkInterface = protoSD.getNetworkInterface();

		init();
	}
	
	/**
	 * Finishes construction: reads the service ID from the TXT field, then records the host name
	 * and address of the network interface.
	 */
	protected void init() {
		generateIDs();
		networkInterfaceName = getNetworkInterface().getHostName();
		networkInterfaceAddress = getNetworkInterface().getInterfaceAddress();
	}

	/**
	 * Reads the service ID from the TXT record, or -1 if it has none.
	 */
	protected void generateIDs() {
		// -1 means no ID. For example, TXT ProtoServiceID=42 gives 42, while a non-numeric value
		// makes Long.parseLong throw NumberFormatException out of the constructor.
		serviceID = -1;
		
		Hashtable h = txtField.getHashtable();
		if(h != null) {
			String txtID = (String) h.get(ID_STRING);
			if(txtID != null) {
				serviceID = Long.parseLong(txtID);
			}
		}
	}

	public long getServiceID() {
		return serviceID;
	}
	
	public ProtoSD getProtoSD() {
		return protoSD;
	}
	
	protected String getIDString() {
		// For example, id 7, name printer and type _ipp._tcp.local. give
		// "7-printer/_ipp._tcp.local.".
		return protoSD.getId() + "-" + serviceName + "/" +  qualifiedServiceType;
	}
	
	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getQualifiedServiceType() {
		return qualifiedServiceType;
	}
	
	public void setQualifiedServiceType(String qualifiedServiceType) {
		this.qualifiedServiceType = qualifiedServiceType;
	}
	
	public String getServiceType() {
		return serviceType;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}
	
	public byte[] getAttributesAsBytes() {
		return (txtField == null ? null : txtField.getTxtFieldAsBytes());
	}
	
	public MDNSTxtField getTxtField() {
		return txtField;
	}
	
	public void setNetworkInterface(ProtoNetworkInterface networkInterface) {
		this.networkInterface = networkInterface;
	}
	
	public ProtoNetworkInterface getNetworkInterface() {
		return networkInterface;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		String att = "";
		
		if(getAttributesAsBytes() != null) {
			// The bytes are decoded with the platform default charset.
			att = ", text = " + new String(getAttributesAsBytes());
		}
		return getServiceName() + ", " + getQualifiedServiceType() + att;
	}

	public int getPacketLevelID() {
		if(txtField != null) {
			return txtField.getMessageLevelID();
		}
			
		// -1 when there is no TXT field to supply a message-level ID.
		return -1;
	}

	public String toPrintableString() {
		String att = "";
		
		if(getAttributesAsBytes() != null) {
			att = new String(getAttributesAsBytes());
		}
		// For example, name A, type _x._tcp.local. and TXT k=v give "A._x._tcp.local.: TXT k=v",
		// where toString gives "A, _x._tcp.local., text = k=v".
		return getServiceName() + "." + getQualifiedServiceType() + ": TXT " +  att;
	}
	
	
	public void resolve() {
		// discovery is set when a ServiceDiscovery caches this info or when it is copied;
		// otherwise the call does nothing.
		if(discovery != null) {
			discovery.resolve(this);
		}
	}	
	
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object o) {
		// equal when domain, ProtoSD id, service name and service type all match
		
		if (this == o) return true;
        if (!(o instanceof ServiceInfo)) return false;
        ServiceInfo that = (ServiceInfo) o;
        
        // Each compared field is dereferenced, so both infos need domain, protoSD, serviceName and
        // serviceType set, or a NullPointerException is thrown.
        if(this.domain.equals(that.domain) == false) {
        	return false;
        }
        
        if(this.protoSD.getId() != (that.protoSD.getId())) {
        	return false;
        }
        
        if(this.serviceName.equals(that.serviceName) == false) {
        	return false;
        }
        
        if(this.serviceType.equals(that.serviceType) == false) {
        	return false;
        }
                
        return true;
	}

	/**
	 * Equal infos give equal hashes: built from the domain, name and type that equals compares.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(domain, serviceName, serviceType);
	}
}
