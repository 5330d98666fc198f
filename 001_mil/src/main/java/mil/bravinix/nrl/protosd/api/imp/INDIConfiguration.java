/*
 * Configures the INDI discovery back end by wrapping one Profile object (Reactive,
 * OpportunisticCache or Proactive) on top of the base settings inherited from SDSConfiguration.
 * The non-copying constructors start with a Proactive profile filled with the class defaults. The
 * set-methods replace the profile with a new one of the chosen kind, while update copies values
 * into the existing one. configINDI builds the profile from property keys, and the getters and
 * getParameters read straight through to whichever profile is current.
 */
package mil.bravinix.nrl.protosd.api.imp;

import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

import mil.bravinix.nrl.indi.profile.OpportunisticCache;
import mil.bravinix.nrl.indi.profile.Proactive;
import mil.bravinix.nrl.indi.profile.Profile;
import mil.bravinix.nrl.indi.profile.ProfileParameters;
import mil.bravinix.nrl.indi.profile.Reactive;
import mil.bravinix.nrl.protosd.config.ProtoNetworkInterface;

public class INDIConfiguration extends SDSConfiguration {

	public static enum Mode {REACTIVE, OPPCACHE, PROACTIVE};

	/**
	 * Client query intervals for the opportunistic cache default, each one double the one before
	 * it.
	 */
	private static final long cqi[] = {100, 200, 400, 800, 1600};

	private static final long DEFAULT_TTL = 60000;
	private static final long DEFAULT_RAI = 2000;
	private static final int DEFAULT_NUMRA = -1;
	private static final long DEFAULT_SCI = 1000;
	private static final int DEFAULT_SCM = 3;

	private Profile profile;

	public INDIConfiguration () {
		super();
		setProactiveDefaultConfiguration();
	}

	public INDIConfiguration(boolean events, boolean logging, Level logLevel, boolean generateServicesFiles, 
			ProtoNetworkInterface networkInterface, InetSocketAddress mcSocket) {
		super(events, logging, logLevel, generateServicesFiles, networkInterface, mcSocket);
		setProactiveDefaultConfiguration();
	}

	/**
	 * Shares the source's Profile object rather than building a new one, so later changes to that
	 * profile show through both configurations.
	 */
	public INDIConfiguration(INDIConfiguration configuration) {
		super(configuration);
		this.profile = configuration.getProfile();
	}	

	/**
	 * Keeps the current profile's kind and copies the other configuration's values into it field
	 * by field. A plain SDSConfiguration passed in updates only the inherited settings, and port
	 * is never among the copied values.
	 */
	@Override
	public void update(SDSConfiguration configuration) {
		super.update(configuration);
		System.out.println("Updating indi");
		if (configuration instanceof INDIConfiguration) {
			this.profile.setClientQueryIntervals(((INDIConfiguration)configuration).getCqi());
			this.profile.setAdvertLifetime(((INDIConfiguration)configuration).getTtl());
			this.profile.setReadvertisementInterval(((INDIConfiguration)configuration).getRai());
			this.profile.setServiceCancelInterval(((INDIConfiguration)configuration).getSci());
			this.profile.setNumReadvertisements(((INDIConfiguration)configuration).getNumra());
			this.profile.setNumServiceCancelMessages(((INDIConfiguration)configuration).getNumscm());
			this.profile.setDuplicates(((INDIConfiguration)configuration).isDuplicates());
			this.profile.setLoopback(((INDIConfiguration)configuration).isLoopback());
		}
		System.out.println("Profile intervals = " + profile.getClientQueryIntervals());
	}


	/**
	 * Client query intervals are not set here, so they are whatever a new Proactive starts with.
	 */
	public void setProactiveDefaultConfiguration() {
		profile = new Proactive();
		profile.setAdvertLifetime(DEFAULT_TTL);
		profile.setReadvertisementInterval(DEFAULT_RAI);
		profile.setServiceCancelInterval(DEFAULT_SCI);
		profile.setNumReadvertisements(DEFAULT_NUMRA);
		profile.setNumServiceCancelMessages(DEFAULT_SCM);
		profile.setDuplicates(true);
		profile.setLoopback(true);
	}

