/*
 * An abstract hook that turns a discovered service, together with the SDObject that found it, into
 * a DiscoverableObject.
 */
package mil.bravinix.nrl.protosd.api.distobejcts;

import mil.bravinix.nrl.protosd.api.distobjects.SDObject;
import mil.bravinix.nrl.protosd.api.ServiceInfo;

public abstract class DiscoverableLookUp {

    public abstract DiscoverableObject getDiscoverableFor(SDObject sdObject, ServiceInfo serviceInfo);

    /**
     * DefaultLookup returns null for every input, and as a non-static inner class it needs an
     * enclosing DiscoverableLookUp instance.
     */
    public class DefaultLookup extends DiscoverableLookUp {

        @Override
        public DiscoverableObject getDiscoverableFor(SDObject sdObject, ServiceInfo serviceInfo) {
            return null;
        }
    }
}
