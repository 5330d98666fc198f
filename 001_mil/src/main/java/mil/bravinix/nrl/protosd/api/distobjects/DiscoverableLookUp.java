package mil.bravinix.nrl.protosd.api.distobjects;

import mil.bravinix.nrl.protosd.api.ServiceInfo;

/**
 * Look up the client class for a given service endpoint.
 */
public abstract class DiscoverableLookUp {


    /**
     * Based on the service information, return the DiscoverableObject for the corresponding endpoint.
     * @param sdObject  the sd object attached to this instance
     * @param info      the essentials about the service
     */
    public abstract DiscoverableObject getDiscoverableFor(SDObject sdObject, ServiceInfo info);

    /**
     * An inner, non-static class: building one needs an enclosing DiscoverableLookUp instance.
     */
    public class DefaultLookup extends DiscoverableLookUp{
        @Override
        public DiscoverableObject getDiscoverableFor(SDObject sdObject, ServiceInfo info) {
            // Always null, meaning no DiscoverableObject for any service.
            return null;
        }
    }
}
