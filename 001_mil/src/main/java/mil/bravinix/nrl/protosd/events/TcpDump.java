package mil.bravinix.nrl.protosd.events;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.logging.Logger;

/**
 * 
 * Runs tcpdump in a separate thread. <br>
 * - will collect the times of all packets sent to mDNS port 5353 on the
 * specified interface.<br>
 */
public class TcpDump extends Thread {

	/** Stores each line of tcpdump. written into this line. */
	public BufferedReader br = null;

	/** Logger used by this class. */
	static Logger logger = Logger.getLogger(TcpDump.class.getName());

	/** Stores any error messages */
	public BufferedReader error = null;

	/** Instantiates the shell process. */
	public Process runningProgram = null;

	/** Stores the shell commands in the format required by ProcessBuilder. */
	ProcessBuilder processBuilder;

	/** command to be processed by the tcpdump */
	static String CMD;

	/** builds all commands until ready to be run. */
	static ArrayList programName;

	/** event collection container reference */
	EventCollection eventCollection;

	/**
	 * Constructor.<br>
	 * 
	 * @param eventCollection
	 */
	public TcpDump(EventCollection eventCollection) {

		this.eventCollection = eventCollection;
		/*
		 * - captures packets on the specified interface, line buffered, without
		 * converting addresses to names.
		 */
		CMD = "tcpdump -i " + eventCollection.getNetWorkInterfaceName()
				+ " -l -n dst port 5353";

		/* tokenize the command to be excuted */
		String arr[] = CMD.split(" ");
		// Tokens are split on spaces with empties dropped, because ProcessBuilder passes each list
		// element to tcpdump as one argument, with no shell. CMD and programName are static, so
		// the latest instance overwrites them.
		programName = new ArrayList();

		for (String el : arr) {
			String trimmed = el.trim();

			if (!trimmed.isEmpty()) {
				/* Linux tokenizes by space */
				programName.add(trimmed);
			}
		}

		processBuilder = new ProcessBuilder(programName);

		/*
		 * Run tcpdump and collect timestamps.
		 */
		try {

			// On failure br stays null and the constructor returns without throwing.
			runningProgram = processBuilder.start();
		} catch (IOException e) {
			System.err
					.println("FATAL: Cannot start the TcpDump Collection utility");
			e.printStackTrace();
			return;
		}
		// Only standard output is read; each line describes one captured packet.
		br = new BufferedReader(new InputStreamReader(
				runningProgram.getInputStream()));
	}

	/**
	 * Execute Tcup dump, extract and save events, until null or an
	 * IOException.
	 * 
	 */
	@Override
	public void run() {
		if (br == null)
			return; // tcpdump did not start, as the constructor reported
		try {
			String line;
			// Ends when tcpdump exits and its output closes.
			while ((line = br.readLine()) != null) {
				logger.fine("TCPDUMP: Reading: \n" + line);
				try {
					extractAndSaveEvent(line);
				} catch (NumberFormatException e) {
					// Not a DNS message, e.g. "domain [length 4 < 12] (invalid)": skipped.
				}
			}
		} catch (IOException e) {
			System.err
					.println("FATAL: TcpDump Collection utility has stopped collecting data");
		}
	}

	/**
	 * Extracts the advertising event from the TcpDump line
	 */
	private void extractAndSaveEvent(String tcpdumpline) {

		// This is a off-nominal case where we cannot get the proper data, so
		// ignore.
		if (tcpdumpline == null || tcpdumpline.trim().equals(""))
			return;

		/*
		 * 191.167.933146 ... second, microsecond Tokenizes space separated
		 * items, if the line of data matches below, then save the time.
		 * 49662063-0 > IP 10.0.7.2.5353 > 224.0.0.251.5353: 49662063*-
		 * 0/0/0(159) (89)
		 * 
		 * 256208383 > IP 10.0.0.2.5353 > 224.0.0.22.5353: 256208383*-
		 * 0/0/0(119) (1473) index: 5 count: 2 3 index: 5: lenstr (89) lenstr
		 * (1473)
		 */

		String metadata[] = tcpdumpline.split(" ");
		// looking for: "Packet-ID-:" e.g. "1397812114-0"

		if (metadata.length < 6)
			return;

		// The last token carries the length in parentheses, e.g. "(89)".
		int lengthindex = metadata.length - 1;

		// Token 5 holds the message ID, possibly followed by '*' and flags: "49662063*-" gives
		// "49662063".
		int pos = metadata[5].indexOf("*");
		String idstr;
		if (pos == -1) {
			idstr = metadata[5];
		} else {
			idstr = metadata[5].substring(0, pos);
		}
		int messageID = Integer.parseInt(idstr);
		String lenstr = metadata[lengthindex].trim();
		// Strips the first and last character: "(89)" gives 89.
		int length = Integer
				.parseInt(lenstr.substring(1, lenstr.length() - 1));

		// Every captured line is saved as received, with the raw tcpdump line as detail.
		eventCollection.storePacketEvent(EventCollection.PACKET_SOURCE_TCPDUMP,
				EventCollection.RECIEVE, messageID, length, tcpdumpline);

	}

}
