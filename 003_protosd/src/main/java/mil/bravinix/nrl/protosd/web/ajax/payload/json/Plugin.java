/*
 * Holds one public themes string as a JAXB root element.
 */
package mil.bravinix.nrl.protosd.web.ajax.payload.json;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Plugin { // TODO futures
	
	public String themes;
	
}
