package mil.bravinix.nrl.protosd.api;

import mil.bravinix.nrl.protosd.api.exception.ServiceInfoException;
import mil.bravinix.nrl.protosd.api.exception.ServiceLifeCycleException;

/** Interface to allow services to register themselves with a hook back into <code>ProtoSD</code>. */

public interface ServiceRegistration {

    /**
     * This property holds this system's information. It is provided to classes that implement
     * <code>ServiceRegistration</code> by their system, and use it to register and unregister
     * as needed to either provide or withdraw services to/from other participating systems.
     */
    public static String DISCOVERY_SYSTEM_KEY = "DiscoverySystem";

    /**
     * Register a service with this ServiceRegistration's Discovery System.
     *
     * @param sInfo The <code>ServiceInfo</code> object that describes the service that
     *              should be registered.
     *
     * @throws mil.bravinix.nrl.protosd.api.exception.ServiceLifeCycleException
     * @throws ServiceInfoException
     */
    public void register(ServiceInfoEndpoint sInfo) throws ServiceLifeCycleException, ServiceInfoException;

    /**
     * Unregister a service from this ServiceRegistration's Discovery System.
     *
     * @param sInfo The <code>ServiceInfo</code> object that describes the service that
     *              should be unregistered. This object should have the same parent system
     *              as this ServiceRegistraion.
     *
     * @throws mil.bravinix.nrl.protosd.api.exception.ServiceLifeCycleException
     * @throws ServiceInfoException
     */
    public void unregister(ServiceInfoEndpoint sInfo) throws ServiceLifeCycleException, ServiceInfoException;

    /**
     * 
     * Unregister all services from this ServiceRegistration's Discovery System.
     * 
     * @throws ServiceLifeCycleException
     */
    public void unregisterAllServices() throws ServiceLifeCycleException;
    
}
