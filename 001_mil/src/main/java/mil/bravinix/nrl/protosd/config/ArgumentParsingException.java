package mil.bravinix.nrl.protosd.config;

/**
 * The command line holds an unknown option or a value that belongs to no option.
 */
public class ArgumentParsingException extends Exception {

    public ArgumentParsingException(String message) {
        super(message);
    }
}
