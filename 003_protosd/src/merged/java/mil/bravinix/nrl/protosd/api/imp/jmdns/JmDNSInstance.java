package mil.bravinix.nrl.protosd.api.imp.jmdns;

import java.io.IOException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.jmdns.JmDNS;
import javax.jmdns.impl.JmDNSImpl;

import mil.bravinix.nrl.protosd.api.DiscoveryInstance;
import mil.bravinix.nrl.protosd.api.SDSConfiguration;

public class JmDNSInstance extends DiscoveryInstance {

	@SuppressWarnings("unused")
	private static final Logger logger = Logger.getLogger(JmDNSInstance.class.getName());

	public JmDNSInstance() {
		
	}
	
	@Override
	public String getName() {
		return "JmDNS";
	}
	
	/*
	 * Method to create the actual multicast DNS instance being used
	 */
	@Override
	protected JmDNS getMDNSInstance() {
		
		JmDNS mdnsInstance = null;
		try {
			// The instance is named after getName(), "JmDNS". The IOException is rethrown
			// unchecked because this method declares no checked exceptions, so callers see a
			// RuntimeException that wraps the original cause.
			mdnsInstance = new JmDNSImpl(getNetworkInterface(), getName());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return mdnsInstance;
		
	}
	
	@Override
	public SDSConfiguration getSDSConfigurationInstance() {
		return new SDSConfiguration();
	}
	
	public void setKeyValues(Properties keyvalues) {
		
	}

}
