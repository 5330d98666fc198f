package mil.bravinix.nrl.protosd.api.exception;

/**
 * ProtoSD or one of its parts cannot be set up from the given options or configuration.
 */
public class InitializationException extends Exception {

    public InitializationException(String message) {
        super(message);
    }
}
