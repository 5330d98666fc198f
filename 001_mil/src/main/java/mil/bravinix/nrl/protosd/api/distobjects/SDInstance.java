package mil.bravinix.nrl.protosd.api.distobjects;

import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

import mil.bravinix.nrl.protosd.ProtoSD;
import mil.bravinix.nrl.protosd.api.DiscoveryFactory;
import mil.bravinix.nrl.protosd.api.ServiceDiscovery;
import mil.bravinix.nrl.protosd.api.ServiceInfoEndpoint;
import mil.bravinix.nrl.protosd.api.ServiceInfoListener;
import mil.bravinix.nrl.protosd.api.ServiceRegistration;
import mil.bravinix.nrl.protosd.api.exception.InitializationException;
import mil.bravinix.nrl.protosd.api.exception.ServiceInfoException;
import mil.bravinix.nrl.protosd.api.exception.ServiceLifeCycleException;
import mil.bravinix.nrl.protosd.api.imp.DiscoveryInstance;
import mil.bravinix.nrl.protosd.api.imp.INDIConfiguration;
import mil.bravinix.nrl.protosd.api.imp.SDSConfiguration;
import mil.bravinix.nrl.protosd.api.imp.indi.INDIInstance;
import mil.bravinix.nrl.protosd.servicecache.DynamicServiceCache;
import mil.bravinix.nrl.protosd.util.Locations;

/**
 * Wraps one discovery system instance together with its registration and discovery handles.
 * Constructors that take SDPropertyValues configure and start it through init. The ProtoSD
 * constructor only copies handles from an existing ProtoSD.
 */
public class SDInstance {

	public static enum SDS_SYSTEM {
		INDI,
		MDNS
	}
	
	/**
	 * These class-wide defaults are overwritten by every init that has to build its own
	 * configuration, so they always reflect the last such instance.
	 */
	static SDSConfiguration DEFAULT_SDS_CONFIGURATION = new INDIConfiguration();
	static SDS_SYSTEM DEFAULT_SDS_SYSTEM = SDS_SYSTEM.INDI;

	private static final Logger logger = Logger.getLogger(SDInstance.class.getName());
	private DiscoveryInstance discoveryInstance;
	private ServiceRegistration serviceRegistration;
	private ServiceDiscovery serviceDiscovery;
	private InetAddress networkInterfaceAddress;
	SDSConfiguration configuration = null;
	SDS_SYSTEM sdsSystem;
	ProtoSD protoSD;
	SDPropertyValues sdPropertyValues;

	/**
	 * This method sets the package private class initializing
	 * it with passed values. This is called when an {@link SDObjectFactory}
	 * is creating an {@link SDObject}.
	 * 
	 * @param discoveryInstance {@link mil.bravinix.nrl.protosd.api.imp.DiscoveryInstance}.
	 * 		  {@link mil.bravinix.nrl.protosd.api.DiscoveryFactory} can be used to
	 * 		  create the proper instance.
	 * 
	 * @param networkInterfaceAddress address of the network interface on which the service will be advertised
	 * 
	 * @param sdValues {@link SDPropertyValues},
	 * 		  to set the protosd property values.
	 * @throws InitializationException Thrown by the protosd libraries in case of 
	 * 		   problems in the initialization config
	 */
	protected SDInstance(DiscoveryInstance discoveryInstance,
			InetAddress networkInterfaceAddress,
			SDPropertyValues sdValues) throws InitializationException {

		// configuration is still null here, so init builds a default one that matches the type of
		// discoveryInstance. sdsSystem stays unset.
		this.networkInterfaceAddress = networkInterfaceAddress;
		this.discoveryInstance = discoveryInstance;
		init(sdValues);
	}

	SDInstance(SDS_SYSTEM sdsSystem, SDSConfiguration configuration,
		   SDPropertyValues sdValues) 
		   throws InitializationException, IllegalAccessException, InstantiationException {

		// This must be set before init, because init only builds a default configuration when this
		// is null. With an INDI system it must be an INDIConfiguration, since init casts it.
		this.configuration = configuration;
		init(sdsSystem, sdValues);
	}
	
	/**
	 * This method sets the package private class values and
	 * initializes the protosd library.
	 * 
	 * @param sdsSystem {@link SDS_SYSTEM}, either INDI or MDNS.
	 * @param sdValues {@link SDPropertyValues},
	 * 		  to set the protosd property values.
	 * @throws InitializationException Thrown by the protosd libraries in case of 
	 * 		   problems in the initialization config
	 * @throws IllegalAccessException Thrown by the protosd libraries in case of 
	 * 		   problems in the initialization config
	 * @throws InstantiationException Thrown by the protosd libraries in case of 
	 * 		   problems in the initialization config
	 */
	SDInstance(SDS_SYSTEM sdsSystem,
			SDPropertyValues sdValues) throws InitializationException, IllegalAccessException, InstantiationException {
		
		// No interface address is given, so null is handed to the configuration. init afterwards
		// takes the address the discovery instance reports.
		init(sdsSystem, sdValues);
	}
	
