package mil.bravinix.nrl.protosd.api.exception;

/**
 * A service description (name, type, domain, port or TXT field) is not valid.
 */
public class ServiceInfoException extends Exception {

    public ServiceInfoException(String message) {
        super(message);
    }
}
