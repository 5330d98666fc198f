package mil.bravinix.nrl.protosd.api.distobjects;

/**
 * Thrown if user tried to use a non-multicast address (e.g. 11.0.0.1) for a multicast range
 */
public class NotAMulticastAddress extends Exception {
    /**
     * Fixed because Throwable is Serializable.
     */
    private static final long serialVersionUID = 1;
}
