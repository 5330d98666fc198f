/*
 * Keeps the live list of resolved services by acting as the discovery listener. Each callback is
 * first forwarded to ProtoSD; then the list is changed, written through Persistence and announced
 * to cache listeners. Services enter the list only when resolved; serviceAdded only asks the new
 * service to resolve.
 */
package mil.bravinix.nrl.protosd.servicecache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import mil.bravinix.nrl.protosd.ProtoSD;
import mil.bravinix.nrl.protosd.api.ServiceInfo;
import mil.bravinix.nrl.protosd.api.ServiceInfoEndpoint;
import mil.bravinix.nrl.protosd.api.ServiceInfoListener;

public class DynamicServiceCache extends ServiceCache implements ServiceInfoListener {
    private static final Logger logger = Logger.getLogger(DynamicServiceCache.class.getName());

    public static String EMPTY_LIST = "No Services Found !";
    /**
     * Synchronized so that discovery callbacks and readers can share it; membership relies on
     * ServiceInfoEndpoint equality, and duplicates are skipped on add.
     */
    private List<ServiceInfoEndpoint> services = Collections.synchronizedList(new ArrayList<ServiceInfoEndpoint>());
    Persistence persistence;

    public DynamicServiceCache(ProtoSD protosd) {
        super(protosd);
        persistence = new Persistence(protosd);
    }

    public int size() {
        return services.size();
    }


    public void serviceAdded(ServiceInfo info) {
        protoSD.serviceAdded(info);
        info.resolve();
    }

    public void serviceResolved(ServiceInfoEndpoint info) {
        protoSD.serviceResolved(info);

        logger.fine("Adding service : " + info.getServiceName());

        if (!services.contains(info)) {
            services.add(info);
        }

        // The whole sorted list is rewritten on every resolve, even when the service was already
        // present.
        persistence.update(getServiceInfoList());
        notifyListeners();
    }

    public void serviceRemoved(ServiceInfo info) {
        protoSD.serviceRemoved(info);

        logger.fine("Attempting to Remove Service : " + info.getServiceName());

        services.remove(info);
        persistence.update(getServiceInfoList());
        notifyListeners();
    }

    public void cleanUp() {
        // Listeners are told after the list is emptied and the file removed, so they see an empty
        // cache.
        services.clear();
        // Deletes this instance's .services file.
        persistence.cleanUp();
        notifyListeners();
    }

    /**
     * A copy taken under the list's lock, so a discovery callback may change the list while a
     * request walks the copy.
     */
    protected List<ServiceInfoEndpoint> getServiceList() {
        return new ArrayList<ServiceInfoEndpoint>(services);
    }
}
