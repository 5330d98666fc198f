/*
 * Provides the default discovery instance, which registers itself with DiscoveryInstanceTracker
 * under the configured multicast group, marks itself current, and then creates a plain JmDNS bound
 * to its network interface. It uses a base SDSConfiguration and ignores key-value properties.
 */
package mil.bravinix.nrl.protosd.api.imp.jmdns;

import java.util.Properties;
import java.util.logging.Logger;

import javax.jmdns.JmDNS;

import mil.bravinix.nrl.protosd.api.imp.DiscoveryInstance;
import mil.bravinix.nrl.protosd.api.imp.DiscoveryInstanceTracker;
import mil.bravinix.nrl.protosd.api.imp.SDSConfiguration;

/**
 * This class provides the default implementation of the JmDNS methods.
 * 
 */
public class JmDNSInstance extends DiscoveryInstance {

	private static final Logger logger = Logger.getLogger(JmDNSInstance.class
			.getName());
		
	/* (non-Javadoc)
	 * @see mil.bravinix.nrl.protosd.api.imp.DiscoveryInstance#getName()
	 */
	@Override
	public String getName() {
		return "JmDNS";
	}

	/* (non-Javadoc)
	 * @see mil.bravinix.nrl.protosd.api.imp.DiscoveryInstance#getMDNSInstance()
	 */
	@Override
	protected JmDNS getMDNSInstance() {
		
		try {
			//Registering default DI
			DiscoveryInstanceTracker.register(this, this.sdsconfiguration.getMulticastGroupAddress());
			DiscoveryInstanceTracker.setCurrentDiscoveryInstance(this);

			// getName() supplies "JmDNS" as the name of the created JmDNS object.
			return JmDNS.create(this.getNetworkInterface(), getName());

		} catch (Exception e) {
			// Every failure, including one during tracker registration, is rethrown unchecked, so
			// this method never returns null.
			throw new RuntimeException(e);
		}
	}

	/* (non-Javadoc)
	 * @see mil.bravinix.nrl.protosd.api.imp.DiscoveryInstance#getSDSConfigurationInstance()
	 */
	@Override
	public SDSConfiguration getSDSConfigurationInstance() {
		// Returns a plain SDSConfiguration with no INDI-specific settings.
		return new SDSConfiguration();
	}

	/**
	 * The properties are accepted and discarded, and no key-value state is kept.
	 */
	public void setKeyValues(Properties properties) {
		// NO OP
	}
}