	/**
	 * This method sets the package private class values and
	 * initializes the protosd library.
	 * 
	 * @param networkInterfaceAddress address of the network interface to use
	 * @param sdValues {@link SDPropertyValues},
	 * 		  to set the protosd property values.
	 * @throws InitializationException Thrown by the protosd libraries in case of 
	 * 		   problems in the initialization config
	 * @throws IllegalAccessException Thrown by the protosd libraries in case of 
	 * 		   problems in the initialization config
	 * @throws InstantiationException Thrown by the protosd libraries in case of 
	 * 		   problems in the initialization config
	 */
	SDInstance(InetAddress networkInterfaceAddress,
			SDPropertyValues sdValues)throws InitializationException, IllegalAccessException, InstantiationException {

		this.networkInterfaceAddress = networkInterfaceAddress;
		init(sdValues);
	}

	/**
	 * This method sets the package private class initializing
	 * it with the values of the passed {@link ProtoSD}.
	 * 
	 * @param protoSD {@link ProtoSD} to take the discovery instance,
	 * 		  service discovery, service registration, network interface
	 * 		  and configuration from.
	 */
	SDInstance(ProtoSD protoSD) {

		// init is not called here, so nothing is reconfigured or started, and sdsSystem is left
		// unset.
		this.protoSD = protoSD;
		discoveryInstance = protoSD.getDiscoveryInstance();
		serviceDiscovery = protoSD.getServiceDiscovery();
		serviceRegistration = protoSD.getServiceRegistration();
		networkInterfaceAddress = protoSD.getNetworkInterface().getInterfaceAddressObj();
		configuration = protoSD.getDiscoveryInstance().getSDSConfiguration();
	}

	/**
	 * This method sets the package private class values and
	 * initializes the protosd library.
	 * 
	 * @param sdsSystem {@link SDS_SYSTEM}, either INDI or MDNS.
	 * @param networkInterfaceAddress address of the network interface to use
	 * @param sdValues {@link SDPropertyValues},
	 * 		  to set the protosd property values.
	 * @throws InitializationException Thrown by the protosd libraries in case of 
	 * 		   problems in the initialization
	 * @throws IllegalAccessException Thrown by the protosd libraries in case of 
	 * 		   problems in the initialization config
	 * @throws InstantiationException Thrown by the protosd libraries in case of 
	 * 		   problems in the initialization config
	 */
	SDInstance(SDS_SYSTEM sdsSystem,
			InetAddress networkInterfaceAddress,
			SDPropertyValues sdValues) throws InitializationException, IllegalAccessException, InstantiationException {

		this.networkInterfaceAddress = networkInterfaceAddress;
		init(sdsSystem, sdValues);
	}

	/**
	 * Helper to set the internal values for the SDInstance class
	 * during intialization
	 * @param sdsSys
	 * @param sdValues
	 * @throws InitializationException Thrown by the protosd libraries in case of
	 *         problems in the initialization config
	 * @throws InstantiationException Thrown by the protosd libraries in case of 
	 * 		   problems in the initialization config
	 * @throws IllegalAccessException Thrown by the protosd libraries in case of 
	 * 		   problems in the initialization config
	 */
	private void init(SDS_SYSTEM sdsSys, SDPropertyValues sdValues)
			throws InitializationException, IllegalAccessException, InstantiationException {
		
		this.sdsSystem = sdsSys;
		// Any value other than INDI, including null, selects MDNS.
		if(sdsSystem == SDS_SYSTEM.INDI) {
			discoveryInstance =  DiscoveryFactory.getNewServiceDiscoveryInstance(DiscoveryFactory.DiscoverySystem.INDI);
		} else {
			discoveryInstance =  DiscoveryFactory.getNewServiceDiscoveryInstance(DiscoveryFactory.DiscoverySystem.MDNS);
		}
		init(sdValues);		
	}

