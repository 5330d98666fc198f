package mil.bravinix.nrl.protosd.web.ajax.payload.json;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The single-argument constructor leaves id null; callers set id directly when they need it.
 */
@XmlRootElement
public class Attribute { // TODO allow more attributes to be configured
	
	public String id, href;
	
	public Attribute() { }
	
	public Attribute(String href) {
		this.href = href;		
	}

}
