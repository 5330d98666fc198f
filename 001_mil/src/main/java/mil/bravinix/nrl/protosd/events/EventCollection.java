package mil.bravinix.nrl.protosd.events;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Random;
import java.util.logging.Logger;

import mil.bravinix.nrl.protosd.util.Locations;

/**
 * Collects data about the network environment and ProtoSD discovery. Data is
 * collected per node with node identification, and collected for the entire
 * network. Packet, discovery and ping events are written as CSV lines into
 * files in a shared data directory.
 */
public class EventCollection {

	/* after 20 write tries, print a message to stderr and give up. */
	private static int WRITETRIES = 20;

	/** ProtoSD Advertising */
	public static String PROTOSD_DISCOVERY_TYPE = "ProtoSD";

	/** JmDNS Advertising */
	public static String JMDNS_DISCOVERY_TYPE = "JmDNS";

	/** Advertising is being posted */
	public static String ADVERTISING_MODE = "Advertising";

	/** Advertising has been posted */
	public static String ADVERTISED_MODE = "Advertised";

	/** Advertising Received */
	public static String RESOLVED_MODE = "Resolved";

	/** Advertising will be removed */
	public static String CANCELLING_MODE = "Removing";

	/** Advertising Removal is complete, cancellation complete */
	public static String CANCELLED_MODE = "Removed";

	/** A Packet Was Sent */
	public static String SND = "SND";

	/** A Packet Was Received */
	public static String RECIEVE = "RCV";

	/** Packet Source */
	public static String PACKET_SOURCE_TCPDUMP = "TcpDump";

	/** Packet Source */
	public static String PACKET_SOURCE_JMDNS_INPUT = "JmDNS Input";

	/** Packet Source */
	public static String PACKET_SOURCE_JMDNS_NOTIFICATION = "JmDNS Notification";

	/**
	 * Discovery Data is stored in different files: <br>
	 * <ol>
	 * <li>PACKET: Packets are being recorded</li>
	 * <li>DISCOVERY: Service Advertisement and resolution events are being
	 * recorded</li>
	 * <li>PING: Ping data</li>
	 * </ol>
	 * 
	 */
	enum FileMode {
		PACKET, DISCOVERY, PING
	};

	/* Stores the os. */
	private static String os = null;
	/* Stores the architecture string. */
	private static String arch = null;

	/** Logger used by this class */
	private final static Logger logger = Logger.getLogger(EventCollection.class
			.getName());

	/** Temporary, world writeable location of protosd packet logs. */
	private static String packetLogFile;

	/** Temporary, world writeable location of protosd discovery logs. */
	private static String discoveryLogFile;

	/** Temporary, world writeable location of protosd ping logs. */
	private static String pingFile;

	/** Temporary, world writeable location of metadata. */
	private static String metadataFile;

	/** Temporary, directory where packet data is stored. */
	private static String dataHomeDir = null;

	/** Timestamp of the start of metric data collection */
	static long timestamp = 0;

	/** Timestamp file to synchronize all ProtoSD instances on the system */
	static String timestampFile;

	/** Local node packet file (ProtoSD instance, must be unique) */
	private String nodePacketLogFile;

	/** Local node discovery file (ProtoSD instance, must be unique) */
	private String nodeDiscoveryLogFile;

	/** storage on/off for this instance */
	boolean enabled = false;

	/** If tcpdumping, this field stores the <hostname>-<NIC-name> */
	String hostAndNetInterface;

	/** Indicates if TcpDump packet capture utility is enabled */
	boolean tcpdump;

	/** Indicates ping metrics are being captured */
	Ping.NetMode pingMode;

	/** Indicates how frequent we will send out pings */
	int pingPeriodicity = 500;

