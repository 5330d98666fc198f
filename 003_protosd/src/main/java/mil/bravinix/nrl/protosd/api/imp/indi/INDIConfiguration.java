package mil.bravinix.nrl.protosd.api.imp.indi;

import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

import mil.bravinix.nrl.indi.profile.OpportunisticCache;
import mil.bravinix.nrl.indi.profile.Proactive;
import mil.bravinix.nrl.indi.profile.Profile;
import mil.bravinix.nrl.indi.profile.ProfileParameters;
import mil.bravinix.nrl.indi.profile.Reactive;
import mil.bravinix.nrl.protosd.api.SDSConfiguration;
import mil.bravinix.nrl.protosd.config.ProtoNetworkInterface;

/** 
 *
 * The INDIConfiguration Class is the SDSConfiguration Class for the INDI
 * Service Discovery Service (SDS)
 */
public class INDIConfiguration extends SDSConfiguration {
	
	/**
	 * The INDIConfiguration Mode enum
	 */
	public static enum Mode {REACTIVE,OPPCACHE,PROACTIVE}
	
	/**
	 * Default client query intervals for opportunistic cache mode, used only by
	 * setOppCacheDefaultConfiguration. After the leading 0, each entry doubles the one before it
	 * (100, 200, 400, 800, 1600).
	 */
	private static final long[] cqi = {0,100,200,400,800,1600};
	
	/**
	 * Proactive defaults, shared by setProactiveDefaultConfiguration and the proactive branch of
	 * configINDI.
	 */
	private static final long DEFAULT_TTL = 60000;
	private static final long DEFAULT_RAI = 2000;
	private static final int DEFAULT_NUMRA = -1;
	private static final long DEFAULT_SCI = 5000;
	private static final int DEFAULT_SCM = 3;
	
	private Profile profile;
	
	/**Construct a new INDIConfiguration
	 * 
	 */
	public INDIConfiguration() {
		super();
		// Every constructor except the copy constructor starts in proactive mode.
		setProactiveDefaultConfiguration();
	}
	
	/**Construct a new INDIConfiguration with the provided parameters
	 * 
	 * @param handleEvents		If true, the service instance will notify its listeners of new service advertisements and new services discovered for which it is locally resolvable
	 * @param loggingEnabled	If true, logging will be turned on
	 * @param logLevel			Sets the intensity to which log messages are generated
	 * @param bGenerateFiles	Set this true to generate the services files
	 * @param primaryInterface	The IP Address or the network interface to which this service will bind
	 */
	public INDIConfiguration(boolean handleEvents,
							 boolean loggingEnabled,
							 Level logLevel,
							 boolean bGenerateFiles,
							 ProtoNetworkInterface primaryInterface) {
		
		super(handleEvents,
			  loggingEnabled,
			  logLevel,
			  bGenerateFiles,
			  primaryInterface);
		setProactiveDefaultConfiguration();
	}
	
	/**Construct a new INDIConfiguration with only the provided primary interface.  All other parameters are assigned default values
	 * 
	 * @param primaryInterface The IP Address or network interface to which the service will bind
	 */
	public INDIConfiguration(ProtoNetworkInterface primaryInterface) {
		super(primaryInterface);
		setProactiveDefaultConfiguration();
	}
	
	/**Construct a new INDIConfiguration that mirrors the SDSConfiguration argument
	 * 
	 * @param conf The SDSConfiguration on which to base construction (typically of subclass type)
	 */
	public INDIConfiguration(INDIConfiguration conf) {
		super(conf);
		// The profile object is shared, not copied, so later profile setter calls through either
		// configuration are seen by both.
		this.profile = conf.getProfile();
	}
	
