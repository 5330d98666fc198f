/*
 * Publishes and withdraws services through the JmDNS engine taken from the DiscoveryInstance.
 * register marks the instance as a producer, lets the endpoint configure itself for that mode,
 * adds a DiscoverySystem TXT pair holding the engine's name, and registers a JmDNS ServiceInfo
 * built from the endpoint's qualified type, name, port and TXT map. unregister rebuilds a JmDNS
 * ServiceInfo from type, domain, name and port, withdraws it and then calls cleanup on the
 * endpoint. unregisterAllServices withdraws everything, and finalize also closes the engine.
 */
package mil.bravinix.nrl.protosd.api.imp;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Logger;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import mil.bravinix.nrl.protosd.api.MDNSTxtField;
import mil.bravinix.nrl.protosd.api.OperatingMode;
import mil.bravinix.nrl.protosd.api.ServiceInfoEndpoint;
import mil.bravinix.nrl.protosd.api.ServiceRegistration;
import mil.bravinix.nrl.protosd.api.exception.ServiceLifeCycleException;
import mil.bravinix.nrl.protosd.util.DNSServiceNames;

/**
 * Implementation of registration for services using JMDNS.
 */
public class ServiceRegistrationImp implements ServiceRegistration {

    /**
     * Reference to the software instance that is producing services
     */
    DiscoveryInstance instance;

    /**
     * MDNS implementation associated with this class.
     */
    JmDNS jmdns;

    /**
     * Used to log messages
     */
    private final static Logger logger = Logger
        .getLogger(ServiceRegistrationImp.class.getName());

    /**
     * Used to create the service registration used to register services with PROTO-SD.
     *
     * @param instance DiscoveryInstance reference
     */
    public ServiceRegistrationImp(DiscoveryInstance instance) {
        // Every register, unregister and close in this class goes through this engine.
        this.jmdns = instance.getMdnsImp();
        this.instance = instance;
    }

    /**
     * @see mil.bravinix.nrl.protosd.api.ServiceRegistration#register(mil.bravinix.nrl.protosd.api.ServiceInfoEndpoint)
     */
    @Override
    public void register(ServiceInfoEndpoint serviceInfo) throws ServiceLifeCycleException {
        // Producer mode is added to the instance before the endpoint configures itself, and the
        // combined modes are logged just below.
        instance.addOperatingMode(OperatingMode.PRODUCER);
        // try to negotiate a mode
        serviceInfo.configureForMode(OperatingMode.PRODUCER);
        logger.info("Operating modes are now:" + instance.getOperatingMode());

        logger.info(jmdns.getName() + " registering Service name "
            + serviceInfo.getServiceName() + ", " + serviceInfo.getQualifiedServiceType());
        logger.info(jmdns.getName() + "  Port " + serviceInfo.getPort());

        logger.info(jmdns.getName() + "  interface "
            + serviceInfo.getNetworkInterface());
        logger.info(jmdns.getName() + "  service address "
            + serviceInfo.getAdvertConsumerInterface());

        // Build TXT field from configured bits
        Map hm = null;
        MDNSTxtField f = serviceInfo.getTxtField();
        // An endpoint without a TXT field gets a fresh one, so the DiscoverySystem pair is sent in
        // every case.
        if (f == null) {
            f = new MDNSTxtField();
        }
        // Records the engine's name under DiscoverySystem in the advertised TXT.
        f.addPair("DiscoverySystem", jmdns.getName());
        hm = f.getMap();
        // Weight and priority are both zero in the advertised service record.
        int weight = 0;
        int priority = 0;

        logger.info(jmdns.getName() + "  TXT = " + hm);

        ServiceInfo info = ServiceInfo.create(serviceInfo.
            getQualifiedServiceType(), serviceInfo.getServiceName(),
            serviceInfo.getPort(), weight, priority, hm);

        // Register the service.
        boolean ok = true;
        try {
            jmdns.registerService(info);
        }
        catch (IOException e) {
            // An I/O failure is turned into ServiceLifeCycleException after the try block.
            ok = false;

        }
        catch(IllegalStateException ise){
          // A closed engine is only logged and the method returns without an exception; any other
          // IllegalStateException leaves ok true, so the success messages still follow.
          if("This DNS is closed.".equals(ise.getMessage())){
            logger.info("This DNS is closed.. exiting.");
            return;
          }
            
        }
        if (!ok) {
            throw new ServiceLifeCycleException("Registration failed - format is incorrect for service name: " +
                                                serviceInfo.getServiceName());
        }
        System.out.println(jmdns.getName() + "  Registered Service name "
                                   + serviceInfo.getServiceName());
        logger.info(jmdns.getName() + "  Registered Service name "
                                   + serviceInfo.getServiceName());
    }

    /**
     * @see mil.bravinix.nrl.protosd.api.ServiceRegistration#unregister(mil.bravinix.nrl.protosd.api.ServiceInfoEndpoint)
     */
    @Override
    public void unregister(ServiceInfoEndpoint serviceInfo) throws ServiceLifeCycleException {
        // create a JMDNS ServiceInfo instance describing the service
        String typeAndDomain = DNSServiceNames.getQualifiedService(serviceInfo.getServiceType(), serviceInfo.getDomain());
        // Built from type, domain, name and port with empty text, not from the TXT map and weights
        // used by register.
        ServiceInfo info = ServiceInfo.create(typeAndDomain, serviceInfo.getServiceName(), serviceInfo.getPort(), "");

        // Unregister the saved service
        jmdns.unregisterService(info);
        // Endpoint cleanup runs only after the JmDNS call returns.
        serviceInfo.cleanup();

    }

    @Override
    public void unregisterAllServices() throws ServiceLifeCycleException {
        // With no engine set there is nothing to withdraw, so the call does nothing.
        if (this.jmdns != null){
            logger.finer(jmdns.getName() + "  unregistering all services registration...");
            jmdns.unregisterAllServices();
        }
    }

    @Override
    public void finalize(){
      logger.finer(jmdns.getName() + "  closing ...");
      // Services are withdrawn before the engine is closed.
      jmdns.unregisterAllServices();
        
        try {
            jmdns.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }
}
