package mil.bravinix.nrl.protosd.api.exception;

/**
 * A service cannot be registered, unregistered or looked up in its current state.
 */
public class ServiceLifeCycleException extends Exception {

    public ServiceLifeCycleException(String message) {
        super(message);
    }
}