	/**
	 * Same as the default setup but with the caller's values; client query intervals again come
	 * from the Proactive constructor.
	 */
	public void setProactiveConfiguration(long advertLifetime, long readvertisementInterval,
			int numReadvertisements, long serviceCancelInterval, int numServiceCancelMessages, boolean loopback,
			boolean duplicates) {
		profile = new Proactive();
		profile.setAdvertLifetime(advertLifetime);
		profile.setReadvertisementInterval(readvertisementInterval);
		profile.setServiceCancelInterval(serviceCancelInterval);
		profile.setNumReadvertisements(numReadvertisements);
		profile.setNumServiceCancelMessages(numServiceCancelMessages);
		profile.setDuplicates(duplicates);
		profile.setLoopback(loopback);
	}

	/**
	 * Picks the profile class from mode, and any mode other than REACTIVE or OPPCACHE, null
	 * included, gives Proactive. It then applies every argument, so for OPPCACHE the lifetime,
	 * interval and cqis reach the profile twice, first through the constructor and then through
	 * the setters.
	 */
	public void setParameters(Mode mode, long cqis[], long advertLifetime, long readvertisementInterval,
			int numReadvertisements, long serviceCancelInterval, int numServiceCancelMessages, 
			boolean loopback, boolean duplicates) {
		if (mode == Mode.REACTIVE) {
			profile = new Reactive();
		}
		else if (mode == Mode.OPPCACHE) {
			profile = new OpportunisticCache(advertLifetime, readvertisementInterval, cqis);
		}
		else {
			profile = new Proactive();
		}
		profile.setClientQueryIntervals(cqis);
		profile.setAdvertLifetime(advertLifetime);
		profile.setReadvertisementInterval(readvertisementInterval);
		profile.setServiceCancelInterval(serviceCancelInterval);
		profile.setNumReadvertisements(numReadvertisements);
		profile.setNumServiceCancelMessages(numServiceCancelMessages);
		profile.setDuplicates(duplicates);
		profile.setLoopback(loopback);
	}

	/**
	 * Matches, ignoring case, the display strings that getModeDisplayValue returns. Any other
	 * text, including the short form oppcache used by configINDI, maps to PROACTIVE, and a null
	 * argument throws NullPointerException.
	 */
	public static Mode getModeFromString(String mode) {		
		if (mode.equalsIgnoreCase("Opportunistic Cache"))
			return Mode.OPPCACHE;
		if (mode.equalsIgnoreCase("Reactive"))
			return Mode.REACTIVE;
		else
			return Mode.PROACTIVE;
	}

	public String getModeDisplayValue() {		
		if (profile instanceof Reactive)
			return "Reactive";
		if (profile instanceof OpportunisticCache)
			return "Opportunistic Cache";
		else
			return "Proactive";
	}

	public void setReactiveDefaultConfiguration() {
		this.profile = new Reactive();
	}

	public void setOppCacheDefaultConfiguration() {
		this.profile = new OpportunisticCache(cqi);
	}

	public Profile getProfile() {
		return profile;
	}

	@Override
	public String getName() {
		return "INDI";
	}

	public String getProfileName() {
		return profile.getName();
	}

	public long[] getCqi() {
		return profile.getClientQueryIntervals();
	}

	public long getTtl() {
		return profile.getAdvertLifetime();
	}

	public long getRai() {
		return profile.getReadvertisementInterval();
	}

	public int getNumra() {
		return profile.getNumReadvertisements();
	}

	public long getSci() {
		return profile.getServiceCancelInterval();
	}

	public int getNumscm() {
		return profile.getNumServiceCancelMessages();
	}

