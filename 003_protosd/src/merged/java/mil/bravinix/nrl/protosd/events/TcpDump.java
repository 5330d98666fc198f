package mil.bravinix.nrl.protosd.events;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class TcpDump extends Thread {
	public BufferedReader br = null;
	public BufferedReader error = null;
	public Process runningProgram = null;
	ProcessBuilder processBuilder;
	/**
	 * -l gives line-buffered output so each packet is read as it arrives; -n skips name lookups.
	 */
	static String CMD = "tcpdump -i eth0 -l -n dst port 5353";
	
	static ArrayList programName;
	EventCollection eventCollection;

	public TcpDump(EventCollection eventCollection) {
		this.eventCollection = eventCollection;
		// Split on single spaces; empty pieces from repeated spaces are dropped.
		String[] arr = CMD.split(" ");
		programName = new ArrayList();
		for (String el : arr) {
			el = el.trim();
			if (!el.isEmpty()) {
				programName.add(el);
			}
		}
		processBuilder = new ProcessBuilder(programName);
		try {
			runningProgram = processBuilder.start();
		} catch (IOException e) {
			System.err.println("FATAL: Cannot start the TcpDump Collection utility");
			e.printStackTrace();
			return;
		}
		br = new BufferedReader(new InputStreamReader(runningProgram.getInputStream()));
		System.out.println("Running: " + programName);
	}
	
	public void run() {
		String line;
		System.out.println("Reading from " + programName);
		try {
			while((line = br.readLine()) != null) {
				extractAndSaveEvent(line);
			}
		} catch (IOException e1) {
			System.err.println("FATAL: TcpDump Collection utility has stopped collecting data");
		}
	}
	
	
	
	
	
	// Example of a line parsed below: the message ID is field 5, the length is the last field in parentheses.
	//10.82.136.40.5353 > 224.0.0.251.5353: 26593* [2q] PTR? printer._ipp._tcp.local. PTR? printer._fax-ipp._tcp.local. (116)
	
	private void extractAndSaveEvent(String tcpdumpline) {
		
		if (tcpdumpline == null || tcpdumpline.trim() == "") 
			return;

		String[] metadata = tcpdumpline.split(" ");	
		if (metadata.length < 6) 
			return;

		int lengthindex = metadata.length-1;
		// A trailing "*" after the ID is cut off, as in "26593*" giving 26593.
		int pos = metadata[5].indexOf("*");
		String idstr;
		if (pos == -1) {
			idstr = metadata[5];
		} else {
			idstr = metadata[5].substring(0, pos);
		}
		int messageID = Integer.parseInt(idstr);
		String lenstr = metadata[lengthindex].trim();
		// Strips the surrounding parentheses, as in "(116)" giving 116.
		int length = Integer.parseInt(lenstr.substring(1, lenstr.length()-1));
		
		eventCollection.storePacketEvent(EventCollection.PACKET_SOURCE_TCPDUMP, EventCollection.RECIEVE, messageID, length);
	}
	

}
