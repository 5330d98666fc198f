/*
 * Turns packet trace rows into per-second traffic histograms for one emulation run. process puts
 * each row in a bucket by its whole-second time and counts packets and bytes for all sources, and
 * again for the source of the first valid row. getPacketsASString then writes one line per second
 * with bytes shown as kilobytes. The arrays are rebuilt on every process call, so the output
 * reflects only the latest pass.
 */
package mil.bravinix.nrl.protosd.events.parsing;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Packet parser
 */
public class PacketParser extends CSVProcessor {

	/**
	 * Four parallel arrays, one slot per second: total bytes, total packets, packets of the
	 * tracked node and bytes of the tracked node.
	 */
	int [] histogram;
	int [] histogram_packets;
	int [] histogram_packets_node;
	int [] histogram_one;
	long totalBytes = 0;
	
	/**
	 * Creates a PacketParser
	 *
	 * @param fileName
	 *
	 * @throws IOException
	 */
	public PacketParser(String fileName) throws IOException {
		super(fileName);
	}
	
	@Override
	protected void process(ArrayList<String[]> lines) {
		// The size is EMULATION_DURATION at processing time, truncated, so 20.5 gives 20 buckets;
		// output later uses these lengths even if the duration changes.
		histogram = new int[(int) ParseRun.EMULATION_DURATION];
		histogram_packets = new int[(int) ParseRun.EMULATION_DURATION];
		histogram_packets_node = new int[(int) ParseRun.EMULATION_DURATION];
		histogram_one = new int[(int) ParseRun.EMULATION_DURATION];
		totalBytes = 0;
		for (int i=0;i<histogram.length;i++) {
			histogram[i] = 0;
			histogram_packets[i] = 0;
			histogram_packets_node[i] = 0;
			histogram_one[i] = 0;
		}
		
		// The node tracked for the per-node columns is the source of the first row whose time
		// parses, which need not be the earliest source in time.
		String one_source = null;
		for (String [] line: lines) {
			boolean validline = true;
			double time = 0;
			try {
				time = Double.parseDouble(line[0]);
			}
			catch (NumberFormatException e) {
				// Rows whose time is not a number, such as a header, are skipped. A row with a
				// valid time but a non-numeric byte field throws NumberFormatException out of
				// process.
				validline = false;
			}
			if (validline) {
				if (one_source == null) {
					one_source = line[1];
				}
				String source = line[1];
				int bytes = Integer.parseInt(line[5]);
				
				// Truncation picks the bucket: time 3.7 lands in second 3. With a duration of 20,
				// time 19.9 counts in bucket 19, while 20.0 is dropped, from totalBytes as well.
				int pos = (int) time;
				
				if (pos<ParseRun.EMULATION_DURATION) {
					histogram[pos] += bytes;
					histogram_packets[pos] += 1;
					if (source.equals(one_source)) {
						histogram_packets_node[pos] += 1;
						histogram_one[pos] += bytes;
					}
					totalBytes += bytes;
				}
			}	
		}
		
	}
	
	@Override
	public String toString () {
		return getPacketsASString(ParseRun.CSV_DELIMITER);
	}
	
	public String getPacketsASString(String delimiter) {
		StringBuffer str = new StringBuffer();

		// This compares references, so the header is written only when the CSV_DELIMITER object
		// itself is passed; the GNUPLOT_DELIMITER output has no header.
		if (delimiter == ParseRun.CSV_DELIMITER) {
			str.append("Seconds"+delimiter+
					   "Packets (All Nodes)"+delimiter+
					   "KBytes (all)"+delimiter+
					   "Packets (One Node)"+delimiter+
					   "KBytes (One Node)\n" );
		}
	
		for(int time=0; time < histogram.length ; time++) {
			str.append(time+delimiter);
			str.append(histogram_packets[time]+delimiter);
			// Dividing by 1024.0 keeps fractions: 1536 bytes gives 1.5.
			double kbytes = histogram[time]/1024.0;
			str.append(kbytes+delimiter);
			str.append(histogram_packets_node[time]+delimiter);
			kbytes = histogram_one[time]/1024.0;
			str.append(kbytes+"\n"); 
		}
		
		return str.toString();
	}
	
	public long getTotalBytes() {
		return totalBytes;
	}

}
