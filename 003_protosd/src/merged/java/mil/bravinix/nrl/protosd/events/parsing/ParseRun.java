package mil.bravinix.nrl.protosd.events.parsing;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class ParseRun {
    public static String CSV_DELIMITER = ", ";
    public static String GNUPLOT_DELIMITER = " ";
    public static int NUMBER_OF_CONSUMERS = 9;
    public static int CONSUMER_GROUP_1 = 4;
    public static double EMULATION_DURATION = 250; // seconds
    /**
     * parsers
     */
    PingParser pingParser;
    ServiceEventParser serviceEventParser;
    PacketParser packetParser;
    /**
     * Base path (under which will be located ping.csv, discovery.csv and packets.csv)
     */
    String basePath;
    /**
     * Standard files
     */
    static String PINGFILE = "ping.csv";
    static String DISCOVERYFILE = "discovery.csv";
    static String PACKETFILE = "packets.csv";

    /**
     * Parse the run logs and created the processed results
     *
     * @param basePath folder in which the logs (formatted according to the individual parsers) can be retrieved
     */
    public ParseRun(String basePath) {
        this.basePath = basePath;
        // Initialize and run
        // ==================
        try {
            // Ping data must be parsed first, since the service event parser is built from its
            // connectivity list.
            pingParser = new PingParser(basePath + File.separator + PINGFILE);
            pingParser.process();
            serviceEventParser = new ServiceEventParser(basePath + File.separator + DISCOVERYFILE,
                                                        pingParser.getConnectivityList());
            serviceEventParser.process();

            packetParser = new PacketParser(basePath + File.separator + PACKETFILE);
            packetParser.process();
        } catch (IOException e) {
            // Any read failure ends the process with status 1.
            e.printStackTrace();
            System.exit(1);
        }

        // Display results
        // ===============
        System.out.println(serviceEventParser.getSummaryResults());
        writeOutputFiles();

    }

    public void writeOutputFiles() {
        String outputDirectory = basePath + File.separator + "output";
        String outputbase = outputDirectory + File.separator;
        String metadata = basePath + File.separator + "metadata.txt";
        // Some Metadata
        String poissonFile = null;

        try {
            // The first line of metadata.txt is a path. The third '-' separated part of its file
            // name is the interval: "a/b-c-2.5" gives 2.5.
            BufferedReader br =
                new BufferedReader(new FileReader(new File(metadata)));
            poissonFile = br.readLine();
            String pFile = poissonFile.substring(poissonFile.lastIndexOf("/") + 1);
            System.out.println("File = " + pFile);
            String[] psplit = pFile.split("-");
            Double interval = Double.parseDouble(psplit[2]);
            poissonFile = "Poisson Interval " + interval + " Seconds, Duration " + EMULATION_DURATION + " Seconds";
            br.close();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        // Create output directory if one doesn't exist
        // ============================================
        File fn = new File(outputDirectory);
        // mkdir creates only the last level, so basePath must already exist.
        if (!fn.exists())
            fn.mkdir();

        // Prepare the histograms
        // ======================
        String pingHistogram = pingParser.getPingDHistogramAsString(GNUPLOT_DELIMITER);
        String advertDistribution = serviceEventParser.getProducerEventList().getListAsString(GNUPLOT_DELIMITER);
        String advertFragmented = serviceEventParser.getFragmentedProducerEventList().getListAsString(GNUPLOT_DELIMITER);
        String packetDistribution = packetParser.getPacketsASString(GNUPLOT_DELIMITER);
        String resultsSet = serviceEventParser.getResultsAsString(GNUPLOT_DELIMITER);
        String labelResultsSet = serviceEventParser.getLabelsAsString(GNUPLOT_DELIMITER);
        String getResults = serviceEventParser.getSummaryResults();
        
        // Some run statistics
        int numberOfServices = serviceEventParser.getNumberOfAdverts();
        int numberOfServicesAfterFrag = serviceEventParser.getNumberOfAdvertsAfterFragmentation();
        
        // Converts bytes to MB and rounds to two decimals. For example, 3145728 bytes gives 3.0.
        double totalMBytes = ServiceEventParser.roundTwoDecimals(packetParser.getTotalBytes()/1024.0/1024.0);
                  
        // Write out the csv files
        // =======================
        try {
            CSVProcessor.writeToFile(outputbase + "ping-histogram.dat", pingHistogram);
            CSVProcessor.writeToFile(outputbase + "advert-distribution.dat", advertDistribution);
            CSVProcessor.writeToFile(outputbase + "advert-distribution-fragmented.dat", advertFragmented);
            CSVProcessor.writeToFile(outputbase + "packet-distribution.dat", packetDistribution);
            CSVProcessor.writeToFile(outputbase + "results-distribution.dat", resultsSet);
            CSVProcessor.writeToFile(outputbase + "results-labels.dat", labelResultsSet);
            CSVProcessor.writeToFile(outputbase + "results-summary.txt", getResults);
            CSVProcessor.writeToFile(outputbase + "metadata.txt", poissonFile);
            CSVProcessor.writeToFile(outputbase + "traffic.txt", "Total Traffic (" + String.valueOf(totalMBytes) + "MB)" );
            CSVProcessor.writeToFile(outputbase + "services.txt", String.valueOf(numberOfServices));
            CSVProcessor.writeToFile(outputbase + "services-frag.txt", String.valueOf(numberOfServicesAfterFrag));


        } catch (IOException e) {
            e.printStackTrace();
        }


    }
    

    public static void showUsageAndQuit() {
        // Arguments are a directory, optionally followed by the discovery and departure QoS limits
        // in seconds.
        System.err.println("USAGE: parse-proto-run directory <SDis_QoS SDep_QoS>");
        System.err.println("Where directory is the directory containing the csv files from a run (i.e. the protosd-current path");
        System.err.println("and the optional SDis_QoS SDep_QoS parameters are the settings for the acceptable service discovery latency and "
        		+ "the acceptable service departure latency detection by the service discovery system");
        System.exit(1);
    }
    
    /**
     * Application entry point
     * 
     * @param args
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
			showUsageAndQuit();
		}
        // Both QoS limits are read only when at least three arguments are given. Otherwise the
        // defaults in QoS stay.
        if (args.length > 2) {
			try {
				QoS.DISCOVERY_LATENCY = Double.parseDouble(args[1]);
				QoS.UN_DISCOVERY_LATENTY = Double.parseDouble(args[2]);
			} catch (NumberFormatException e) {
				e.printStackTrace();
				showUsageAndQuit();
			}
		}
        
        
        System.out.println("Starting PARSE RUN");
        System.out.println("==================");
        System.out.println();
        System.out.println("Starting with SDis_QoS = " + QoS.DISCOVERY_LATENCY);
        System.out.println("and  SDep_QoS = " + QoS.UN_DISCOVERY_LATENTY );
        new ParseRun(args[0]);
    }

}