	/**Update the configuration with the values in config.  the SDSConfiguration argument will typically be of the subclass type of this INDIConfiguration
	 * 
	 * @param sdsConfiguration The SDSConfiguration on which to update the baseclass configuration values for default parameters and on which the subclass may update configuration values for subclass specific values
	 */
	@Override
	public void update(SDSConfiguration sdsConfiguration) {
		super.update(sdsConfiguration);
		System.out.println("Updating indi");
		// Profile values are copied only from another INDIConfiguration. Values are written into
		// the existing profile, so this configuration keeps its own mode. Port, record reaper
		// interval and server reply unicast are not copied.
		if (sdsConfiguration instanceof INDIConfiguration) {
			profile.setClientQueryIntervals(((INDIConfiguration)sdsConfiguration).getCqi());
			profile.setAdvertLifetime(((INDIConfiguration)sdsConfiguration).getTtl());
			profile.setReadvertisementInterval(((INDIConfiguration)sdsConfiguration).getRai());
			profile.setServiceCancelInterval(((INDIConfiguration)sdsConfiguration).getSci());
			profile.setNumReadvertisements(((INDIConfiguration)sdsConfiguration).getNumra());
			profile.setNumServiceCancelMessages(((INDIConfiguration)sdsConfiguration).getNumscm());
			profile.setDuplicates(((INDIConfiguration)sdsConfiguration).isDuplicates());
			profile.setLoopback(((INDIConfiguration)sdsConfiguration).isLoopback());
		}
		System.out.println("Profile intervals = " + profile.getClientQueryIntervals());
	}
	
	/**
	 * Set the proactive mode defaults
	 */
	public void setProactiveDefaultConfiguration() {
		// Replaces any previous profile. Client query intervals are left as the Proactive
		// constructor sets them. The result has duplicates off and loopback on.
		profile = new Proactive();
		profile.setAdvertLifetime(DEFAULT_TTL);
		profile.setReadvertisementInterval(DEFAULT_RAI);
		profile.setServiceCancelInterval(DEFAULT_SCI);
		profile.setNumReadvertisements(DEFAULT_NUMRA);
		profile.setNumServiceCancelMessages(DEFAULT_SCM);
		profile.setDuplicates(false);
		profile.setLoopback(true);
	}

	/**Sets this configuration to proactive configuration mode with the provided parameters
	 * 
	 * @param ttl				The (advertisement) time to live
	 * @param rai				The readvertisement interval
	 * @param numra 			The maximum number of readvertisements
	 * @param sci 				The service cancel interval
	 * @param numscm 			The number of service cancel messages to send
	 * @param loopback			If true, local services will route their responses to local clients and if false, local services will not route their responses to local clients
	 * @param duplicates		If true, the service will send all locally resolvable responses to the remote service and if false, the service will not send locally resolvable duplicates to the remote service
	 */
	public void setProactiveConfiguration(long ttl,
										  long rai,
										  int numra,
										  long sci,
										  int numscm,
										  boolean loopback,
										  boolean duplicates) {
		// Same steps as the proactive defaults with caller values. Client query intervals are not
		// set here.
		profile = new Proactive();
		profile.setAdvertLifetime(ttl);
		profile.setReadvertisementInterval(rai);
		profile.setServiceCancelInterval(sci);
		profile.setNumReadvertisements(numra);
		profile.setNumServiceCancelMessages(numscm);
		profile.setDuplicates(duplicates);
		profile.setLoopback(loopback);
	}
	
	/**Sets the INDIConfiguration parameters to the values provided
	 * 
	 * @param mode				The INDIConfiguration mode
	 * @param cqi				The client query intervals
	 * @param ttl				The (advertisement) time to live
	 * @param rai				The readvertisement interval
	 * @param numra 			The maximum number of readvertisements
	 * @param sci 				The service cancel interval
	 * @param numscm 			The number of service cancel messages to send
	 * @param loopback			If true, local services will route their responses to local clients and if false, local services will not route their responses to local clients
	 * @param duplicates		If true, the service will send all locally resolvable responses to the remote service and if false, the service will not send locally resolvable duplicates to the remote service
	 */
	public void setParameters(Mode mode,
							   long[] cqi,
							   long ttl,
							   long rai,
							   int numra,
							   long sci,
							   int numscm,
							   boolean loopback,
							   boolean duplicates) {
		// A null mode falls through to Proactive.
		if (mode == Mode.REACTIVE){
			profile = new Reactive();
		}
		else if (mode == Mode.OPPCACHE){
			// ttl, rai and cqi go to the OpportunisticCache constructor and are then set again by
			// the setters below.
			profile = new OpportunisticCache(ttl, rai, cqi);
		}
		else {
			profile = new Proactive();
		}
		// The intervals are applied in every mode, not only opportunistic cache.
		profile.setClientQueryIntervals(cqi);
		profile.setAdvertLifetime(ttl);
		profile.setReadvertisementInterval(rai);
		profile.setServiceCancelInterval(sci);
		profile.setNumReadvertisements(numra);
		profile.setNumServiceCancelMessages(numscm);
		profile.setDuplicates(duplicates);
		profile.setLoopback(loopback);
	}

