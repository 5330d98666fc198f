package mil.bravinix.nrl.protosd.api.distobjects;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.logging.Logger;

import mil.bravinix.nrl.protosd.api.exception.InitializationException;
import mil.bravinix.nrl.protosd.api.imp.INDIConfiguration;
import mil.bravinix.nrl.protosd.net.MulticastSocket;

/**
 * <p> This is a proxy class to allow the exposure of the {@link mil.bravinix.nrl.protosd.api.imp.INDIConfiguration}
 * for SD.</p>
 *
 */
public class SDPropertyValues {
	
    private static final Logger logger = Logger.getLogger(SDPropertyValues.class.getName());

    // default values
    private long ttl = 2000L;
    /**
     * The constructor overwrites these initializers, except for the multicast port, multicast
     * address and domain, so the constructor holds the working defaults.
     */
    private long rai = 1000L;
    private int numra = -1;
    private String cgiStr = "0,100,200,400,800";
    private long sci = 1000L;
    private int numscm = 3;
    private boolean loopback = true;
    private boolean duplicates = false;
    private int multicastPort = MulticastSocket.DEFAULT_MDNS_MC_PORT;
    private String multicastAddress = MulticastSocket.DEFAULT_MDNS_MC_ADDRESS;
    private String domain = "local";
    
    /**
     * Initalizes the default values
     */
    public SDPropertyValues(){
        // The effective defaults are ttl 60000, rai 2000, numra -1 and cgi 100,200,400,800,1600.
        ttl = 60000;
        rai = 2000;
        numra = -1;
        cgiStr = "100,200,400,800,1600";
        String[] cgiArr = cgiStr.split(",");
        long[] cgi = new long[cgiArr.length];
        int i = 0;
        for(String cgiStrVal: cgiArr){
            cgi[i++] = Long.parseLong(cgiStrVal);
        }
        sci = 1000;
        numscm = 3;
        loopback = true;
        duplicates = false;
    }
    
    
    /**
     * The port to use for multicast
     * @return
     */
    public int getMulticastPort() {
        return multicastPort;
    }
    
    
    /**
     * The port to use for multicast
     * @param multicastPort
     */
    public void setMulticastPort(int multicastPort) {
        this.multicastPort = multicastPort;
    }
    
    /***** GETTERS AND SETTERS *****/
    
    public long getTtl() {
        return ttl;
    }


    public long getRai() {
        return rai;
    }


    public int getNumra() {
        return numra;
    }


    public String getCgiStr() {
        return cgiStr;
    }


    public long getSci() {
        return sci;
    }


    public int getNumscm() {
        return numscm;
    }

    
    public String getDomain() {
        return domain;
    }

    
    public boolean isLoopback() {
        return loopback;
    }

    
    public void setLoopback(boolean loopback) {
        this.loopback = loopback;
    }

 
    public boolean isDuplicates() {
        return duplicates;
    }
    

    public void setDuplicates(boolean duplicates) {
        this.duplicates = duplicates;
    }
    
    
    public void setTtl(long ttl) {
        this.ttl = ttl;
    }


    public void setRai(long rai) {
        this.rai = rai;
    }


    public void setNumra(int numra) {
        this.numra = numra;
    }


    public void setCgiStr(String cgiStr) {
        this.cgiStr = cgiStr;
    }


    public void setSci(long sci) {
        this.sci = sci;
    }


    public void setNumscm(int numscm) {
        this.numscm = numscm;
    }

    
    public void setDomain(String domain) {
        this.domain = domain;
    }
    
    
    /**
     * Return the group address for multicast
     * @return
     */
    public String getMulticastAddress(){
    	return multicastAddress;
    }
    
    
    /**
     * Set the Multicast address
     * @param multicastAddress
     */
    public void setMulticastAddress(String multicastAddress){
    	this.multicastAddress = multicastAddress;
    }
    
    /**
     * This is a proxy field method to expose several attributes of
     * the {@link mil.bravinix.nrl.protosd.api.imp.INDIConfiguration} class
     * without the sub module having to import the protosd modules.
     * 
     * This method sets the configuration to PROACTIVE mode
     * 
     * @param indiConfiguration
     */
    public void setSDSConfigurationValues(INDIConfiguration indiConfiguration)throws InitializationException{
        // This overload always uses PROACTIVE mode.
        setSDSConfigurationValues(indiConfiguration, INDIConfiguration.Mode.PROACTIVE);
    }
    
    /**
     * This is a proxy field method to expose several attributes of
     * the {@link mil.bravinix.nrl.protosd.api.imp.INDIConfiguration} class
     * without the sub module having to import the protosd modules.
     * 
     * @param indiConfiguration
     * @param mode
     */
    public void setSDSConfigurationValues(INDIConfiguration indiConfiguration, INDIConfiguration.Mode mode)throws InitializationException{
        long ttl = getTtl();
        long rai = getRai();
        int numra = getNumra();
        String cgiStr = getCgiStr();
        // Each comma-separated part must parse as a long with no spaces. For example
        // "100,200,400,800,1600" gives {100, 200, 400, 800, 1600}, while "100, 200" or an empty
        // string throws NumberFormatException.
        String[] cgiArr = cgiStr.split(",");
        long[] cqi = new long[cgiArr.length];
        int i = 0;
        for(String cgiStrVal: cgiArr){
            cqi[i++] = Long.parseLong(cgiStrVal);
        }
        long sci = getSci();
        int numscm = getNumscm();
        
        boolean loopback = isLoopback();
        boolean duplicates = isDuplicates();
        
        // The parameters are applied before the group address, so a failed address lookup leaves
        // them already set on the configuration.
        indiConfiguration.setParameters(mode, cqi, ttl, rai, numra, sci, numscm, loopback, duplicates);
        
        InetSocketAddress mcsock = null;
        try {
            // getByName also accepts host names and may perform a lookup. A failure becomes an
            // InitializationException that carries only the message.
            mcsock = new InetSocketAddress(InetAddress.getByName(multicastAddress), multicastPort);
            indiConfiguration.setMulticastGroupAddress(mcsock);
        } catch (UnknownHostException e) {
            throw new InitializationException(e.getMessage());
        }
        
        logger.info("INDI set proactive configuration parameters");
    }
}