	/* Intialize the static variables */
	static {
		// os() must run first, because calculateTempDirectory compares the cached os string and
		// would throw on null.
		os();
		// Leaves dataHomeDir as /tmp or, failing that, the per-user ProtoSD directory; the suffix
		// below is appended to whichever was chosen.
		calculateTempDirectory();
		dataHomeDir += File.separator + "protosd-current";
		System.out.println("Data home is " + dataHomeDir);
		File fn = new File(dataHomeDir);
		if (!fn.exists())
			fn.mkdir();
		// Every instance starting on this host empties the shared directory, so earlier runs never
		// mix with this one. A subdirectory that is not empty stays, since delete fails on it.
		for (File file : fn.listFiles()) { // flush out the old data
			file.delete();
		}
		timestampFile = dataHomeDir + File.separator + "starttime.txt";

		// Writes the start time only if no other instance has already created starttime.txt.
		saveTimestamp(System.currentTimeMillis());

		/*
		 * Random wait of up to 1 second to allow this thread a uniform chance
		 * to write its time :)
		 */
		Random rand = new Random();
		// Sleep 0-999 ms before reading the start time back, so each instance uses whatever value
		// ended up in the shared file rather than its own clock reading.
		int wait = rand.nextInt(1000);
		try {
			Thread.sleep(wait);
		} catch (InterruptedException e) {
		}

		// All relative times in the CSV files are offsets from this value; it stays 0 if the file
		// could not be read.
		timestamp = getTimeStamp();
	}

	/**
	 * Logs discovery events only: no packet capture and no pings.
	 */
	public EventCollection(boolean enabled, String hostAndNetInterface) {
		this(enabled, hostAndNetInterface, false, Ping.NetMode.None, 0);
	}

	/**
	 * Constructor for initializing EventCollection parameters.
	 * 
	 * @param enabled
	 *            metrics operational
	 * @param hostAndNetInterface
	 *            Node (unique host name and NIC name combo) metrics are
	 *            collected for
	 * @param tcpdump
	 *            turns on packet capture on the node
	 * @param pingMode
	 *            - network interfaces ping is occurring on.
	 * @param pingPeriodicity
	 *            - the frequency to send pings out in ms
	 */
	public EventCollection(boolean enabled, String hostAndNetInterface,
			boolean tcpdump, Ping.NetMode pingMode, int pingPeriodicity) {
		this.enabled = enabled;
		this.hostAndNetInterface = hostAndNetInterface;
		this.tcpdump = tcpdump;
		this.pingMode = pingMode;
		this.pingPeriodicity = pingPeriodicity;

		// A disabled instance creates no files and starts no threads, and every store method
		// returns early as well.
		if (!enabled)
			return;

		// The packet files are named on every enabled instance, so any packet event has its files;
		// their headers are written here only with tcpdump on.
		nodePacketLogFile = dataHomeDir + File.separator
				+ hostAndNetInterface + "_packets.csv";
		packetLogFile = dataHomeDir + File.separator + "packets.csv";
		if (tcpdump) {
			// Several instances share the combined files; testing the first line for "Time" keeps
			// each of them from adding another header line.
			if (!hasHeader(nodePacketLogFile))
				writeit(nodePacketLogFile,
						"Time, Hostname, Source, Mode, MessageID, Length, Detail\n");
			if (!hasHeader(packetLogFile))
				writeit(packetLogFile,
						"Time, Hostname, Source, Mode, MessageID, Length, Detail\n");
		}

		nodeDiscoveryLogFile = dataHomeDir + File.separator + hostAndNetInterface
				+ "_discovery.csv";
		discoveryLogFile = dataHomeDir + File.separator + "discovery.csv";

		// pingFile and metadataFile are static, so they are shared by all instances. The metadata
		// file is always set (AdvertGeneration records its event file there); the ping file only
		// when pinging.
		metadataFile = dataHomeDir + File.separator + "metadata.txt";
		if (pingMode != Ping.NetMode.None) {
			pingFile = dataHomeDir + File.separator + "ping.csv";

			if (!hasHeader(pingFile))
				writeit(pingFile, "Time, Hostname, Mode, MessageID\n");
		}

		if (!hasHeader(discoveryLogFile))
			writeit(discoveryLogFile,
					"Time, Hostname, Mode, Level, AdvertID, MessageID, Advert\n");
		if (!hasHeader(nodeDiscoveryLogFile))
			writeit(nodeDiscoveryLogFile,
					"Time, Hostname, Mode, Level, AdvertID, MessageID, Advert\n");

		/** Start TCP Dump if necessary. */
		if (this.tcpdump) {
			// Capture and pinging start only after the headers above, so a new file begins with
			// its header line before any event is appended.
			new StartTcpDump(this);
		}

		/** Start Pinging if necessary. */
		if (this.pingMode != Ping.NetMode.None) {
			new Ping(this.pingMode, this, this.pingPeriodicity);
		}
	}

