/*
 * Drives the analysis of one run directory. main reads the directory and a duration, then the
 * constructor parses ping.csv, discovery.csv and packets.csv, prints summaries and writes
 * gnuplot-ready files under an output subdirectory. The discovery parser takes the connectivity
 * list built by the ping parser, so ping parsing has to come first. The static settings are shared
 * with the parsers and must be set before any parser runs, because they size the histograms and
 * set which events count.
 */
package mil.bravinix.nrl.protosd.events.parsing;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Does a parse of a specific run
 */
public class ParseRun {

	/**
	 * Parsers compare these delimiters by identity; only the CSV_DELIMITER object itself makes
	 * them add header rows.
	 */
	public static String CSV_DELIMITER = ", ";
	public static String GNUPLOT_DELIMITER = " ";
	
	// Number of nodes
	public static int NUMBER_OF_CONSUMERS = 9;
	// First group (i.e. fully connected)
	public static int CONSUMER_GROUP_1 = NUMBER_OF_CONSUMERS/2;
	
	// Default duration of emulation in seconds
	public static double EMULATION_DURATION = 20;
	
	/**
	 * This is set only when doPing is true; otherwise it and serviceEventParser stay null and no
	 * ping or discovery output is produced.
	 */
	PingParser pingParser;
	
	ServiceEventParser serviceEventParser;
	
	PacketParser packetParser;
	
	String basePath;
	
	boolean doPing = false;
	
	/**
	 * File names expected inside the run directory.
	 */
	static String PINGFILE = "ping.csv";
	static String DISCOVERYFILE = "discovery.csv";
	static String PACKETFILE = "packets.csv";

	/**
	 * Creates a ParseRun from specified path
	 * given in the parameter
	 */
	public ParseRun(String basePath, boolean doPing) {
		this.basePath = basePath;
		this.doPing = doPing;
		// Any IOException while reading an input ends the program with status 1 before anything is
		// printed or written.
		try {
			if (doPing) {
			  pingParser = new PingParser(basePath+File.separator+PINGFILE);
		  	  pingParser.process();

			  // This is built after the ping parser has processed, because it takes that parser's
			  // connectivity list.
			  serviceEventParser = new ServiceEventParser(basePath+File.separator+DISCOVERYFILE,pingParser.getConnectivityList());
			  serviceEventParser.process();
			}
			packetParser = new PacketParser(basePath+File.separator+PACKETFILE);
			packetParser.process();
		}
		catch (IOException e) {
			e.printStackTrace();
			System.exit(1);
		}
		if (doPing) {
		  System.out.println(pingParser.toString());
		  System.out.println(serviceEventParser.getSummaryResults());
		}
		System.out.println(packetParser.toString());
		
		// Output is written from the parsers that have already been processed.
		writeOutputFiles();
	}

