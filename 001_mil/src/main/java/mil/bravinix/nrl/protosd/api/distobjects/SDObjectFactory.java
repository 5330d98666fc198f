package mil.bravinix.nrl.protosd.api.distobjects;

import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;

import mil.bravinix.nrl.protosd.ProtoSD;
import mil.bravinix.nrl.protosd.api.exception.InitializationException;
import mil.bravinix.nrl.protosd.api.imp.DiscoveryInstance;

/**
 * This will create a class of type {@link SDObject}
 * 
 */
public class SDObjectFactory {

    /**
     * Every create call sets this through setSDObject and createSDObject reads it, so the check
     * must run before the instance is built. The create calls are synchronized, so one call's
     * class is not replaced by another's in between.
     */
    private static Class sdObjectClass;

    /**
     * Invoke this to create a SDObject. This will use the
     * values of the passed {@link ProtoSD}
     *
     * @param protoSD {@link ProtoSD} to use the parameters from
     * @param sdValues
     * @param sdObjectClass
     * @return {@link SDObject}
     */
    public static synchronized SDObject create(ProtoSD protoSD,
                                  SDPropertyValues sdValues,
                                  Class sdObjectClass)throws InstantiationException,
                                                             IllegalAccessException,
                                                             InvocationTargetException,
                                                             NoSuchMethodException,
                                                             InitializationException{
        setSDObject(sdObjectClass);
        // The ProtoSD supplies the discovery instance and configuration; nothing is started here.
        SDInstance sdins = new SDInstance(protoSD);
        // The property values (such as the domain) are kept for the SDObject.
        sdins.sdPropertyValues = sdValues;
        return createSDObject(sdins);
    }

    public static synchronized SDObject create(DiscoveryInstance discoveryInstance,
                                  InetAddress networkInterfaceAddress,
                                  SDPropertyValues sdValues,
                                  Class sdObjectClass) throws InstantiationException,
                                                             IllegalAccessException,
                                                             InvocationTargetException,
                                                             NoSuchMethodException,
                                                             InitializationException{
        setSDObject(sdObjectClass);
        SDInstance sdins = new SDInstance(discoveryInstance, networkInterfaceAddress,
                                    sdValues);
        return createSDObject(sdins);
    }

    public static synchronized SDObject create(SDInstance.SDS_SYSTEM system, InetAddress networkInterfaceAddress,
                                  SDPropertyValues sdValues, Class sdObjectClass) throws InstantiationException,
                                                                                         IllegalAccessException,
                                                                                         InvocationTargetException,
                                                                                         NoSuchMethodException,
                                                                                         InitializationException{
        setSDObject(sdObjectClass);
        SDInstance sdins = new SDInstance(system, networkInterfaceAddress, sdValues);
        return createSDObject(sdins);
    }

    public static synchronized SDObject createINDI(InetAddress networkInterfaceAddress,
    								  SDPropertyValues sdValues,
                                      Class sdObjectClass) throws InstantiationException,
                                                                  IllegalAccessException,
                                                                  InvocationTargetException,
                                                                  NoSuchMethodException,
                                                                  InitializationException{
        setSDObject(sdObjectClass);
        SDInstance sdins = new SDInstance(SDInstance.SDS_SYSTEM.INDI, networkInterfaceAddress, sdValues);
        return createSDObject(sdins);
    }

    public static synchronized SDObject createMDNS(InetAddress networkInterfaceAddress,
    								  SDPropertyValues sdValues,
                                      Class sdObjectClass) throws InstantiationException,
                                                                  IllegalAccessException,
                                                                  InvocationTargetException,
                                                                  NoSuchMethodException,
                                                                  InitializationException{
        setSDObject(sdObjectClass);
        SDInstance sdins = new SDInstance(SDInstance.SDS_SYSTEM.MDNS, networkInterfaceAddress, sdValues);
        return createSDObject(sdins);
    }

    /**
     * Helper to create base service discovery object
     * @param sdInstance {@link SDInstance} to use
     * @return
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     * @throws NoSuchMethodException
     */
    private static SDObject createSDObject(SDInstance sdInstance) throws InstantiationException,
                                                                         IllegalAccessException,
                                                                         InvocationTargetException,
                                                                         NoSuchMethodException {
        SDObject sdobject = null;
        // The subclass needs a constructor taking exactly one SDInstance that is accessible from
        // here; otherwise NoSuchMethodException or IllegalAccessException is thrown. The
        // SDInstance is already configured when it is passed in.
        sdobject = (SDObject)sdObjectClass.getDeclaredConstructor(mil.bravinix.nrl.protosd.api.distobjects.SDInstance.class).newInstance(sdInstance);
        // The object is registered globally before its identifier is set. With the default prefix
        // the first one is named PROTO-SD-INSTANCE-0.
        String id = SDObjectInstances.register(sdobject);
        sdobject.setSdIdentifier(id);
        return sdobject;
    }

    /**
     * Invoke this to shutdown and close all created
     * SDObjects.
     */
    public static void close(){
        // Closes every registered object, including those registered under an explicit name.
        SDObjectInstances.close();
    }

    /**
     * Helper class to confirm the class type of the
     * sd class
     * @param sdObjectClass
     */
    private static void setSDObject(Class sdObjectClass) throws InitializationException {
        boolean valid = false;
        // Only the direct superclass is checked, and only by the suffix of its name. A class
        // extending a subclass of SDObject is rejected unless that parent's name also ends in
        // SDObject. A null class throws NullPointerException.
        Class clazz = sdObjectClass.getSuperclass();

        if(clazz.getName().endsWith("SDObject")){
            valid = true;
        }

        if(!valid){
            throw new InitializationException( "Class " + sdObjectClass.getName() + " does not extend SDObject and " +
                    "therefore cannot be used with PROTOSD");
        }

        SDObjectFactory.sdObjectClass = sdObjectClass;
    }
}
