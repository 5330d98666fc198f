/*
 * Carries four strings (hosts, services, details and basedir) as a JAXB root element; the empty
 * constructor lets JAXB create it.
 */
package mil.bravinix.nrl.protosd.web.ajax.payload.html;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ServiceList {

	public String hosts;
	public String services;
	public String details;
	public String basedir;
	
	public ServiceList() { }
	
	public ServiceList(String hosts, String services,
			String details, String basedir) {
		super();
		this.hosts = hosts;
		this.services = services;
		this.details = details;
		this.basedir = basedir;
	}
	
}
