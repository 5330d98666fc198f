/*
 * Supplies the JmDNS object for this discovery instance by building an INDI wrapper and returning
 * its inner JmDNS. Before building it, the instance registers itself with DiscoveryInstanceTracker
 * under the configured multicast group and marks itself as the current instance. A configuration
 * must therefore be set before getMDNSInstance is called. setSDSConfiguration makes sure the
 * stored configuration is an INDIConfiguration, so that getMDNSInstance can use its profile and
 * logging settings.
 */
package mil.bravinix.nrl.protosd.api.imp.indi;

import java.io.IOException;
import java.net.SocketException;
import java.util.logging.Logger;

import javax.jmdns.JmDNS;

import mil.bravinix.nrl.indi.INDI;
import mil.bravinix.nrl.protosd.api.imp.DiscoveryInstance;
import mil.bravinix.nrl.protosd.api.imp.DiscoveryInstanceTracker;
import mil.bravinix.nrl.protosd.api.imp.INDIConfiguration;
import mil.bravinix.nrl.protosd.api.imp.SDSConfiguration;

/**
 * Discovery instance backed by INDI.
 * 
 */
public class INDIInstance extends DiscoveryInstance {

	private static final Logger logger = Logger.getLogger(INDIInstance.class
			.getName());

	/* (non-Javadoc)
	 * @see mil.bravinix.nrl.protosd.api.imp.DiscoveryInstance#getName()
	 */
	@Override
	public String getName() {
		// This value is also passed to INDI as the instance name in the configured branch.
		return "INDI";
	}

	/* (non-Javadoc)
	 * @see mil.bravinix.nrl.protosd.api.imp.DiscoveryInstance#getMDNSInstance()
	 */
	@Override
	protected JmDNS getMDNSInstance() {
		try {
			// Registration and marking the instance current happen before INDI is built, so they
			// stay in place even if construction then fails; this step also reads
			// sdsconfiguration.
			DiscoveryInstanceTracker.register(this, this.sdsconfiguration.getMulticastGroupAddress());
			DiscoveryInstanceTracker.setCurrentDiscoveryInstance(this);
			// Only an INDIConfiguration supplies the profile, logging flag and log level used
			// below.
			if (this.sdsconfiguration instanceof INDIConfiguration){
				INDIConfiguration config = (INDIConfiguration)this.sdsconfiguration;
				INDI indi;
				logger.fine("Creating INDI instance with network interface address: " + this.getNetworkInterface().getHostAddress());
				System.out.println("Creating INDI instance with network interface address: " + this.getNetworkInterface().getHostAddress());
				indi = new INDI(config.getProfile(),this.getNetworkInterface(), this.getName());
				indi.setLog(config.isLogging(), config.getLogLevel());
				return indi.getIndi();
			} else {
				// The fallback uses the default profile of a new INDIConfiguration and the fixed
				// name "ProtoSD-INDI" instead of getName(), and sets up no logging.
				INDI indi = new INDI(new INDIConfiguration().getProfile(), this.getNetworkInterface(), "ProtoSD-INDI");
				return indi.getIndi();			
			}
		} catch (SocketException e) {
			// A socket error reading "No such device" ends the process with status 1; any other
			// SocketException makes this method return null, so callers must handle a null JmDNS.
			if (e.getMessage().equals("No such device")) {
				System.err.println("Either application container has terminated (e.g. in CORE) or there is a misconfiguration");
				System.err.println("Please fix issues (if appropriate) and retry");
				System.exit(1);
			}
			return null;
		} catch (IOException e) {
			// Other I/O failures are rethrown unchecked, wrapping the original exception.
			throw new RuntimeException(e);
		}
		
	}

	/* (non-Javadoc)
	 * @see mil.bravinix.nrl.protosd.api.imp.DiscoveryInstance#getSDSConfigurationInstance()
	 */
	@Override
	public SDSConfiguration getSDSConfigurationInstance() {
		// A new configuration is returned on each call, so callers get defaults rather than this
		// instance's current settings.
		return new INDIConfiguration();
	}

	/* (non-Javadoc)
	 * @see mil.bravinix.nrl.protosd.api.imp.DiscoveryInstance#setSDSConfiguration(mil.bravinix.nrl.protosd.api.imp.SDSConfiguration)
	 */
	@Override
	public void setSDSConfiguration(SDSConfiguration config) {
		System.out.println("set INDI sds and current = " + this.sdsconfiguration);
		System.out.println("SDS config = " + config.getClass().getName());
		// A configuration of another type is not stored as it is: its values are copied through
		// update into a new INDIConfiguration, so getMDNSInstance later takes the INDI branch.
		if (!(config instanceof INDIConfiguration)) {
			System.out.println("SDS config - creating from scratch");
			// Not an INDIConfig so create one from scratch
			this.sdsconfiguration = new INDIConfiguration();
			this.sdsconfiguration.update(config);
		} else {
			System.out.println("SDS config - setting");
			this.sdsconfiguration = config;
		}
	}

}
