package mil.bravinix.nrl.protosd.api.distobjects;

import java.util.Collections;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Distributed Objects service type to class mapping. It is provided so that clients using Java can
 * more easily search through services, thus it maps services to Java classes, and not
 * other DO serialization formats.
 */
public class DOServiceTypes {

    // In-memory storage only.
    private static SortedMap<String, Class> serviceTypes = Collections.synchronizedSortedMap(new TreeMap<String, Class>());

    /**
     * Register a new service for a given class
     * @param type  string representation of the service type
     * @param clazz the class to associate with the type
     */
    public static void register(String type, Class clazz){
        // A second registration of the same type replaces the earlier class. A null type throws,
        // as TreeMap rejects null keys.
        serviceTypes.put(type,clazz);
    }

    /**
     * Get class given a service type
     * @param type  string representation of the service type
     * @return the class associated with the type
     */
    public static Class getClassForType(String type){
        // Returns null for an unregistered type.
        return serviceTypes.get(type);
    }

    /**
     * Get a list of service types that are currently registered
     * @return the registered service types, in sorted order
     */
    public static String[] getServiceTypes(){
        int len = serviceTypes.size();
        String[]types = new String[len];
        // The TreeMap keeps keys sorted, so the returned array is in ascending order.
        Object[] keys = serviceTypes.keySet().toArray();

        for(int i =0; i < len; i++){
            types[i]=(String)keys[i];
        }
        return types;
    }
}
