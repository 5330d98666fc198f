package mil.bravinix.nrl.protosd.events;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.logging.Logger;

/**
 * This file contains all methods and utilities needed to store Meta Data about Service Discovery.
 * It encapsulates all logic needed to write to a flat file
 *
 */
public class EventCollection {

	/**
	 * Number of append attempts writeit makes before giving up on one piece of content.
	 */
	private static int WRITETRIES = 20;
	
	public static String PROTOSD_DISCOVERY_TYPE = "ProtoSD";
	public static String JMDNS_DISCOVERY_TYPE = "JmDNS";
	
	public static String ADVERTISING_MODE = "Advertising";
	public static String ADVERTISED_MODE = "Advertised";
	public static String RESOLVED_MODE = "Resolved";
	public static String CANCELLING_MODE = "Removing";
	public static String CANCELLED_MODE = "Removed";
	
	public static String SND = "SND";
	public static String RECIEVE = "RCV";
	
	public static String PACKET_SOURCE_TCPDUMP = "TcpDump";
	public static String PACKET_SOURCE_JMDNS_INPUT = "JmDNS Input";
	public static String PACKET_SOURCE_JMDNS_NOTIFICATION = "JmDNS Notification";	
	
	
	/**
	 * This class can write to 3 types of Log files.
	 * Packet Log files contain information about what was sent or received
	 * on the network.
	 * Discovery Log files contain information about the state of Service Discovery
	 * related to events.  (For example, an advertisement Added or removed)
	 * Ping Log files contain Service Discovery protocol independant information
	 * related to packets sent by ProtoSD on the network.
	 *
	 */
	
	enum FileMode {
		PACKET, 
		DISCOVERY, 
		PING
	}
		
	private static String os = null;
	private static String arch = null;
	private static final Logger logger = Logger.getLogger(EventCollection.class.getName());
	

	private static String packetLogFile;             // A log file of every packet on the network from every node
	private static String discoveryLogFile;          // A log file of every discovery event on the network from every node
	private static String pingFile;                  // The log file of every ping event on the network from every node
	private static String metadataFile;              // The log file of metadata events.
	
	private static String dataHomeDir = null;        // The directory holding all log files
	
	static String timestampFile;                     // The file holding the timestamp generated for this run of ProtoSD
	                                                 
	private String nodePacketLogFile;                // The log file of packets sent and received for this node.
	private String nodeDiscoveryLogFile;             // The log file of Service Discovery events for this node.
	
	static long timestamp;                           // The runtime specific timestamp
	boolean enabled = false;                         // Is logging enabled
	String hostAndNetInterface;                      // The host name and network interface
	
	
	// Static Block to write the one global Timestamp for this class and set up directories
    static {
		// Must run before calculateTempDirectory, which reads the cached os value.
		os();
		calculateTempDirectory();
		// mkdir below creates only this last level, so the parent chosen above has to exist
		// already.
		dataHomeDir = dataHomeDir + File.separator + "protosd-current";
		System.out.println("Data home is " + dataHomeDir);
		File fn = new File(dataHomeDir);
		if (!fn.exists()) {
			fn.mkdir();
		}
		
		timestampFile = dataHomeDir + File.separator + "timestamp.proto";	
		// saveTimestamp writes only when timestamp.proto is absent, so a run that finds the file
		// reuses the time already stored there.
		saveTimestamp(System.currentTimeMillis());
		// Read back from the file instead of using the current time, so every process sharing this
		// directory measures relative time from the same zero.
		timestamp = getTimeStamp();
    }
	
    
    // Constructor for logging to File
    // Determines the File Layout
    // Writes the CSV Headers
	public EventCollection(boolean enabled, String hostAndNetInterface) {

		this.enabled = enabled;
	    this.hostAndNetInterface = hostAndNetInterface;

	    // Abort if Logging is disabled.
		if (!enabled)
			return;

		// Build File Name
		nodePacketLogFile = dataHomeDir + File.separator + hostAndNetInterface + "_packets.csv";
		// The shared file names are static and identical for every instance, so all nodes append
		// to the same packets.csv, discovery.csv and ping.csv.
		packetLogFile = dataHomeDir + File.separator + "packets.csv";
		
		// Build File Name
		nodeDiscoveryLogFile = dataHomeDir + File.separator + hostAndNetInterface + "_discovery.csv";
		discoveryLogFile = dataHomeDir + File.separator + "discovery.csv";
		
		pingFile = dataHomeDir + File.separator + "ping.csv";
		
		metadataFile = dataHomeDir + File.separator + "metadata.txt";
		
		
		// A header is written only if the first line lacks "Time", so repeated construction or
		// later runs do not add a second header.
		if (!hasHeader(pingFile)) {
			writeit(pingFile, "Time, Hostname, Mode, MessageID\n");
		}
		if (!hasHeader(nodePacketLogFile))
			writeit(nodePacketLogFile, "Time, Hostname, Source, Mode, MessageID, length\n");
		
		if (!hasHeader(packetLogFile))
			writeit(packetLogFile, "Time, Hostname, Source, Mode, MessageID, length\n");
		
		if (!hasHeader(discoveryLogFile))
			writeit(discoveryLogFile, "Time, Hostname, Mode, Level, AdvertID, MessageID, Advert\n");
		
		if (!hasHeader(nodeDiscoveryLogFile))
			writeit(nodeDiscoveryLogFile, "Time, Hostname, Mode, Level, AdvertID, MessageID, Advert\n");
				
	}