	public int getPort() {
		return profile.getPort();
	}
	
	public long getRecordReaperInterval() {
		return profile.getRecordReaperInterval();
	}

	public boolean isDuplicates() {
		return profile.isDuplicates();
	}

	public boolean isLoopback() {
		return profile.isLoopback();
	}

	public boolean isServerReplyUnicast() {
		return profile.isServerReplyUnicast();
	}

	/**
	 * Rebuilds the profile from a Properties map whose values may be already typed or a String to
	 * parse. A missing mode means proactive, and an unknown one throws IllegalArgumentException.
	 * Numeric strings that fail to parse throw NumberFormatException, and a value of any other
	 * type fails its cast with ClassCastException.
	 */
	public void configINDI (Properties keyvals) {

		String prof = (String)keyvals.get("mode");
		long[] clientQueryIntervals = Profile.DEFAULT_CLIENT_QUERY_INTERVALS;
		long advertLifetime = Profile.DEFAULT_TTL;
		// Taken from the Profile default before any property is read, so in reactive or oppcache
		// mode an overridden lifetime does not change this default interval.
		long readvertisementInterval = advertLifetime / 2;
		Mode mode = null;
		if (prof == null) prof = "proactive";

		if (prof.equalsIgnoreCase("oppcache")){
			mode = Mode.OPPCACHE;			
		}
		else if (prof.equalsIgnoreCase("proactive")) {
			mode = Mode.PROACTIVE;
			// Proactive mode swaps in this class's own defaults, so with no overrides it ends with
			// lifetime 60000 and readvertisement interval 2000.
			clientQueryIntervals = Proactive.DEFAULT_CLIENT_QUERY_INTERVALS;
			advertLifetime = DEFAULT_TTL;
			readvertisementInterval = DEFAULT_RAI;
		}
		else if (prof.equalsIgnoreCase("reactive")) {
			mode = Mode.REACTIVE;
		}
		else {
			System.err.println("Invalide Mode: " + prof + " - valid INDI modes are reactive, proactive or oppcache");
			throw new IllegalArgumentException("Invalid INDI mode: " + prof);
		}
		Object cqis = keyvals.get(ProfileParameters.ClientQueryIntervals.getShortName());
		if (cqis != null) {
			if (cqis instanceof long[]){
				clientQueryIntervals = (long[])cqis;
			}
			else {
				// A comma-separated string such as "100,200,400" becomes {100, 200, 400}; a space
				// after a comma makes Long.parseLong throw.
				String[] cvals = ((String)cqis).split(",");
				clientQueryIntervals = new long[cvals.length];
				for (int i = 0; i < cvals.length; i++) {
					clientQueryIntervals[i] = Long.parseLong(cvals[i]);
				}
			}
		}

		Object alt = keyvals.get(ProfileParameters.AdvertLifetime.getShortName());
		if (alt != null) {
			if (alt instanceof Long) {
				advertLifetime = (Long)alt;
			}
			else {
				advertLifetime = Long.parseLong((String)alt);
			}
		}

		Object rai = keyvals.get(ProfileParameters.ReadvertisementInterval.getShortName());
		if (rai != null) {
			// Only an Integer or a String is accepted here, even though the interval is held as a
			// long.
			if (rai instanceof Integer){
				readvertisementInterval = (Integer)rai;
			}
			else {
				readvertisementInterval = Integer.parseInt((String)rai);
			}
		}	
		// The send-wait interval is parsed in every mode but applied only to an OpportunisticCache
		// profile, and only when the key is present.
		long swi = 0;
		Object val = keyvals.get(ProfileParameters.SendWaitInterval.getShortName());
		if (val != null) {
			if (val instanceof Long){
				swi = (Long)val;
			}
			else {
				swi = Long.parseLong((String)val);
			}
		}	

		if (mode == Mode.REACTIVE) {
			profile = new Reactive(advertLifetime, readvertisementInterval, clientQueryIntervals);
		}
		else if (mode == Mode.OPPCACHE) {
			profile = new OpportunisticCache(advertLifetime, readvertisementInterval, clientQueryIntervals);
			if (val != null) {
				((OpportunisticCache)profile).setSendWaitInterval(swi);
			}
		}
		else {
			// Proactive also gets the class defaults for cancel interval, cancel message count and
			// readvertisement count, which the overrides below can still replace.
			profile = new Proactive(advertLifetime, readvertisementInterval, clientQueryIntervals);
			profile.setServiceCancelInterval(DEFAULT_SCI);
			profile.setNumServiceCancelMessages(DEFAULT_SCM);
			profile.setNumReadvertisements(DEFAULT_NUMRA);
		}

		// The remaining keys are applied after the profile exists, so they win over whatever the
		// constructors and defaults set.
		val = keyvals.get(ProfileParameters.Port.getShortName());
		if (val != null) {
			if (val instanceof Integer){
				profile.setPort((Integer)val);
			}
			else {
				profile.setPort(Integer.parseInt((String)val));
			}
		}	

		val = keyvals.get(ProfileParameters.NumReadvertisements.getShortName());
		if (val != null) {
			if (val instanceof Integer){
				profile.setNumReadvertisements((Integer)val);
			}
			else {
				profile.setNumReadvertisements(Integer.parseInt((String)val));
			}
		}

		val = keyvals.get(ProfileParameters.ServiceCancelInterval.getShortName());
		if (val != null) {
			if (val instanceof Long){
				profile.setServiceCancelInterval((Long)val);
			}
			else {
				profile.setServiceCancelInterval(Long.parseLong((String)val));
			}
		}

		val = keyvals.get(ProfileParameters.NumServiceCancelMessages.getShortName());
		if (val != null) {
			if (val instanceof Integer){
				profile.setNumServiceCancelMessages((Integer)val);
			}
			else {
				profile.setNumServiceCancelMessages(Integer.parseInt((String)val));
			}
		}

		val = keyvals.get(ProfileParameters.LoopBack.getShortName());
		if (val != null) {
			if (val instanceof Boolean){
				profile.setLoopback((Boolean)val);
			}
			else {
				profile.setLoopback(Boolean.parseBoolean((String)val));
			}
		}
		val = keyvals.get(ProfileParameters.Duplicates.getShortName());
		if (val != null) {
			if (val instanceof Boolean){
				profile.setDuplicates((Boolean)val);
			}
			else {
				profile.setDuplicates(Boolean.parseBoolean((String)val));
			}
		}
	}

	/**
	 * Replaces rather than extends the inherited parameter table, listing the profile name and six
	 * of its values under their long names. Client query intervals are joined with spaces, so
	 * {100, 200, 400} gives "100 200 400" once the trailing space is trimmed. Port, loopback and
	 * duplicates are not listed.
	 */
	@Override
	public Hashtable<String, String> getParameters() {
		String cqistring = new String();
		for (long val : getCqi()) {
			cqistring += val + " ";
		}
		cqistring = cqistring.trim();
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		parameters.put("Profile", String.valueOf(profile.getName()));
		parameters.put(ProfileParameters.NumReadvertisements.getLongName(), String.valueOf(getNumra()));
		parameters.put(ProfileParameters.ReadvertisementInterval.getLongName(), String.valueOf(getRai()));
		parameters.put(ProfileParameters.ServiceCancelInterval.getLongName(), String.valueOf(getSci()));
		parameters.put(ProfileParameters.ClientQueryIntervals.getLongName(), cqistring);
		parameters.put(ProfileParameters.NumServiceCancelMessages.getLongName(), String.valueOf(getNumscm()));
		parameters.put(ProfileParameters.AdvertLifetime.getLongName(), String.valueOf(getTtl()));

		return parameters;
	}
	
	
}
