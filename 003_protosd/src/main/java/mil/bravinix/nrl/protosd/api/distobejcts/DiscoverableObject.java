package mil.bravinix.nrl.protosd.api.distobejcts;

import mil.bravinix.nrl.protosd.api.distobjects.SDInstance;
import mil.bravinix.nrl.protosd.api.distobjects.SDObject;
import mil.bravinix.nrl.protosd.api.distobjects.SDPropertyValues;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.logging.Logger;

import mil.bravinix.nrl.protosd.api.MDNSTxtField;
import mil.bravinix.nrl.protosd.api.ServiceInfo;
import mil.bravinix.nrl.protosd.api.ServiceInfoEndpoint;
import mil.bravinix.nrl.protosd.api.exception.InitializationException;
import mil.bravinix.nrl.protosd.api.exception.ServiceInfoException;

/**
 * Base for objects that are either built from a discovery event or built for registration. In both
 * cases the subclass parses its properties from the TXT key/value pairs in setFromTxtField.
 */
public abstract class DiscoverableObject {

  private static Logger logger = Logger.getLogger(DiscoverableObject.class.getName());

  String domain;
  protected ServiceInfo serviceInfo;
  protected SDObject sdObject;

  /**
   * This constructor should be used when a DiscoverableObject must be created from a service
   * discovery event.
   *
   * @param info  The <code>ServiceInfo</code> packet that was posted when this object was
   *              discovered.
   * @param sdObj The <code>SDObject</code> that discovered this object.
   */
  public DiscoverableObject(ServiceInfo info, SDObject sdObj) {
    this.serviceInfo = info;
    this.sdObject = sdObj;
    // Here the domain comes from the SDObject's property values, not from the discovered
    // ServiceInfo.
    SDPropertyValues sdValues = sdObject.getSDPropertyValues();
    domain = sdValues.getDomain();
    logger.finer(">>>>>>>>>>>> DiscoverableObject info: " + info.getTxtField());
    Hashtable<String, String> txtField = info.getTxtField().getHashtable();
    logger.finer(">>>>>>>>>>>> DiscoverableObject txt: " + txtField);
    // Called from the constructor, so subclass field initializers run after it and overwrite
    // anything setFromTxtField assigned.
    setFromTxtField(txtField);
  }

  /**
   * This constructor should be used when a DiscoverableObject will be registered with a
   * Discovery System. The provided parameters will be used to populate the instance's TXT field.
   *
   * @param sdObject             The <code>SDObject</code> with which this object will be
   *                             registered.
   * @param serviceInstance      The human-readable name of this service instance.
   * @param serviceType          The human-readable type and protocol (standard xxx._udp
   *                             and xxx._tcp formats) of this service.
   * @param subDomain            Any specific information about the subdomain of this field.
   * @param servicePort          The port at which the service is available.
   * @param properties           The properties and default values for those properties.
   *
   * @throws mil.bravinix.nrl.protosd.api.exception.InitializationException
   *
   * @throws ServiceInfoException
   */
  protected DiscoverableObject(SDObject sdObject,
                               String serviceInstance,
                               String serviceType,
                               String subDomain,
                               int servicePort,
                               Hashtable<String, String> properties)
          throws InitializationException, ServiceInfoException {
    logger.finer("Creating DO");
    // The endpoint is the host name of the instance's interface address. Because it is non-null,
    // it is written into the TXT record when an operating mode is set.
    String serviceAddress = getServiceAddress(sdObject);
    logger.finer("Creating DO: Net");

    MDNSTxtField m = new MDNSTxtField(properties);
    logger.finer("Created After MDNSTXT");

    // The same properties table feeds the TXT field here and setFromTxtField below, so both start
    // from identical key/value pairs.
    this.serviceInfo = new ServiceInfoEndpoint(sdObject.getSDInstance().getProtoSD(), serviceInstance, serviceType, subDomain, serviceAddress, servicePort, m);

    logger.finer("Created ServInfo");

    this.domain = subDomain;

    logger.finer("Parsing DO TXT");

    setFromTxtField(properties);
  }

  protected String getDomain() {
    return domain;
  }

  /**
   * Create the service address for this object.
   *
   * @param sdObject Discovery system for which the service address should be formulated.
   *
   * @return The string representation of this object's service address.
   */
  protected static String getServiceAddress(SDObject sdObject) {
    String host = null;
    SDInstance ins = sdObject.getSDInstance();
    InetAddress add = ins.getNetworkInterfaceAddress();
    // getNetworkInterfaceAddress must return non-null here. getHostName may do a reverse lookup
    // and returns the textual IP when none resolves.
    host = add.getHostName();
    return host;
  }

  public ServiceInfo getServiceInfo() {
    return serviceInfo;
  }

  /**
   * Retreive property information for a discovered service. The properties of this class
   * should be parsed from the txtField, set, and required properties should be validated.
   *
   * @param txtField Set of keys and values that were broadcast by a discovered service.
   */
  protected abstract void setFromTxtField(Hashtable<String, String> txtField);

}
