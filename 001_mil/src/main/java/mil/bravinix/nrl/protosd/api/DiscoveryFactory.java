package mil.bravinix.nrl.protosd.api;

import mil.bravinix.nrl.protosd.api.exception.InitializationException;
import mil.bravinix.nrl.protosd.api.imp.DiscoveryInstance;
import mil.bravinix.nrl.protosd.api.imp.indi.INDIInstance;
import mil.bravinix.nrl.protosd.api.imp.jmdns.JmDNSInstance;

/**
 * The <code>DiscoveryFactory</code> is a convenience class that is used to get a newServiceDiscoveryInstance as well as setting the 
 * Bindings.
 *
 */
public class DiscoveryFactory {

	/**
	 * The Services that can be discovered. See INDIInstance and JmDNSInstance.
	 * @see INDIInstance
	 * @see JmDNSInstance
	 */
	public static enum DiscoverySystem {INDI, MDNS};
	/**
	 * Default binding until a class passes validation. Each successful validation replaces it, and
	 * the value is shared by every caller of this factory.
	 */
	private static Class serviceDiscoveryInstanceClass = JmDNSInstance.class;
	private static DiscoveryInstance serviceDiscoveryInstance = null;

	/**
	 * Get a new newServiceDiscoveryInstance
	 * @param binding
	 * @return an instance of the Discovery System. This is either INDI or MDNS.
	 * @see DiscoverySystem
	 * @throws InitializationException
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 */
	public static DiscoveryInstance getNewServiceDiscoveryInstance( DiscoverySystem binding ) throws InitializationException, IllegalAccessException, InstantiationException {
	        // Any other value, null included, falls through to the JmDNS binding.
	        if(binding == DiscoverySystem.INDI){
	            return getNewServiceDiscoveryInstance( INDIInstance.class );
	        }
		return getNewServiceDiscoveryInstance( JmDNSInstance.class );
	}

	/**
	 * Get a new newServiceDiscoveryInstance
	 * @param sdClass
	 * @return An instance of newServiceDiscoveryInstance
	 * @throws InitializationException
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 */
	public static DiscoveryInstance getNewServiceDiscoveryInstance( Class sdClass ) throws InitializationException, IllegalAccessException, InstantiationException {
		// Validation runs first, so a rejected class leaves the previous binding and stored
		// instance unchanged. Every accepted call creates a fresh instance and overwrites the
		// stored one.
		setServiceDiscoveryBinding ( sdClass );
		serviceDiscoveryInstance = (DiscoveryInstance)serviceDiscoveryInstanceClass.newInstance();
		return serviceDiscoveryInstance;
	}

	private static void setServiceDiscoveryBinding( Class sdClass ) throws InitializationException {
		Class sdInstanceClass = sdClass.getSuperclass();
		boolean valid = false;
		// Only the name of the direct superclass is checked: sdClass is accepted when its parent's
		// name ends with "DiscoveryInstance". Implemented interfaces are not consulted.
		if( sdInstanceClass.getName().endsWith("DiscoveryInstance") ) {
			valid = true;
		}
		if( valid == false ) throw new InitializationException( "Class " + sdClass.getName() + " does not implement DiscoveryInstance and therefore cannot be used with PROTOSD");
		serviceDiscoveryInstanceClass = sdClass;
	}

}
