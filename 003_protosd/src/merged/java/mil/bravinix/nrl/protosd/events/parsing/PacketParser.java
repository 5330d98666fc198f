package mil.bravinix.nrl.protosd.events.parsing;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Sums received bytes into one-second bins, and also keeps a running total over the bins that are
 * kept.
 */
public class PacketParser extends CSVProcessor {
	int[] histogram;
	long totalBytes = 0;

	public PacketParser(String fileName) throws IOException {
		super(fileName);
	}

	/**
	 * Trace the log files for activity This trace provides a number of results
	 * based on the events in the log files.
	 */
	protected void process(ArrayList<String[]> lines) {
		// Bytes received per second of the emulation
		histogram = new int[(int) ParseRun.EMULATION_DURATION];
		totalBytes = 0;

		// Initialize the histogram
		for (int i = 0; i < histogram.length; i++) {
			histogram[i] = 0;
		}
		for (String[] line : lines) {
			boolean validline = true;
			double time = 0.0;
			// Lines whose first field is not a number, such as a heading, are skipped.
			try {
				time = Double.parseDouble(line[0]);
			} catch (NumberFormatException e) {
				validline = false;
			}
			String source = line[1];

			if (validline) {
				// Field 5 must be an integer byte count on every line with a numeric time.
				int bytes = Integer.parseInt(line[5]);
				int pos = (int) time;
				// Times at or past 250 s are dropped. The histogram has EMULATION_DURATION slots,
				// so the two must agree.
				if (pos >= 250)
					continue;
				histogram[pos] += bytes;
				totalBytes += (long) bytes;
			}
		}
	}

	public String toString() {
		return getPacketsASString(ParseRun.CSV_DELIMITER);
	}

	public String getPacketsASString(String delimiter) {
		StringBuffer str = new StringBuffer();
		// Strings are compared by identity, so only the CSV_DELIMITER constant itself adds the
		// heading. Gnuplot output has none.
		if (delimiter == ParseRun.CSV_DELIMITER)
			str.append("Seconds" + delimiter + "Packets\n");
		for (int time = 0; time < histogram.length; time++) {
			str.append(time + delimiter);
			// Stored as bytes and printed as KB; for example, 2048 bytes prints 2.0.
			double kbytes = histogram[time] / 1024.0;
			str.append(kbytes + "\n");
		}
		return str.toString();
	}

	/**
	 * Get total bytes
	 * @return
	 */
	public long getTotalBytes() {
		return totalBytes;
	}
	
}