	/**Get the INDIConfiguration mode
	 * 
	 * @param value The mode name as a String
	 * @return The mode as an INDIConfiguration type enum
	 */
	public static Mode getModeFromString(String value) {
		// Matching ignores case, and any unrecognised text gives PROACTIVE. A null value throws
		// NullPointerException. These labels match getModeDisplayValue, so a display string maps
		// back to the same mode.
		if (value.equalsIgnoreCase("Opportunistic Cache")) {
			return Mode.OPPCACHE;
		}
		else if (value.equalsIgnoreCase("Reactive")) {
			return Mode.REACTIVE;
		}
		return Mode.PROACTIVE;
	}
	
	/**Get the mode as a label for display
	 * 
	 * @return The mode as a display String
	 */
	public String getModeDisplayValue() {
		// Any profile that is neither Reactive nor OpportunisticCache is reported as Proactive.
		if (profile instanceof Reactive) {
			return "Reactive";
		}
		else if (profile instanceof OpportunisticCache) {
			return "Opportunistic Cache";
		}
		else {
			return "Proactive";
		}
	}
	
	/**Set the INDIConfiguration mode to reactive with default parameters
	 * 
	 */
	public void setReactiveDefaultConfiguration() {
		// No setters are applied, so all values come from the Reactive no-argument constructor.
		profile = new Reactive();
	}
	
	/**Set the INDIConfiguration mode to opportunistic caching with default parameters
	 * 
	 */
	public void setOppCacheDefaultConfiguration() {
		profile = new OpportunisticCache(cqi);
	}

	/**Get this configuration's profile
	 * 
	 * @return The Profile associated with this INDIConfiguration
	 */
	public Profile getProfile() {
		return profile;
	}

	/**Get the name
	 * 
	 * @return The name
	 */
	@Override
	public String getName() {
		return "INDI";
	}
	
	/**Gets the name of the profile
	 *
	 * @return profile name
	 */
	public String getProfileName() {
		return profile.getName();
	}
    
    /**Get the client query intervals
     * 
     * @return The client query intervals
     */
    public long[] getCqi(){
    	return profile.getClientQueryIntervals();
    }
	
	/**Get the TTL
     * 
     * @return The ttl
     */
	public long getTtl(){
		return profile.getAdvertLifetime();
	}
	
	/**Gets the readvertisement interval
	 * 
	 * @return the rai
	 */
	public long getRai(){
		return profile.getReadvertisementInterval();
	}
	
	/**Gets the maximum number of readvertisements
	 * 
	 * @return numra
	 */
	public int getNumra(){
		return profile.getNumReadvertisements();
	}
	
	/**Gets the service cancel interval
     * 
     * @return sci
     */
	public long getSci(){
		return profile.getServiceCancelInterval();
	}
	
	/**Gets the number of service cancel messages
	 * 
	 * @return The number of service cancel messages
	 */
	public int getNumscm(){
		return profile.getNumServiceCancelMessages();
	}

	/**Gets the port number
	 * 
	 * @return The port number
	 */
	public int getPort(){
		return profile.getPort();
	}

	/**Gets the INDI record reaper interval
	 * 
	 * @return The record reaper interval
	 */
	public long getRecordReaperInterval(){
		return profile.getRecordReaperInterval();
	}

