/*
 * A checked exception type with only the default constructor, so it carries no message.
 */
package mil.bravinix.nrl.protosd.api.distobejcts;

public class NotAMulticastAddress extends Exception {

	private static final long serialVersionUID = 1L;

}
