package mil.bravinix.nrl.protosd.events.parsing;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Reads a whole comma-separated file into memory, then hands every line, split into trimmed
 * fields, to the subclass.
 */
public abstract class CSVProcessor {

    String fileName;

    public CSVProcessor(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Load the CSV file into memory first
     *
     * @throws IOException
     */
    public void process() throws IOException {
        process(convertToLines());
    }

    /**
     * Fields come from splitting on commas, so "27.0, Node1,RCV" gives "27.0", "Node1", "RCV".
     * Trailing empty fields are dropped by String.split.
     */
    private ArrayList<String[]> convertToLines() throws IOException {
        BufferedReader br = new BufferedReader(new FileReader(fileName));
        String line;
        ArrayList<String[]> lines = new ArrayList<String[]>();
        while ((line = br.readLine()) != null) {
            line = removeExtraSpaces(line);
            String[] split = removeExtraSpaces(line.trim()).split(",");
            String[] cleanSplit = new String[split.length];
            for (int i = 0; i < split.length; i++) {
                cleanSplit[i] = split[i].trim();
            }
            lines.add(cleanSplit);
        }
        br.close();
        return lines;
    }

    /**
     * replaceAll does not rescan its own output, so one pass turns four spaces into two. The loop
     * repeats until no double space is left.
     */
    protected String removeExtraSpaces(String line) {
        boolean changed = false;
        do {
            changed = false;
            String newline = line.replaceAll("  ", " ");
            if (!newline.equals(line))
                changed = true;
            line = newline;
        } while (changed);
        return line;
    }

    /**
     * The implementation of this method has to process the data now in memory
     *
     * @param lines each entry is a line split into its fields
     */
    abstract protected void process(ArrayList<String[]> lines);

    /**
     * A general method to write a string to a file
     * @param fileName
     * @param contents
     * @throws IOException
     */
    public static void writeToFile(String fileName, String contents) throws IOException {
    	// An existing file is overwritten.
    	File file = new File(fileName);
        BufferedWriter writer = new BufferedWriter(new FileWriter(file));
        writer.write(contents);
        writer.flush();
        writer.close();
    }

    public void generateGnuplot(String outputFilename, String data, String xaxis, String yaxis) {
    }
}
