package mil.bravinix.nrl.protosd.api.distobjects;

import java.util.Collections;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import mil.bravinix.nrl.protosd.util.AlphaNumString;

/**
 * This keeps a map of the {@link SDObject} instances that
 * are created, each bound to a unique name.
 * 
 * This class is package private
 * 
 */
class SDObjectInstances {
    
    private static final String NL = System.getProperty("line.separator");

    private static String defaultNamePrepender = "PROTO-SD-INSTANCE-";

    private static int namePrependerCount = 0;   
    /**
     * Keys are ordered by AlphaNumString, which fixes the order used by getInstances and
     * getInstancesAsString.
     */
    private static SortedMap<AlphaNumString, SDObject> sdsInstances = Collections.synchronizedSortedMap(new TreeMap<AlphaNumString, SDObject>());
    
    
    /**
     * This will add a new instance of {@link SDObject} to this
     * cache.
     * 
     * @param name
     * @param sdObject
     */
    public static void register(String name, SDObject sdObject){
        // An existing entry under the same name is replaced.
        sdsInstances.put(new AlphaNumString(name), sdObject);
    }

    
    /**
     * This will register a name for this instance and and returns it.
     * 
     * @param sdObject {@link SDObject} to register under the key name.
     * @return name of the {@link SDObject} 
     */
    public static synchronized String register(SDObject sdObject){
        // Names are the prefix plus a counter that never resets, for example PROTO-SD-INSTANCE-0
        // and then PROTO-SD-INSTANCE-1. A new prefix applies only to later names.
        String newName = defaultNamePrepender + namePrependerCount;
        namePrependerCount++;
        sdsInstances.put(new AlphaNumString(newName), sdObject);
        return newName;
    }

    
    /**
     * Retrieves the {@link SDObject} instance under the key
     * name specified.
     * 
     * @param name names of the {@link SDObject}
     * @return {@link SDObject}
     */
    public static SDObject getInstance(String name){
        // Returns null for an unknown name.
        return sdsInstances.get(new AlphaNumString(name));
    }
    
    
    /**
     * This prints out all the available {@link SDObject}
     * object instances
     */
    public static void printAllInstances(){
        System.out.println(getInstancesAsString());
    }
    
    
    /**
     * This returns all the available {@link SDObject}
     * object instances as a string
     * 
     * @return string of all available instances
     */
    public static String getInstancesAsString(){
        // An empty registry yields an empty string.
        Set sds = sdsInstances.keySet();
        StringBuffer out = new StringBuffer();
        // The map's own lock keeps registrations out while it is walked.
        synchronized (sdsInstances) {
            for(Object sd : sds){
                SDObject sdObject = sdsInstances.get(sd);
                out.append(sdObject.toString());
                out.append(NL);            
            }
        }
        return out.toString();
    }
    
    
    /**
     * This returns all the available {@link SDObject}
     * instances
     * 
     * @return array of all available instances
     */ 
    public static SDObject[] getInstances(){
        Set sds = sdsInstances.keySet();
        synchronized (sdsInstances) {
            SDObject[] out = new SDObject[sds.size()];
            int i = 0;
            for(Object sd : sds){
                SDObject sdObject = sdsInstances.get(sd);
                out[i] = sdObject;
                i++;       
            }
            return out;
        }
    }
    
    
    /**
     * This will shutdown all instances of {@link SDObject}.
     */
    public static void close(){
        // Closed objects stay registered, so a second call closes them again.
        SDObject[] instances = getInstances();
        for(SDObject ins : instances){
            ins.close();
        }
    }

    
    /**
     * Sets the default name prepender
     * @param defaultNamePrepender
     */
    public static void setDefaultNamePrepender(String defaultNamePrepender){
        SDObjectInstances.defaultNamePrepender = defaultNamePrepender;
    }
}
