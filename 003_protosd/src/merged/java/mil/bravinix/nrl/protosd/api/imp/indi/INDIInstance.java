package mil.bravinix.nrl.protosd.api.imp.indi;

import java.io.IOException;
import java.util.logging.Logger;

import javax.jmdns.JmDNS;

import mil.bravinix.nrl.indi.INDI;
import mil.bravinix.nrl.protosd.api.DiscoveryInstance;
import mil.bravinix.nrl.protosd.api.SDSConfiguration;

/**
 * Discovery instance whose JmDNS object is built by INDI from an INDIConfiguration profile.
 */
public class INDIInstance extends DiscoveryInstance {
	
	private static final Logger logger = Logger.getLogger(INDIInstance.class.getName());
	
	/**Get the name
	 * 
	 * @return The name
	 */
	@Override
	public String getName() {
		return "INDI";
	}
	
	/**Get the INDI
	 * 
	 * @return The INDI
	 */
	@Override
	protected JmDNS getMDNSInstance() {
        try {
        	// With an INDIConfiguration its profile is used under the name "INDI". Otherwise a
        	// fresh proactive default profile is used under "ProtoSD-INDI".
        	if (this.sdsconfiguration instanceof INDIConfiguration) {
        		INDIConfiguration config = (INDIConfiguration)this.sdsconfiguration;
        		logger.fine("Creating INDI instance with network interface address: " + getNetworkInterface().getHostAddress());
               	INDI mDNS = new INDI(config.getProfile(), getNetworkInterface(), getName());
               	return mDNS.getIndi();
        	}
           	INDI mDNS = new INDI(new INDIConfiguration().getProfile(), getNetworkInterface(), "ProtoSD-INDI");
           	return mDNS.getIndi();
        }
        catch (IOException e) {
            // The overridden signature cannot throw IOException, so it is rethrown unchecked.
            throw new RuntimeException(e);
        }
	}
	
	/**Get an INDIConfiguration instance
	 * 
	 * @return an INDIConfiguration
	 */
	@Override
	public SDSConfiguration getSDSConfigurationInstance() {
		return new INDIConfiguration();
	}

	/**Set the SDSConfiguration of this INDIInstance
	 * 
	 * @param sdsConfiguration an SDSConfiguration typically of the type associated with this INDIInstance
	 *
	 */
	@Override
	public void setSDSConfiguration(SDSConfiguration sdsConfiguration) {
		System.out.println("set INDI sds and current = " + this.sdsconfiguration);
		// A null argument throws NullPointerException here.
		System.out.println("SDS config = " + sdsConfiguration.getClass().getName());
		if (!(sdsConfiguration instanceof INDIConfiguration)) {
			System.out.println("SDS config - creating from scratch");
			// update copies only base values from a non-INDI configuration, so the profile keeps
			// the proactive defaults.
			this.sdsconfiguration = new INDIConfiguration();
			this.sdsconfiguration.update(sdsConfiguration);
		}
		else {
			System.out.println("SDS config - setting");
			// Stored by reference, so later changes to the caller's configuration are seen here.
			this.sdsconfiguration = sdsConfiguration;
		}
	}
}