	/**
	 * Removing the timestamp file means the next class load stores a new zero time.
	 */
	public static void cleanUp()  {
		deleteTimeStampFile();
	}

	/**
	 * Saves a timestamp to a file or does nothing if a timestamp has alredy been saved.
	 * Called from a Static block to always ensure a timestamp exists.<br>
	 * 
	 * Because this check is performed non atomically, multiple ProtoSD instances on the same machine could create a race condition.
	 * The timestamp is saved to a protosd-current directory so for all practical purposes there is only one timestamp.<br>
	 * 
	 * ProtoSD uses the timestamp to store the relative time.
	 * 
	 * @param time the time to be saved to a timestamp
	 */
	public static void saveTimestamp(long time) {
		File tsf = new File(EventCollection.timestampFile);
		if (tsf.exists()) {
			return;
		}
		try {
			FileOutputStream file = new FileOutputStream(EventCollection.timestampFile);
			DataOutputStream dot = new DataOutputStream(file);
			dot.writeLong(time);
			dot.close();
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Gets the timestamp from the file system for this host
	 * see,  saveTimestamp
	 * @return the timestamp
	 */
	public static long getTimeStamp() {
		FileInputStream file = null;
		DataInputStream dot = null;
		long timestamp = 0;
 		try {
			file = new FileInputStream(timestampFile);
			dot = new DataInputStream(file);
			timestamp = dot.readLong();
			dot.close();
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return timestamp;	
	}
	
	/**
	 * Cleans up the temporary timestamp file from a call to saveTimestamp
	 */
	public static void deleteTimeStampFile() {
		if (timestampFile == null) {
			return;
		}
		File tsf = new File(EventCollection.timestampFile);
		if (tsf.exists()) {
			tsf.delete();
		}	
	}
	
	
	
	/**
	 * Gets the current time relative to the Timestamp in fractions of a second.
	 * @return the time since the timestamp
	 */
	public static double getRelativeTime() {
		// Example: 2500 ms after the stored timestamp this returns 2.5 seconds.
		double ms = System.currentTimeMillis() - timestamp;
		return ms / 1000;
	}
	
	/**
	 * This function determines if a file has a CSV header.<br>
	 * 
	 * A file that is missing or cannot be read has no header.
	 *  
	 * @param fn the file name
	 * @return true, has a log header.  False, doesn't
	 */
	public static boolean hasHeader(String fn) {
		// An empty file gives a null first line and false, so the header is then appended.
		boolean hasHeader = false;
		try {
			FileInputStream fstream = new FileInputStream(fn);
			DataInputStream in = new DataInputStream(fstream);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String strLine;
			strLine = br.readLine();
			if (strLine != null && strLine.contains("Time")) {
				hasHeader = true;
			}
			in.close();
		} catch (Exception e) {
			
		}
		return hasHeader;
	}
	
	
	/**
	 * Writes to a CSV file.
	 * <br><br>
	 * 
	 * Writing is attempted up to WRITETRIES times; if every attempt fails
	 * the data is skipped and a warning is printed.
	 * 
	 * @param file the file handle
	 * @param content the content to write to the file
	 */
	public static void writeit(File file, String content) {
		boolean written = false;
		int attempts = 0;
		// Each attempt reopens the file in append mode; a failed attempt yields and prints a dot
		// before retrying.
		while (!written && attempts < WRITETRIES) {
			try {
				BufferedWriter dot = new BufferedWriter(new FileWriter(file, true));
				dot.write(content);
				dot.flush();
				dot.close();
				written = true;
			} catch (IOException e) {
				//UNUSUAL: Trouble writing to File.
				// Do not crash or show the exception.
				Thread.yield();
				attempts++;
				System.out.print(".");
			}
		}
		if (!written) {
			System.err.println("WARNING, Data not written: " + content);
		}
	}
	
	
	/**
	 * Calls writeit with a file handle.
	 * 
	 * @param fn the file name
	 * @param content the content to
	 */
	public static void writeit(String fn, String content) {
		File file = new File(fn);
		writeit(file, content);
	}
	
	/**
	 * Saves a line to a CSV file
	 * This function acts as a method dispatch depending on the Log desired.
	 * 
	 * @param csv The line to write of a file
	 * @param mode The type of file to write to
	 */
	public synchronized void saveLine(String csv, FileMode mode) {
		if (!enabled)
			return;
		// PING goes only to the shared ping file; every other mode writes the shared file first
		// and then the per-node file.
		if (mode == FileMode.PING) {
			writeit(pingFile, csv);
		} else {
			File nodelog, logall;
			// Any mode other than DISCOVERY, including PACKET, goes to the packet files.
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
	
	
	public void storeMetaData(String message) {
		if (!enabled)
			return;
		writeit(metadataFile, message);
	}
	
	
	
	public void storePingEvent(String mode, int messageID) {
		if (!enabled)
			return;
		StringBuffer buf = new StringBuffer();
		buf.append(toCSV(String.valueOf(getRelativeTime())));
		buf.append(toCSV(hostAndNetInterface));
		buf.append(toCSV(mode));
		// The last column gets no separator, only the line end.
		buf.append(messageID + "\n");
		saveLine(buf.toString(), FileMode.PING);
	}
	
	public void storePacketEvent(String source, String mode, int messageID, int length) {
		if (!enabled)
			return;		
		StringBuffer buf = new StringBuffer();
		buf.append(toCSV(String.valueOf(getRelativeTime())));
		buf.append(toCSV(hostAndNetInterface));
		buf.append(toCSV(source));		
		buf.append(toCSV(mode));
		buf.append(toCSV(String.valueOf(messageID)));
		buf.append(String.valueOf(length) + "\n");
		saveLine(buf.toString(), FileMode.PACKET);
	}
	
	
	public void storeDiscoveryEvent(String mode, String level, String advertID, int messageID, String advert) {
		if (!enabled)
			return;
		StringBuffer buf = new StringBuffer();
		buf.append(toCSV(String.valueOf(getRelativeTime())));
		buf.append(toCSV(hostAndNetInterface));
		buf.append(toCSV(mode));
		buf.append(toCSV(level));
		buf.append(toCSV(advertID));
		// A messageID of -1 is logged as "See Packets" instead of a number.
		if (messageID == -1) {
			buf.append(toCSV("See Packets"));
		} else {
			buf.append(toCSV(String.valueOf(messageID)));	
		}
		buf.append(advert + "\n");
		saveLine(buf.toString(), FileMode.DISCOVERY);
	}
		
	
	/**
	 * Adds the ", " separator after each column; values are written unquoted.
	 */
	private static String toCSV(String item) {
		return item + ", ";
	}

	
	/**
	 * Uses the OS temp directory on Linux when it is writable,
	 * otherwise falls back to the application data directory.
	 *
	 */	
	private static void calculateTempDirectory() {
		// Only the "linux" key from os() tries /tmp; every other OS goes straight to the
		// application data directory.
		if (!os.equals("linux")) {
			calculateDataDirectory();
			return;
		}
		File tmp = new File("/tmp");
		if (!tmp.exists()) {
			calculateDataDirectory();
			return;
		}
		// Now that the Directory exists, test it for a Write lock
		File f = new File("/tmp/test.txt");
		try {
			// createNewFile returns false without throwing if the test file already exists, so an
			// existing file still counts as writable.
			f.createNewFile();	
		} catch (IOException e) {
			// calculateDataDirectory sets dataHomeDir itself; its return value is not needed here.
			calculateDataDirectory();
			return;
		}
		dataHomeDir = tmp.getAbsolutePath();
	}
	
	/**
	 * Deletes every entry directly inside the data directory, including the timestamp and all CSV
	 * logs; a subdirectory that is not empty stays.
	 */
	public void cleanup() {
		File file = new File(dataHomeDir);
		String[] existingfiles = file.list();

		for (String fn : existingfiles) {
			File fd = new File(file, fn);
			fd.delete();
		}
	}
	
	
	
	/**
	 * Cached after the first call; maps os.name to the short keys compared elsewhere, such as
	 * "linux", "windows" and "osx".
	 */
	private static synchronized String os() {
		if (os != null) {
			return os;
		}
		os = System.getProperty("os.name");
		if (os.startsWith("Windows")) {
			os = "windows";
		} else if (os.equals("SunOS") || os.equals("Solaris")) {
			os = "solaris";
		} else if (os.equals("Digital Unix")) {
			os = "dec";
		} else if (os.equals("Linux")) {
			os = "linux";
		} else if (os.equals("Irix") || os.equals("IRIX")) {
			os = "irix";
		} else if (os.equals("Mac OS X")) {
			os = "osx";
		} else {
			os = "Not Recognised";
		}

		return os;
	}

	private synchronized static String calculateDataDirectory() {
		// Returns early once a directory has been chosen, so later calls cannot move the log
		// location.
		if (dataHomeDir != null) {
			return dataHomeDir;
		}
		logger.fine("calculating ProtoSD application data directory");
		File appHome = null;
		String ProtoSD = "ProtoSD";
		File file = new File(System.getProperty("user.home"));

		if (!file.isDirectory()) {
			logger.severe("Application data directory not a valid directory: " + file);
			appHome = new File(ProtoSD);
		} else {
			String os = EventCollection.os();
			logger.fine("OS is " +  os);
			
			if (os.indexOf("osx") > -1) {
				// mkdirs creates the parent here because the mkdir further down creates only one
				// level.
				File libDir = new File(file, "Library/Application Support");
				libDir.mkdirs();
				appHome = new File(libDir, ProtoSD);
			} else if (os.equals("windows")) {				
				String APPDATA = System.getenv("APPDATA");
				File appData = null;
				if (APPDATA != null) {
					appData = new File(APPDATA);
				}
				if (appData == null || !appData.isDirectory()) {
					logger.severe("Could not find %APPDATA%: " + APPDATA);
					appHome = new File(file, ProtoSD);
				} else {
					appHome = new File(appData, ProtoSD);
				}
			} else {
				// Solaris, Linux, anything else
				appHome = new File(file, "." + ProtoSD.toLowerCase());
			}
		}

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
	
	
	
	public static void main (String []args) throws Exception {
		Random r = new Random();
		// Each iteration builds a new instance, which rechecks all headers before appending one
		// discovery line.
		for (int i = 0; i < 30000; i++) {
			EventCollection eventCollection = new EventCollection(true, "MyHost-MyInt");
			eventCollection.storeDiscoveryEvent(RESOLVED_MODE, PROTOSD_DISCOVERY_TYPE, "Dude" + i, i, "myServ._tcp_http.local 192.168.0.1/8888 PSID=" + i);
			Thread.sleep(r.nextInt(3));
		}
	}
	
}
