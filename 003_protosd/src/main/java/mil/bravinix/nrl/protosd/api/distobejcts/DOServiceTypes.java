/*
 * A static registry shared by the whole process maps service type strings to classes; register
 * adds or replaces a mapping, and getClassForType reads one back.
 */
package mil.bravinix.nrl.protosd.api.distobejcts;

import java.util.Collections;
import java.util.SortedMap;
import java.util.TreeMap;

public class DOServiceTypes {

    private static SortedMap<String, Class> serviceTypes = Collections.synchronizedSortedMap(new TreeMap<String, Class>());

    public static void register(String type, Class clazz) {
        serviceTypes.put(type, clazz);
    }

    public static Class getClassForType(String type) {
        return serviceTypes.get(type);
    }

    /**
     * The types come back in ascending string order because the map is a TreeMap, and an empty
     * registry gives an empty array.
     */
    public static String[] getServiceTypes() {
        int len = serviceTypes.size();
        String[] types = new String[len];
        Object[] keys = serviceTypes.keySet().toArray();
        for (int i = 0; i < len; i++) {
            types[i] = (String) keys[i];
        }
        return types;
    }

}