	/**Gets the value of the duplicates boolean
	 * 
	 * @return The duplicates setting of the profile
	 */
	public boolean isDuplicates(){
		return profile.isDuplicates();
	}
	
	/**Gets the loopback
	 * 
	 * @return loopback
	 */
	public boolean isLoopback(){
		return profile.isLoopback();
	}

	/**Gets boolean value whether server reply is unicast or multicast
	 *
	 * @return server reply unicast
	 */
	public boolean isServerReplyUnicast(){
		return profile.isServerReplyUnicast();
	}

	/**Configures the INDIConfiguration
	 *
	 * @param keyvals The key/value pairs from which to generate this INDIConfiguration
	 */
    public void configINDI(Properties keyvals){
    	
		// The value is cast to String, so a non-String value throws ClassCastException. The
		// accepted names here (oppcache, proactive, reactive) differ from those of
		// getModeFromString.
		String prof = (String) keyvals.get("mode");
		long[] clientQueryIntervals = Profile.DAFAULT_CLIENT_QUERY_INTERVALS;
		long advertLifetime = Profile.DEFAULT_TTL;
		// This is computed before any override is read, so a supplied lifetime does not change it.
		// For example, in proactive mode it becomes 2000 while the lifetime is 60000.
		long readvertisementInterval = (advertLifetime/2);
		
		if (prof == null){
			prof = "proactive";
		}

		Mode mode = null;
		
		if (prof.equalsIgnoreCase("oppcache")){
			mode = Mode.OPPCACHE;
		}
		else if(prof.equalsIgnoreCase("proactive")){
			mode = Mode.PROACTIVE;
			clientQueryIntervals = Proactive.DAFAULT_CLIENT_QUERY_INTERVALS;
			advertLifetime = DEFAULT_TTL;
			readvertisementInterval = DEFAULT_RAI;
		}
		else if(prof.equalsIgnoreCase("reactive")){
			mode = Mode.REACTIVE;
		}
		else{
	    	System.err.println("Invalide Mode: " + prof + " - valid INDI modes are reactive, proactive or oppcache");
	    	throw new IllegalArgumentException("Invalid INDI mode: " + prof);
		}

		// Intervals are given either as a long[] or as a comma-separated String
		Object cqis = keyvals.get(ProfileParameters.ClientQueryIntervals.getShortName());
		if (cqis != null){
			
			if(cqis instanceof long[]){
				// The caller's array is used as is.
				clientQueryIntervals = (long[]) cqis;
			}
			else
			{
				// "0,100,200" gives {0,100,200}. Parts are not trimmed, so "0, 100" or an empty
				// string throws NumberFormatException.
				String[] cvals = ((String) cqis).split(",");
				clientQueryIntervals = new long[cvals.length];
				for (int i=0 ; i<cvals.length ; i++){
					clientQueryIntervals[i] = Long.parseLong(cvals[i]);
				}
			}
		}

		Object alt = keyvals.get(ProfileParameters.AdvertLifetime .getShortName());
		if (alt != null){
			// Only Long or String is accepted. Any other type, such as Integer, throws
			// ClassCastException.
			if (alt instanceof Long){
				advertLifetime = (Long)alt;
			}
			else {
				advertLifetime = Long.parseLong((String) alt);
			}
		}
		
		Object rai = keyvals.get(ProfileParameters.ReadvertisementInterval .getShortName());
		if (rai != null){
			// Unlike the lifetime, this must be an Integer or a String, so a Long value throws
			// ClassCastException.
			if(rai instanceof Integer){
				readvertisementInterval = (Integer) rai;
			}
			else {
				readvertisementInterval = Integer.parseInt((String) rai);
			}
		}
		
		// The send wait interval only applies in opportunistic cache mode, and only when the key
		// is present.
		long swi = 0;
		Object val = keyvals.get(ProfileParameters.SendWaitInterval .getShortName());
		if (val != null){
			if(val instanceof Long){
				swi = (Long) val;
			}
			else {
				swi = Long.parseLong((String) val);
			}
		}

		// Only the proactive profile gets the cancel and readvertisement count defaults. The other
		// modes keep their constructor values unless a key below overrides them.
		if (mode == Mode.REACTIVE){
			profile = new Reactive(advertLifetime, readvertisementInterval, clientQueryIntervals);
		}
		else if (mode == Mode.OPPCACHE){
			profile = new OpportunisticCache(advertLifetime, readvertisementInterval, clientQueryIntervals);
			// This test must come before val is reused for the port key below.
			if (val != null){
				((OpportunisticCache)profile).setSendWaitInterval(swi);
			}
		}
		else {
			profile = new Proactive(advertLifetime, readvertisementInterval, clientQueryIntervals);
			profile.setServiceCancelInterval(DEFAULT_SCI);
			profile.setNumServiceCancelMessages(DEFAULT_SCM);
			profile.setNumReadvertisements(DEFAULT_NUMRA);
		}
	    
		// The remaining keys are read after the profile is built, so they override both
		// constructor values and the proactive defaults.
		val = keyvals.get(ProfileParameters.Port .getShortName());
		if (val != null){
			if(val instanceof Integer){
				profile.setPort((Integer) val);
			}
			else {
				profile.setPort(Integer.parseInt((String) val));
			}
		}
		
		val = keyvals.get(ProfileParameters.NumReadvertisements .getShortName());
		if (val != null){
			if(val instanceof Integer){
				profile.setNumReadvertisements((Integer) val);
			}
			else {
				profile.setNumReadvertisements(Integer.parseInt((String) val));
			}
		}
		
		val = keyvals.get(ProfileParameters.ServiceCancelInterval .getShortName());
		if (val != null){
			if(val instanceof Long){
				profile.setServiceCancelInterval((Long) val);
			}
			else {
				profile.setServiceCancelInterval(Long.parseLong((String) val));
			}
		}
		
		val = keyvals.get(ProfileParameters.NumServiceCancelMessages .getShortName());
		if (val != null){
			if(val instanceof Integer){
				profile.setNumServiceCancelMessages((Integer) val);
			}
			else {
				profile.setNumServiceCancelMessages(Integer.parseInt((String) val));
			}
		}
		
		val = keyvals.get(ProfileParameters.LoopBack .getShortName());
		if (val != null){
			if(val instanceof Boolean){
				profile.setLoopback((Boolean) val);
			}
			else {
				// Boolean.parseBoolean gives true only for "true" in any case. Any other text
				// gives false.
				profile.setLoopback(Boolean.parseBoolean((String) val));
			}
		}
		
		val = keyvals.get(ProfileParameters.Duplicates .getShortName());
		if (val != null){
			if(val instanceof Boolean){
				profile.setDuplicates((Boolean) val);
			}
			else {
				profile.setDuplicates(Boolean.parseBoolean((String) val));
			}
		}

    }

	@Override
	public Hashtable<String, String> getParameters() {

		// Intervals are joined with spaces, e.g. {0,100,200} gives "0 100 200", and an empty array
		// gives "". configINDI expects commas, so this string cannot be passed back unchanged.
		String cqistring = new String();
		for (long val: getCqi()){
			cqistring += val + " ";
		}
		cqistring = cqistring.trim();

		Hashtable<String, String> parameters = new Hashtable<String, String>();

		parameters.put("Profile",                                                String.valueOf(profile.getName()));
		parameters.put(ProfileParameters.NumReadvertisements.getLongName(),      String.valueOf(getNumra()));
		parameters.put(ProfileParameters.ReadvertisementInterval.getLongName(),  String.valueOf(getRai()));
		parameters.put(ProfileParameters.ServiceCancelInterval.getLongName(),    String.valueOf(getSci()));
		parameters.put(ProfileParameters.ClientQueryIntervals.getLongName(),     cqistring);
		parameters.put(ProfileParameters.NumServiceCancelMessages.getLongName(), String.valueOf(getNumscm()));
		parameters.put(ProfileParameters.AdvertLifetime.getLongName(),           String.valueOf(getTtl()));

		return parameters;
    }
}
