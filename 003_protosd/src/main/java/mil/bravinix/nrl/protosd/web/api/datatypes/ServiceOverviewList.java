/*
 * Collects service overviews so JAXB can marshal them as one root element with a repeated
 * ServiceInfo child per entry.
 */
package mil.bravinix.nrl.protosd.web.api.datatypes;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The set of services available on this system
 */
@XmlRootElement
public class ServiceOverviewList  {

	@XmlElement(name = "ServiceInfo", required = true)
	public ArrayList<ServiceOverview> serviceInfos = new ArrayList<ServiceOverview>();

	public ArrayList<ServiceOverview> getServiceInfos() {
		return serviceInfos;
	}

	/**
	 * Appends as given, with no null or duplicate check; the marshalled order follows the call
	 * order.
	 */
	public void addService(ServiceOverview serviceInfo) {
		serviceInfos.add(serviceInfo);
	}


}
