/*
 * Base for service caches: a subclass supplies the raw service list and the cleanup, and this
 * class turns the list into copies, arrays and grouped maps and tells registered listeners of
 * changes. Every view starts from getServiceList and wraps each entry in a new
 * ServiceInfoEndpoint. When sorting, entries are put in descending natural order. Grouped views
 * key each group by one endpoint field, chosen by RenderOption and wrapped in AlphaNumString.
 */
package mil.bravinix.nrl.protosd.servicecache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Logger;

import mil.bravinix.nrl.protosd.ProtoSD;
import mil.bravinix.nrl.protosd.api.ServiceInfoEndpoint;
import mil.bravinix.nrl.protosd.util.AlphaNumString;

public abstract class ServiceCache {

    public enum RenderOption {
        HOST,
        SERVICE_TYPE,
        SERVICE_NAME,
        PORT,
        DOMAIN,
        SERVICE_ADDRESS,
        NET_INTERFACE_NAME
    };

    private static final Logger logger = Logger.getLogger(ServiceCache.class.getName());

    protected ProtoSD protoSD;
    /**
     * A synchronized list; add and remove also lock it explicitly, and notifyListeners iterates a
     * copy.
     */
    List<ServiceListChangedListener> listeners;

    protected ServiceCache(ProtoSD protoSD) {
        this.protoSD = protoSD;
        listeners = Collections.synchronizedList(new ArrayList<ServiceListChangedListener>());
    }

    protected abstract List<ServiceInfoEndpoint> getServiceList();

    public abstract void cleanUp(); //Allow subclasses to decide how cleanup works;

    /**
     * Listeners run on the caller's thread, in registration order, from a copy of the list, so one
     * may be added or removed meanwhile.
     */
    protected void notifyListeners() {
        for (ServiceListChangedListener listener : new ArrayList<ServiceListChangedListener>(listeners)) {
            listener.serviceListChanged(this);
        }
    }

