package mil.bravinix.nrl.protosd;

import java.util.Collections;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The ProtoSD instances of this process, each under a numeric id handed out on registration,
 * and the one that the web interface currently shows.
 */
public class ProtoSDInstances {

    private static String defaultNamePrepender = "PROTO-SD-INSTANCE-";
    private static int lastId = 0;
    private static int currentId = 0;

    private static SortedMap<Integer, ProtoSD> sdsInstances = Collections.synchronizedSortedMap(new TreeMap<Integer, ProtoSD>());

    /**
     * Registers the instance under a new id (dropping any earlier id it had) and makes it the
     * current one if there is none.
     *
     * @return its default name
     */
    public static synchronized String register(ProtoSD protoSD) {
        synchronized (sdsInstances) {
            for (Iterator<ProtoSD> it = sdsInstances.values().iterator(); it.hasNext();) {
                if (it.next() == protoSD) {
                    it.remove();
                }
            }
        }
        int id = ++lastId;
        protoSD.setNumericId(id);
        sdsInstances.put(id, protoSD);
        if (getCurrentProtoSD() == null) {
            currentId = id;
        }
        return defaultNamePrepender + id;
    }

    /**
     * Instances are found by id, so a new name needs no change here.
     */
    public static void changeName(ProtoSD protoSD, String newName) {
    }

    public static ProtoSD getInstance(int id) {
        return sdsInstances.get(id);
    }

    public static ProtoSD[] getInstances() {
        return sdsInstances.values().toArray(new ProtoSD[0]);
    }

    public static boolean remove(int id) {
        return sdsInstances.remove(id) != null;
    }

    public static ProtoSD getCurrentProtoSD() {
        return sdsInstances.get(currentId);
    }

    public static int getCurrentProtoSDID() {
        return currentId;
    }

    public static String getCurrentProtoSDName() {
        ProtoSD current = getCurrentProtoSD();
        return current == null ? null : current.getIdentifierString();
    }

    public static void setCurrentProtoSD(int id) {
        currentId = id;
    }
}