	/**
	 * Helper to set the internal values for the SDInstance and
	 * start the discovery system.
	 * @param sdValues
	 * @throws InitializationException Thrown by the protosd libraries in case of
	 *         problems in the initialization config
	 */
	private void init(SDPropertyValues sdValues) throws InitializationException {

		sdPropertyValues = sdValues;
		// A configuration passed to a constructor is kept; only a missing one is replaced. For
		// MDNS the class-wide default configuration is cleared to null rather than set.
		if(configuration == null) {
			if(discoveryInstance instanceof INDIInstance){
				configuration = new INDIConfiguration();
				DEFAULT_SDS_CONFIGURATION = configuration;
				DEFAULT_SDS_SYSTEM = SDS_SYSTEM.INDI;
			} else {
				configuration = new SDSConfiguration();
				DEFAULT_SDS_CONFIGURATION = null;
				DEFAULT_SDS_SYSTEM = SDS_SYSTEM.MDNS;
			}
		}
		// Only INDI takes the property values. In that case sdValues must be non-null and
		// configuration must be an INDIConfiguration.
		if(discoveryInstance instanceof INDIInstance){
			sdPropertyValues.setSDSConfigurationValues((INDIConfiguration)configuration);
		}

		logger.info("setting the INDI configuration parameters and Starting ProtoSD");
		// The configuration, interface included, must be complete before it is handed to the
		// discovery instance.
		configuration.setNetworkInterface(networkInterfaceAddress);

		logger.info("netIfaceAddr: " + networkInterfaceAddress);

		discoveryInstance.setSDSConfiguration(configuration);

		// The handles are fetched only after setSDSConfiguration, so they belong to the configured
		// instance.
		serviceRegistration = discoveryInstance.getServiceRegistration();
		logger.info("retrieving service registration object");
		serviceDiscovery = discoveryInstance.getServiceDiscovery();
		logger.info("retrieving service discovery object");

		protoSD = discoveryInstance.getProtoSD();
		// The cache returned by ProtoSD must be a DynamicServiceCache. Registering it makes it
		// follow discovery events, which SDObject.getAllServices reads back.
		serviceDiscovery.addServiceListener((DynamicServiceCache)protoSD.getServiceCache());
		
		// This replaces the requested address with the one the discovery instance reports, so the
		// getter may differ from the constructor argument.
		networkInterfaceAddress = discoveryInstance.getNetworkInterface();
		logger.log(Level.INFO, "=======> ProtoSD home directory is " +Locations.getHomeProper());
		
	}

	/**
	 * Field discoveryInstance associated to this
	 * SDInstance class
	 * @return discoveryInstance the discoveryInstance
	 */
	public DiscoveryInstance getDiscoveryInstance() {
		return discoveryInstance;
	}

	/**
	 * Field serviceRegistration associated to this
	 * SDInstance class
	 * @return serviceRegistration the serviceRegistration
	 */
	public ServiceRegistration getServiceRegistration() {
		return serviceRegistration;
	}

	/**
	 * Field serviceDiscovery associated to this
	 * SDInstance class
	 * @return serviceDiscovery the serviceDiscovery
	 */
	public ServiceDiscovery getServiceDiscovery() {
		return serviceDiscovery;
	}

	/**
	 * Field networkInterfaceAddress associated to this
	 * SDInstance class
	 * @return networkInterfaceAddress the networkInterfaceAddress
	 */
	public InetAddress getNetworkInterfaceAddress() {
		return networkInterfaceAddress;
	}	

	/**
	 * Protocol Configuration value associated to this
	 * SDInstance class
	 * @return configuration the configuration
	 */
	public SDSConfiguration getConfiguration() {
		return configuration;
	}

	/**
	 * Both overloads pass straight through to the service discovery object taken at construction.
	 */
	public void addServiceListener(final ServiceInfoListener infoListener,
			final String serviceType,
			final String domain) throws ServiceInfoException {
		serviceDiscovery.addServiceListener(infoListener, serviceType, domain);
	}

	public void addServiceListener(final ServiceInfoListener infoListener,
			final String name,
			final String serviceType,
			final String domain) throws ServiceInfoException {
		serviceDiscovery.addServiceListener(infoListener, name, serviceType, domain);
	}

	public void advertise(ServiceInfoEndpoint sie) throws ServiceLifeCycleException, ServiceInfoException {
		logger.log(Level.INFO, "SERVICE ADVERTISING");

		// A null endpoint is rejected before any registration call.
		if(sie == null){
			logger.log(Level.SEVERE, "Trying to advertise a null ServiceInfoEndpoint");
			throw new ServiceInfoException("Service Info Endpoint is NULL, cannot advertise a NULL service !!");
		}

		// The detail is logged only when this logger's own level is exactly FINE. An inherited
		// level makes getLevel return null, so the detail is skipped.
		if(logger.getLevel() == Level.FINE){
			logger.log(Level.FINE, "sie: " + sie);
		}

		serviceRegistration.register(sie);
		logger.log(Level.INFO, "SERVICE REGISTRATION FOR " + sie.getServiceName());

	}

	public void removeAdvertisement(ServiceInfoEndpoint sie) throws ServiceLifeCycleException, ServiceInfoException {
		// sie must not be null, because it is dereferenced before unregistering.
		logger.log(Level.INFO, "REMOVING ADVERTISEMENT FOR " + sie.getServiceName());

		serviceRegistration.unregister(sie);
	}

	/**
	 * This will shut down protosd library.
	 */
	public void close() {
		discoveryInstance.close();
	}

	public ProtoSD getProtoSD() {
		return protoSD;
	}

	public SDPropertyValues getSDPropertyValues() {
		return sdPropertyValues;
	}
}
