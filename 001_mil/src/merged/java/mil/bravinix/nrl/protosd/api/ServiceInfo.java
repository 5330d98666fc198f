package mil.bravinix.nrl.protosd.api;

import java.util.Hashtable;

import mil.bravinix.nrl.protosd.ProtoSD;
import mil.bravinix.nrl.protosd.api.exception.ServiceInfoException;
import mil.bravinix.nrl.protosd.config.ProtoNetworkInterface;
import mil.bravinix.nrl.protosd.util.DNSServiceNames;

/**
 * Identity of an advertised service. Equality uses domain, ProtoSD id, name and type, not the TXT
 * record or the qualified type.
 */
public class ServiceInfo {

	/**
	 * TXT key whose numeric value becomes serviceID in init.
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
	 * Static, so these are shared by all instances and overwritten by every init call.
	 */
	static String networkInterfaceName;
	static String networkInterfaceAddress;


	protected ServiceInfo(){
	}

	/**
	 * The TXT field object is shared with the source, not copied. The network interface is read
	 * again from protoSD in init.
	 */
	public ServiceInfo(ServiceInfo info) {
		this.protoSD = info.protoSD;
		this.serviceName = info.serviceName;
		this.serviceType = info.serviceType;
		this.qualifiedServiceType = info.qualifiedServiceType;
		this.discovery = info.discovery;
		this.domain = info.domain;
		this.txtField = (info.txtField == null ? new MDNSTxtField() : info.txtField);
		init();
	}

	public ServiceInfo(ProtoSD protoSD, String serviceName, String qualifiedServiceType) throws ServiceInfoException {
		this.protoSD = protoSD;
		if( qualifiedServiceType == null ) {
			throw new ServiceInfoException( "Qualified Service Type is null" );
		}
		this.qualifiedServiceType = qualifiedServiceType;
		this.serviceName = serviceName;
		// Service type and domain are both derived from the qualified name.
		this.serviceType = DNSServiceNames.getServiceTypeFrom( qualifiedServiceType );
		this.domain = DNSServiceNames.getDomain( qualifiedServiceType );
		this.txtField = new MDNSTxtField();
		init();
	}

	public ServiceInfo(ProtoSD protoSD, String serviceName, String type, String domain) throws ServiceInfoException {
		if( type == null ) {
			throw new ServiceInfoException( "Service Type is null" );
		}
		if( domain == null ) {
			throw new ServiceInfoException( "Domain is null" );
		}
		this.protoSD = protoSD;
		this.serviceName = serviceName;
		this.serviceType = type;
		this.domain = domain;
		this.qualifiedServiceType = DNSServiceNames.getQualifiedService(type, domain);
		this.txtField = new MDNSTxtField();
		init();
	}

	public ServiceInfo(ProtoSD protoSD, String serviceName, String type, String domain, MDNSTxtField txt) throws ServiceInfoException {
		if( type == null ) {
			throw new ServiceInfoException( "Service Type is null" );
		}
		if( domain == null ) {
			throw new ServiceInfoException( "Domain is null" );
		}
		this.protoSD = protoSD;
		this.serviceName = serviceName;
		this.serviceType = type;
		this.domain = domain;
		this.txtField = (txt == null ? new MDNSTxtField() : txt);
		this.qualifiedServiceType = DNSServiceNames.getQualifiedService(type, domain);
		init();
	}

	/**
	 * protoSD must be non-null. serviceID is -1 unless the TXT record holds ProtoServiceID, and a
	 * non-numeric value throws NumberFormatException.
	 */
	protected void init(){
		this.serviceID = -1l;
		Hashtable h = txtField.getHashtable();
		if(h != null){
			String txtID = (String)h.get( ServiceInfo.ID_STRING);
			if(txtID != null){
				serviceID = Long.parseLong(txtID);
			}
		}
		networkInterface = protoSD.getNetworkInterface();
		networkInterfaceName = getNetworkInterface().getHostName();
		networkInterfaceAddress = getNetworkInterface().getInterfaceAddress();
	}

	public long getServiceID(){
		return serviceID;
	}

	public ProtoSD getProtoSD() {
		return protoSD;
	}

	protected String getIDString(){
		String ID = protoSD.getId() + "-" + serviceName + "/" + qualifiedServiceType;
		return ID;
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
		return txtField == null ? null : txtField.getTxtFieldAsBytes();
	}

	public MDNSTxtField getTxtField(){
		return this.txtField;
	}

	public void setNetworkInterface( ProtoNetworkInterface networkInterface ) {
		this.networkInterface = networkInterface;
	}

	public ProtoNetworkInterface getNetworkInterface() {
		return networkInterface;
	}

	public String toString() {
		String att = "";
		// The text part is left out when txtField is null or its toString is null.
		if( getAttributesAsBytes() != null ) {
			att = ", text = " + new String( getAttributesAsBytes() );
		}

		return getServiceName() + ", " + getQualifiedServiceType() + att;
	}

	public int getPacketLevelID() {
		if (txtField != null) {
			return txtField.getMessageLevelID();
		} else {
			return -1;
		}
	}

	public String toPrintableString() {
		String att = "";
		if (getAttributesAsBytes() != null) {
			att = new String(getAttributesAsBytes());
		}
		return getServiceName() + "." + getQualifiedServiceType() + ": TXT " + att;
	}

	public void resolve() {
		if (discovery != null) {
			discovery.resolve(this);
		}
	}

	public boolean equals(Object o) {
		if (this==o) return true;
		if (!(o instanceof ServiceInfo)) return false;
		final ServiceInfo that = (ServiceInfo)o;
		// domain and serviceName must be non-null here, as must the ProtoSD of both objects.
		// Vector.contains in ServiceDiscovery depends on this comparison.
		return domain.equals(that.domain) && (getProtoSD().getId() == that.getProtoSD().getId()) &&
		serviceName.equals(that.serviceName) && serviceType.equals(that.serviceType);
	}
}
