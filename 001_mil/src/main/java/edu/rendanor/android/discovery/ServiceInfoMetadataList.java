/*
 * Holds the ServiceInfoEndpointMetadata results of one query together with an error text,
 * annotated for JAXB XML binding. ServiceQuery fills it through addService and reads both public
 * fields directly.
 */
package edu.rendanor.android.discovery;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The Holder class for ServiceInfoEndpoint stored in the cache.
 */
@XmlRootElement
public class ServiceInfoMetadataList {
	
    @XmlElement(name = "ServiceInfoEndpoint", required = true)
	public ArrayList<ServiceInfoEndpointMetadata> serviceInfoEndpoints;

    /**
     * Constructor
     */
    public ServiceInfoMetadataList() {
        this.serviceInfoEndpoints = new ArrayList<ServiceInfoEndpointMetadata>();
    }

    public ArrayList<ServiceInfoEndpointMetadata> getServiceInfos() {
        return this.serviceInfoEndpoints;
    }
    
    public void addService(final ServiceInfoEndpointMetadata serviceInfoEndpoint) {
    	this.serviceInfoEndpoints.add(serviceInfoEndpoint);
    }
    
    /**
     * An empty string means no error; ServiceQuery replaces it with a stack trace.
     */
    @XmlElement(name = "Error", required = true)
    public String error = "";


}
