package mil.bravinix.nrl.protosd.web.wadl;

public class MyWadlGenerator{

	/**
	 * Creates a new instance of MyWadlGenerator
	 */
	public MyWadlGenerator() {
	}
}