    public void addServicesChangedListener(ServiceListChangedListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeServicesChangedListener(ServiceListChangedListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Shorthand for the sorted, descending view.
     */
    public ArrayList<ServiceInfoEndpoint> getServiceInfoArrayList() {
        return getServiceInfoArrayList(true);
    }

    /**
     * Sorting then reversing gives descending natural order of ServiceInfoEndpoint; with sort
     * false, the order is whatever getServiceList returns.
     */
    public ArrayList<ServiceInfoEndpoint> getServiceInfoArrayList(boolean sort) {

        ArrayList<ServiceInfoEndpoint> infoEndpoints = new ArrayList<ServiceInfoEndpoint>();

        List<ServiceInfoEndpoint> serviceList = getServiceList();
        for (ServiceInfoEndpoint service : serviceList) {
            ServiceInfoEndpoint info = new ServiceInfoEndpoint(service);
            infoEndpoints.add(info);
        }
        if (sort) {
            Collections.sort(infoEndpoints);
            Collections.reverse(infoEndpoints);
        }
        return infoEndpoints;
    }

    public ServiceInfoEndpoint[] getServiceInfoList() {
        return getServiceInfoList(true);
    }

    /**
     * The array holds the same elements in the same order as getServiceInfoArrayList(sort); an
     * empty cache gives an empty array.
     */
    public ServiceInfoEndpoint[] getServiceInfoList(boolean sort) {
        ArrayList<ServiceInfoEndpoint> infoEndpoints = getServiceInfoArrayList(sort);
        ServiceInfoEndpoint[] arrendpoints = new ServiceInfoEndpoint[infoEndpoints.size()];
        int i = 0;
        for (ServiceInfoEndpoint serviceinfo : infoEndpoints) {
            arrendpoints[i] = serviceinfo;
            ++i;
        }
        return arrendpoints;
    }

    /**
     * Groups by qualified service type with String keys; Hashtable keeps no order, so the
     * descending key order from getStructuredListByServiceType is lost here.
     */
    public Hashtable<String, List<ServiceInfoEndpoint>> getStructuredServiceList() {
        LinkedHashMap<AlphaNumString, List<ServiceInfoEndpoint>> services = getStructuredListByServiceType(true);

        Hashtable<String, List<ServiceInfoEndpoint>> serviceTypes = new Hashtable<String, List<ServiceInfoEndpoint>>();

        Set<AlphaNumString> serviceSet = services.keySet();

        for (AlphaNumString key : serviceSet) {

            List<ServiceInfoEndpoint> serviceInfoEndpoints = services.get(key);
            serviceTypes.put(key.getString(), serviceInfoEndpoints);
        }

        return serviceTypes;
    }

    public LinkedHashMap<AlphaNumString, List<ServiceInfoEndpoint>> getStructuredListByServiceType(boolean sort) {
        return getStructuredList(sort, RenderOption.SERVICE_TYPE);
    }

    public LinkedHashMap<AlphaNumString, List<ServiceInfoEndpoint>> getStructuredListByHosts(boolean sort) {
        return getStructuredList(sort, RenderOption.HOST);
    }

    public LinkedHashMap<AlphaNumString, List<ServiceInfoEndpoint>> getStructuredListByServiceName(boolean sort) {
        return getStructuredList(sort, RenderOption.SERVICE_NAME);
    }

    public LinkedHashMap<AlphaNumString, List<ServiceInfoEndpoint>> getStructuredListByDomain(boolean sort) {
        return getStructuredList(sort, RenderOption.DOMAIN);
    }

    public LinkedHashMap<AlphaNumString, List<ServiceInfoEndpoint>> getStructuredList(boolean sort, RenderOption renderOption) {

        LinkedHashMap<AlphaNumString, List<ServiceInfoEndpoint>> orderedElements = new LinkedHashMap<AlphaNumString, List<ServiceInfoEndpoint>>(); //Insert order required

        // Entries arrive in descending order, so without sort the groups appear in the order of
        // their first member in that list.
        ArrayList<ServiceInfoEndpoint> services = getServiceInfoArrayList();
        if (sort) {
            Collections.sort(services);
            Collections.reverse(services);
        }


        for (ServiceInfoEndpoint infoEndpoint : services) {
            logger.info("Adding service : " + infoEndpoint.getServiceName());

            String orderElement;
            // NET_INTERFACE_NAME groups by the same host and address pair as HOST; a null option
            // matches no branch and throws.
            if (renderOption == RenderOption.SERVICE_TYPE) {
                orderElement = infoEndpoint.getQualifiedServiceType();
            } else if (renderOption == RenderOption.HOST) {
                orderElement = infoEndpoint.getHostAndServiceAddressPair();
            } else if (renderOption == RenderOption.SERVICE_NAME) {
                orderElement = infoEndpoint.getServiceName();
            } else if (renderOption == RenderOption.DOMAIN) {
                orderElement = infoEndpoint.getDomain();
            } else if (renderOption == RenderOption.SERVICE_ADDRESS) {
                orderElement = infoEndpoint.getServiceEndpoint();
            } else if (renderOption == RenderOption.PORT) {
                orderElement = String.valueOf(infoEndpoint.getPort());
            } else if (renderOption == RenderOption.NET_INTERFACE_NAME) {
                orderElement = infoEndpoint.getHostAndServiceAddressPair();
            } else {
                throw new RuntimeException("Render Mode: " + renderOption + " Not found !!!");
            }

            // Grouping relies on AlphaNumString equality and hashing, so endpoints whose fields
            // give equal AlphaNumStrings share a list. For example, A and C of type _http and B of
            // type _ftp give {_http: [A, C], _ftp: [B]}.
            AlphaNumString alphaNumString = new AlphaNumString(orderElement);
            List list = null;
            synchronized (orderedElements) {
                list = orderedElements.get(alphaNumString);
                logger.info("Getting " + alphaNumString + " from " + orderedElements);

                if (list == null) {
                    list = Collections.synchronizedList(new LinkedList<ServiceInfoEndpoint>());
                    logger.info("Adding service type " + orderElement);
                    orderedElements.put(alphaNumString, list);
                } else {
                    logger.info("Service type is already here: " + orderElement);
                }
                logger.fine("Adding service to list ");

                // An endpoint equal to one already in the group is not added twice.
                if (!list.contains(infoEndpoint)) {
                    list.add(infoEndpoint);
                }
            }
        }

        if (sort) {
            // The TreeMap sorts the keys by AlphaNumString's ordering; refilling the
            // insertion-ordered map from descendingMap leaves the keys in descending order, each
            // with its existing list.
            TreeMap<AlphaNumString, List<ServiceInfoEndpoint>> sortedByValues = new TreeMap<AlphaNumString, List<ServiceInfoEndpoint>>(
                    orderedElements);
            orderedElements.clear();

            for (AlphaNumString key : sortedByValues.descendingMap().keySet()) {
                orderedElements.put(key, sortedByValues.get(key));
            }
        }

        return orderedElements;
    }
}
