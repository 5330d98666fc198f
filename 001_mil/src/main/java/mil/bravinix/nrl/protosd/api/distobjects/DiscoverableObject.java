package mil.bravinix.nrl.protosd.api.distobjects;

import java.net.InetAddress;
import java.util.Hashtable;
import java.util.logging.Logger;

import mil.bravinix.nrl.protosd.api.MDNSTxtField;
import mil.bravinix.nrl.protosd.api.ServiceInfo;
import mil.bravinix.nrl.protosd.api.ServiceInfoEndpoint;
import mil.bravinix.nrl.protosd.api.exception.InitializationException;
import mil.bravinix.nrl.protosd.api.exception.ServiceInfoException;

/**
 * Base class for an object that is discoverable
 */
public abstract class DiscoverableObject {


    /**
     * Logger
     */
    private static Logger logger = Logger.getLogger(DiscoverableObject.class.getName());

    /**
     * Service Info Reference
     */
    protected ServiceInfo serviceInfo;

    protected SDObject sdObject;

    String domain;

    /**
     * The constructor with service info already built
     * @param info info for this obj
     * @param sdObject the sd object attached to this instance
     */
    public DiscoverableObject(ServiceInfo info, SDObject sdObject){
        serviceInfo = info;
        this.sdObject = sdObject;
        // Domain comes from the SD property values, not from the service info.
        SDPropertyValues sdvalues = sdObject.getSDPropertyValues();
        domain = sdvalues.getDomain();
        logger.finer(">>>>>>>>>>>> DiscoverableObject info: " + info.getTxtField());
        Hashtable<String, String> txt = info.getTxtField().getHashtable();
        logger.finer(">>>>>>>>>>>> DiscoverableObject txt: "+txt );
        // Runs inside the base constructor, before subclass field initializers. Any subclass field
        // with an initializer will overwrite what setFromTxtField assigned.
        setFromTxtField(txt);
    }

    /**
     * Constructor for internal creation of object
     * @param sdObject the object attached to this instance
     * @param serviceName
     * @param serviceType
     * @param domain
     * @param port
     * @param txtFieldParameters
     * @throws InitializationException
     * @throws ServiceInfoException
     */
    protected DiscoverableObject( SDObject sdObject,String serviceName, String serviceType, String domain, int port, Hashtable<String,String> txtFieldParameters)
        throws InitializationException, ServiceInfoException
    {
        logger.finer("Creating DO");
        this.sdObject = sdObject;
        // Requires the SD instance to have a network interface address. getHostName may do a
        // reverse DNS lookup.
        String serviceAddress = getServiceAddress(sdObject);
        logger.finer("Creating DO: Net");
        MDNSTxtField m = new MDNSTxtField(txtFieldParameters);
        logger.finer("Created After MDNSTXT");
        // The endpoint is built with an explicit address, so configureForMode will not replace it.
        serviceInfo = new ServiceInfoEndpoint(sdObject.getSDInstance().getProtoSD(),serviceName,serviceType,domain,serviceAddress,port, m);
        logger.finer("Created ServInfo");
        this.domain=domain;
        logger.finer("Parsing DO TXT");
        // Receives the caller's table, not the TXT field read back from serviceInfo.
        setFromTxtField(txtFieldParameters);

    }


    protected String getDomain(){
        return domain;
    }

    protected static String getServiceAddress(SDObject sdObject){

        String host=null;
        SDInstance ins = sdObject.getSDInstance();
        InetAddress add = ins.getNetworkInterfaceAddress();
        host = add.getHostName();
        return host;
    }


    /**
     * @return the service info of this object
     */
    public ServiceInfo getServiceInfo(){
        return serviceInfo;
    }

    /**
     * Set the object properties from the TXT field
     * @param txtField
     */
    protected abstract void setFromTxtField(Hashtable<String, String> txtField);

}