	public void writeOutputFiles() {
		String outputDirectory = basePath+File.separator+"output";
		String outputbase = outputDirectory + File.separator;
		
		String metadata = basePath+File.separator+"metadata.txt";
		String poissonFile = null;
		try {
		    File file = new File(metadata);
		    if (file.isFile()) {
		    	
		    	BufferedReader br = new BufferedReader(new FileReader(file));
		    	// Only the first line is read, as a path. The part after the last '/' is kept and
		    	// its third '-'-separated field is parsed as the interval, so 'runs/p-x-0.5-y'
		    	// gives 0.5.
		    	poissonFile = br.readLine();
		    	String pFile = poissonFile.substring(poissonFile.lastIndexOf("/")+1);
		    	System.out.println("File = "+pFile);
		    	String[] psplit = pFile.split("-");
		    	Double interval = Double.parseDouble(psplit[2]);
		    	// The text written later to output/metadata.txt replaces the path with a
		    	// description that uses the current EMULATION_DURATION; without a metadata file
		    	// poissonFile stays null.
		    	poissonFile = "Poisson Interval "+interval+" Seconds, Duration "+EMULATION_DURATION+" Seconds";
		    	br.close();
		    }
		}	
		catch (IOException e1) {
			e1.printStackTrace();
		}
		File fn = new File(outputDirectory);
		// mkdir creates only the last level, which is enough because basePath already holds the
		// inputs.
		if (!fn.exists())   fn.mkdir();
		
		// Indiviudal Files -- Input for GnuPlot
		if (doPing) {
			// GNUPLOT_DELIMITER is passed, so none of these strings carry a header row.
			String pingHistogram = pingParser.getPingDHistogramAsString(GNUPLOT_DELIMITER);
			String advertDistribution = serviceEventParser.getProducerEventList().getListAsString(GNUPLOT_DELIMITER);
			String advertFragmented = serviceEventParser.getFragmentedProducerEventList().getListAsString(GNUPLOT_DELIMITER);
			String resultsSet = serviceEventParser.getResultsAsString(GNUPLOT_DELIMITER);
			String labelResultsSet = serviceEventParser.getLabelsAsString(GNUPLOT_DELIMITER);
			
			String getResults = serviceEventParser.getSummaryResults();
			int numberOfServices = serviceEventParser.getNumberOfAdverts();
			int numberOfServicesAfterFrag = serviceEventParser.getNumberOfAdvertsAfterFragmentation();
			
			// A failed write is printed and the rest of this block is skipped, but the packet
			// files below are still attempted.
			try {
				CSVProcessor.writeToFile(outputbase+"ping-histogram.dat", pingHistogram);
				CSVProcessor.writeToFile(outputbase+"advert-distribution.dat", advertDistribution);
				CSVProcessor.writeToFile(outputbase+"advert-distribution-fragmented.dat", advertFragmented);
				CSVProcessor.writeToFile(outputbase+"results-distribution.dat",resultsSet);
				CSVProcessor.writeToFile(outputbase+"results-labels.dat",labelResultsSet);
				CSVProcessor.writeToFile(outputbase+"results-summary.txt",getResults);
				CSVProcessor.writeToFile(outputbase+"services.txt",String.valueOf(numberOfServices));
				CSVProcessor.writeToFile(outputbase+"services-frag.txt",String.valueOf(numberOfServicesAfterFrag));
				CSVProcessor.writeToFile(outputbase+"metadata.txt",poissonFile);
			}
			catch (IOException e) {
				e.printStackTrace();
			}	
		}
		
		String packetDistribution = packetParser.getPacketsASString(GNUPLOT_DELIMITER);
		// Bytes are converted to megabytes and rounded to two decimals, so 3145728 bytes gives
		// 3.0.
		double totalMBytes = ServiceEventParser.roundTwoDecimals((double)packetParser.getTotalBytes()/1024/1024); 
		
		try {
			CSVProcessor.writeToFile(outputbase+"packet-distribution.dat",packetDistribution);
			CSVProcessor.writeToFile(outputbase+"traffic.txt","Total Traffic ("+String.valueOf(totalMBytes)+"MB)");
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Prints the usage and exits
	 */
	public static void showUsageAndQuit() {
		System.err.println("USAGE: parse-proto-run directory <SDis_QoS SDep_QoS>");
		System.err.println("Where directory is the directory containing the csv files from a run (i.e. the protosd-current path");
		System.err.println("and the optional SDis_QoS SDep_QoS parameters are the settings for the acceptable service discovery latency and the acceptable service departure latency detection by the service discovery system");
		System.exit(1);
	}

	public static void main(String[] args) throws Exception {
		// Both the directory and the duration are required; the usage message exits with status 1.
		if (args.length < 2) {
			 showUsageAndQuit();
		}

		try {
			// Integer parsing means a duration such as 20.5 is rejected and leads to the usage
			// message. The same value becomes both QoS latency limits. CONSUMER_GROUP_1 keeps its
			// class-load value of 9/2 = 4.
			EMULATION_DURATION = Integer.parseInt(args[1]);
			QoS.DISCOVERY_LATENCY = EMULATION_DURATION;
			QoS.UN_DISCOVERY_LATENTY = EMULATION_DURATION;
		}
		catch (NumberFormatException e) {
			e.printStackTrace();
			showUsageAndQuit();
		}

		// The whole run is analysed: pings, discovery events and packets.
		new ParseRun(args[0],true);
	}

}
