/*
 * Holds one discovery back end's shared pieces and builds them lazily: its configuration, a
 * ProtoSD object, a JmDNS instance, and cached registration and discovery facades. The public
 * getters call the private createInstance whenever a piece they need is still null. The subclass
 * supplies the JmDNS instance, the default configuration and the display name through the abstract
 * hooks. close shuts JmDNS down and clears it, so a later getter builds a fresh one.
 */
package mil.bravinix.nrl.protosd.api.imp;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Set;

import javax.jmdns.JmDNS;

import mil.bravinix.nrl.protosd.ProtoSD;
import mil.bravinix.nrl.protosd.api.OperatingMode;
import mil.bravinix.nrl.protosd.api.ServiceDiscovery;
import mil.bravinix.nrl.protosd.api.ServiceRegistration;

public abstract class DiscoveryInstance {

	private ServiceRegistration serviceRegistration = null;
	private ServiceDiscovery serviceDiscovery = null;
	private JmDNS mdnsImp;
	private ProtoSD protoSD;
	protected SDSConfiguration sdsconfiguration;
	/**
	 * Starts as OperatingMode.NONE_SET; the add and remove methods replace the field with whatever
	 * set the OperatingMode helpers return.
	 */
	private Set<OperatingMode> operatingMode = OperatingMode.NONE_SET;

	protected DiscoveryInstance () {

	}

	/**
	 * Builds only the pieces that are missing, and the configuration comes first, so one handed in
	 * earlier through setSDSConfiguration is kept rather than replaced by the subclass default.
	 * Being synchronized, a second caller that arrives during construction sees the fields already
	 * filled and builds nothing.
	 */
	private synchronized void createInstance() {
		if (sdsconfiguration == null) {
			sdsconfiguration = getSDSConfigurationInstance();
		}
		if (protoSD == null) {
			protoSD = new ProtoSD(this);
		}
		if (mdnsImp == null) {
			mdnsImp = getMDNSInstance();
		}
	}

	public Set<OperatingMode> getOperatingMode() {
		return this.operatingMode;
	}

	public void setOperatingMode(String operatingMode) {
		this.operatingMode = OperatingMode.fromString(operatingMode);
	}

	public void addOperatingMode(OperatingMode operatingMode) {
		this.operatingMode = OperatingMode.add(this.operatingMode, operatingMode);
	}

	public void removeOperatingMode(OperatingMode operatingMode) {
		this.operatingMode = OperatingMode.remove(this.operatingMode, operatingMode);
	}

	/**
	 * Needs a configuration already in place, either from setSDSConfiguration or from one of the
	 * lazy getters, because none is created here.
	 */
	public void reconfigure() {
		sdsconfiguration.reconfigure();
		System.out.println("ProtoSD Configuration");
		System.out.println("=====================");
		System.out.println(sdsconfiguration.toString());
		System.out.println("Discovery System: " + getName());
	}
	
	public ProtoSD getProtoSD() {
		return protoSD;
	}

	public JmDNS getMdnsImp() {
		return mdnsImp;
	}

	public void setProtoSD(ProtoSD protoSD) {
		this.protoSD = protoSD;
	}

	/**
	 * Checking mdnsImp rather than the configuration means a call after close rebuilds JmDNS,
	 * while the registration object cached earlier is still returned as is.
	 */
	public ServiceRegistration getServiceRegistration() {
		if (mdnsImp == null) {
			createInstance();
		}
		if (serviceRegistration == null) {
			serviceRegistration = new ServiceRegistrationImp(this);
		}
		return serviceRegistration;
	}

	public ServiceDiscovery getServiceDiscovery() {
		if (mdnsImp == null) {
			createInstance();
		}
		if (serviceDiscovery == null) {
			serviceDiscovery = new ServiceDiscoveryImp(this);
			serviceDiscovery.setProtoSD(protoSD);

		}
		return serviceDiscovery;
	}
	
	public InetAddress getNetworkInterface() {
		if (sdsconfiguration == null) {
			createInstance();
		}
		return sdsconfiguration.getNetworkInterface().getInterfaceAddressObj();
	}

	/**
	 * An existing configuration is updated in place rather than swapped, so objects that already
	 * hold it see the new values.
	 */
	public void setSDSConfiguration(SDSConfiguration configuration) {
		if (sdsconfiguration != null) {
			sdsconfiguration.update(configuration);
		}
		else {
			this.sdsconfiguration = configuration;
		}
	}

	public SDSConfiguration getSDSConfiguration() {
		if (sdsconfiguration == null) {
			createInstance();
		}
		return sdsconfiguration;
	}

	public synchronized void close() {
		if (mdnsImp != null) {
			// Drop this instance's multicast mapping and mark it as the
			// current instance before shutting down JmDNS.
			DiscoveryInstanceTracker.remove(this);
			DiscoveryInstanceTracker.setCurrentDiscoveryInstance(this);

			mdnsImp.unregisterAllServices();
			try {
				mdnsImp.close();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		mdnsImp = null;
	}
	
	protected abstract JmDNS getMDNSInstance();
	public abstract SDSConfiguration getSDSConfigurationInstance();
	public abstract String getName();
}