	/**
	 * cleans up the metrics data collector files
	 */
	public static void cleanUp() {
		// Only the start-time file is removed; the instance method cleanup() deletes every file in
		// the data directory.
		deleteTimeStampFile();
	}

	/**
	 * time stamp
	 * 
	 * @param time
	 */
	public static void saveTimestamp(long time) {
		File tsf = new File(timestampFile);
		// First writer wins: if the file exists, the given time is ignored.
		if (tsf.exists())
			return; // someone else took care of it
		try {
			PrintWriter dot = new PrintWriter(timestampFile);
			dot.println(String.valueOf(time));
			dot.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @return timestamp
	 */
	public static long getTimeStamp() {
		BufferedReader file = null;
		long ts = 0;
		try {
			file = new BufferedReader(new FileReader(timestampFile));

			// Expects the first line to be a decimal millisecond count; an IOException, such as a
			// missing file, or an empty or partly written file leaves ts at 0.
			ts = Long.parseLong(file.readLine());
			file.close();
		} catch (IOException | NumberFormatException e) {
			e.printStackTrace();
		}
		return ts;
	}

	/**
	 * deletes the time stamp file
	 */
	public static void deleteTimeStampFile() {
		if (timestampFile == null)
			return;
		File tsf = new File(timestampFile);
		if (tsf.exists())
			tsf.delete();
	}

	/**
	 * Return a timestamp relative to the start time in format
	 * second.milliseconds
	 * 
	 * @return double a timestamp in format second.milliseconds
	 */
	public static double getRelativeTime() {

		// Example: start 1000 ms and now 3500 ms give 2.5 seconds.
		double ms = System.currentTimeMillis() - timestamp;
		return ms / 1000;
	}

	/**
	 * Determines if the specified file has a header line containing "Time"
	 * 
	 * @param fn
	 * @return true if the file contains a header
	 */
	public static boolean hasHeader(String fn) {

		boolean hasHeader = false;
		try {
			FileInputStream fstream = new FileInputStream(fn);
			// Get the object of DataInputStream
			DataInputStream in = new DataInputStream(fstream);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String strLine = br.readLine();
			// A missing file makes the open throw; the exception is swallowed and false is
			// returned, so the caller writes a header, as it does for an empty file.
			if (strLine != null && strLine.contains("Time"))
				hasHeader = true;
			in.close();

		} catch (Exception e) { // Catch exception if any
		}
		return hasHeader;

	}

	/**
	 * writes the string content to the file specified
	 * 
	 * @param file
	 * @param content
	 */
	public static void writeit(File file, String content) {
		boolean written = false;
		int attempts = 0;
		// Each attempt reopens the file in append mode, so earlier lines are kept. Up to
		// WRITETRIES (20) attempts, yielding between failures.
		while (!written && attempts < WRITETRIES) {
			try {
				BufferedWriter dot = new BufferedWriter(new FileWriter(file,
						true));
				dot.write(content);
				dot.flush();
				dot.close();
				written = true;

			} catch (IOException e) {
				Thread.yield();
				attempts++;
				// One dot on stdout per failed attempt.
				System.out.print(".");
			}
		}
		if (!written) {
			System.err.println("WARNING, Data not written: " + content);
		}
	}

	/**
	 * writes the string content to the file specified
	 * 
	 * @param fn
	 * @param content
	 */
	public static void writeit(String fn, String content) {
		writeit(new File(fn), content);

	}

	/**
	 * writes the content to specified file(s) (depending on <code>mode</code>)
	 * 
	 * @param csv
	 * @param mode
	 */
	public synchronized void saveLine(String csv, FileMode mode) {
		if (!enabled)
			return;
		// Ping lines go only to the combined ping file. Discovery and packet lines go to the
		// combined file first, then to this node's file. The lock is per instance, so other
		// instances writing the same combined file are not serialized by it.
		if (mode == FileMode.PING) {
			writeit(pingFile, csv);
		} else {
			File nodelog;
			File logall;

			if (mode == FileMode.DISCOVERY) {
				nodelog = new File(nodeDiscoveryLogFile);
				logall = new File(discoveryLogFile);
			} else {
				nodelog = new File(nodePacketLogFile);
				logall = new File(packetLogFile);
			}

			writeit(logall, csv);
			writeit(nodelog, csv);
		}
	}

	/**
	 * updates the metadata file
	 * 
	 * @param message
	 */
	public void storeMetaData(String message) {
		if (!enabled)
			return;
		writeit(metadataFile, message);
	}

	/**
	 * Stores a ping event into the metrics file.
	 * 
	 * @param mode
	 *            can be SND or RCV.
	 * @param messageID
	 */
	public void storePingEvent(String mode, int messageID) {
		if (!enabled)
			return;
		StringBuffer buf = new StringBuffer();

		// Field order matches the ping header: Time, Hostname, Mode, MessageID.
		buf.append(toCSV(String.valueOf((getRelativeTime()))));
		buf.append(toCSV(hostAndNetInterface));
		buf.append(toCSV(mode));
		buf.append(messageID + "\n");

		saveLine(buf.toString(), FileMode.PING);
	}

	/**
	 * Stores a packet event into the metrics file.
	 * 
	 * @param source
	 *            (TcpDump | JmDns Input | JmDns Notification)
	 * @param mode
	 *            can be SND or RCV.
	 * @param messageID
	 * @param length
	 *            the length of the packet
	 * @param detail
	 *            about the packets
	 */
	public void storePacketEvent(String source, String mode, int messageID,
			int length, String detail) {
		if (!enabled)
			return;
		StringBuffer buf = new StringBuffer();

		buf.append(toCSV(String.valueOf((getRelativeTime()))));
		buf.append(toCSV(hostAndNetInterface));
		buf.append(toCSV(source));
		buf.append(toCSV(mode));
		buf.append(toCSV(String.valueOf(messageID)));
		buf.append(toCSV(String.valueOf(length)));
		buf.append(detail + "\n");

		saveLine(buf.toString(), FileMode.PACKET);

	}

	/**
	 * Stores a discovery event into the metrics file.
	 * 
	 * @param mode
	 *            - sent are the different states for a service advertisement :<br>
	 *            <ul>
	 *            <li>ADVERTISING_MODE</li>
	 *            <li>ADVERTISED_MODE</li>
	 *            <li>RESOLVED_MODE</li>
	 *            <li>CANCELLING_MODE</li>
	 *            <li>CANCELLED_MODE</li>
	 *            </ul>
	 * @param level
	 *            JmDns or ProtoSD mode for discovery
	 * @param advertID
	 *            the unique id for an advert
	 * @param messageID
	 *            the unique ID of the packet that encoded and sent this advert,
	 *            this is used to correlate to packet metrics data collected.
	 * @param advert
	 *            the advert in string format
	 */
	public void storeDiscoveryEvent(String mode, String level, String advertID,
			int messageID, String advert) {
		if (!enabled)
			return;
		StringBuffer buf = new StringBuffer();
		buf.append(toCSV(String.valueOf((getRelativeTime()))));
		buf.append(toCSV(hostAndNetInterface));
		buf.append(toCSV(mode));
		buf.append(toCSV(level));
		buf.append(toCSV(advertID));
		// -1 marks a message ID not known here; the column then holds "See Packets" instead of a
		// number.
		if (messageID == -1)
			buf.append(toCSV("See Packets"));
		else
			buf.append(toCSV(String.valueOf(messageID)));
		// The advert is the last field and gets no trailing comma.
		buf.append(advert + "\n");

		saveLine(buf.toString(), FileMode.DISCOVERY);
	}

	/**
	 * appends a comma to the string item
	 * 
	 * @param item
	 * @return
	 */
	private static String toCSV(String item) {
		// Each field gets a trailing ", "; callers append the last field themselves, ending with
		// "\n".
		return item + ", ";
	}

	/**
	 * extracts the network interface name from the hostAndNetInterface variable
	 * 
	 * @return
	 */
	public String getNetWorkInterfaceName() {
		// Example: "my-host-eth0" gives "eth0". With no '-', lastIndexOf is -1 and the whole
		// trimmed string is returned.
		return hostAndNetInterface.substring(hostAndNetInterface
				.lastIndexOf("-") + 1).trim();
	}

	/**
	 * Calculate the temporary directory.
	 */
	private static void calculateTempDirectory() {
		// Android reports "android" from os(), so it falls through to the data directory.
		if (os.equals("linux") || os.equals("osx")) {
			File tmp = new File("/tmp");
			if (!tmp.exists()) {
				calculateDataDirectory();
				return;
			}
			// createNewFile returns false without throwing when the file already exists, so only
			// an IOException rejects /tmp.
			File f = new File("/tmp/test.txt");
			try {
				f.createNewFile();
			} catch (IOException e) {
				calculateDataDirectory();
				return;
			}

			dataHomeDir = tmp.getAbsolutePath();
			return;
		} else {
			calculateDataDirectory();
			return;
		}
	}

	/**
	 * Release all temporary resources by deleting the files in the data
	 * directory.
	 */
	public void cleanup() {
		// Deletes every file in the shared directory, including other instances' logs and the
		// start-time file.
		File file = new File(EventCollection.dataHomeDir);
		String[] existingfiles = file.list();
		for (String fn : existingfiles) {
			new File(file, fn).delete();
		}
	}

	/**
	 * @return A representative string for the operating system. Valid states
	 *         are: windows, solaris, dec, android, linux, irix, osx, and
	 *         "Not Recognised".
	 */
	public static synchronized String os() {
		// Cached after the first call; synchronized so the property lookup and mapping happen
		// once.
		if (os != null)
			return os;

		os = System.getProperty("os.name");

		if (os.startsWith("Windows")) {
			os = "windows";
			return os;
		}

		if (os.equals("SunOS") || os.equals("Solaris")) {
			os = "solaris";
			return os;
		}

		if (os.equals("Digital Unix")) {
			os = "dec";
			return os;
		}

		if (os.equals("Linux")) {
			String vendor = System.getProperty("java.vendor").toLowerCase();
			if (vendor.contains("android")) {
				os = "android";
				return os;
			}
			os = "linux";
			return os;
		}

		if (os.equals("Irix") || os.equals("IRIX")) {
			os = "irix";
			return os;
		}

		if (os.equals("Mac OS X")) {
			os = "osx";
			return os;
		}

		os = "Not Recognised";
		return os;
	}

	/**
	 * Find the ProtoSD application data directory. This first looks for
	 * "user.home"
	 * 
	 */
	private static synchronized String calculateDataDirectory() {
		// Returns early if a directory was already chosen; from the static initializer it is still
		// null here.
		if (dataHomeDir != null)
			return dataHomeDir;

		File appHome;
		logger.fine("calculating ProtoSD application data directory");
		String ProtoSD = "ProtoSD";

		File file = new File(System.getProperty("user.home"));
		if (!file.isDirectory()) {
			logger.severe("Application data directory not a valid directory: "
					+ file);
			if (os().toLowerCase().equals("android")) {
				File sdcard = Locations.getAndroidExternalStorage();
				appHome = new File(sdcard, ProtoSD);
			} else {
				appHome = new File(ProtoSD);
			}
		} else {
			String os = Locations.os();
			logger.fine("OS is " + os);
			if (os.indexOf("osx") > -1) {
				File libDir = new File(file, "Library/Application Support");
				libDir.mkdirs();
				appHome = new File(libDir, ProtoSD);
			} else if (os.equals("windows")) {
				String APPDATA = System.getenv("APPDATA");
				File appData = null;
				if (APPDATA != null) {
					appData = new File(APPDATA);
				}
				if (appData != null && appData.isDirectory()) {
					appHome = new File(appData, ProtoSD);
				} else {
					logger.severe("Could not find %APPDATA%: " + APPDATA);
					appHome = new File(file, ProtoSD);
				}
			} else {
				// Other systems get a hidden directory under the home directory, e.g. ~/.protosd.
				appHome = new File(file, "." + ProtoSD.toLowerCase());
			}
		}

		// A failed mkdir is only logged; the path is used regardless.
		if (!appHome.exists()) {
			if (!appHome.mkdir()) {
				logger.severe("Could not create " + appHome);
			}
		}
		dataHomeDir = appHome.getAbsolutePath();
		logger.fine("ProtoSD support application data directory : "
				+ dataHomeDir);
		return dataHomeDir;
	}

	/**
	 * Some testing here for writing to file
	 * 
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		Random r = new Random();
		// Each iteration builds a new enabled instance, exercising the header checks and appends
		// on the shared files. No capture is started: there is no interface MyInt.
		for (int i = 0; i < 30000; i++) {
			new EventCollection(true, "MyHost-MyInt").storeDiscoveryEvent(EventCollection.RESOLVED_MODE,
					EventCollection.PROTOSD_DISCOVERY_TYPE, "Dude" + i, i,
					"myServ._tcp_http.local 192.168.0.1/8888 PSID=" + i);
			Thread.sleep(r.nextInt(3));
		}
	}

}
