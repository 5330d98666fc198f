package mil.bravinix.nrl.cmf.stk;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPTransferType;
import com.ice.tar.TarEntry;
import com.ice.tar.TarInputStream;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

/**
 * Populate an SQL database from a TCE file or a (gzipped) tar archive of
 * data files.
 * 
 */
public class FetchDB {

    static final String INSERT_FR_SQL = "INSERT INTO fr VALUES (?, ?, ?);";

    static final String INSERT_GD_SQL = "INSERT INTO gd VALUES (?, ?);";

    static final String INSERT_OM_SQL = "INSERT INTO om VALUES (?, ?);";

    static final String INSERT_SD_SQL = "INSERT INTO sd VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";

    static final String INSERT_TCE_SQL = "INSERT INTO tce VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";

    static final String INSERT_WR_SQL = "INSERT INTO wr VALUES (?, ?);";

    /**
     * URL of the input data
     */
    private final String _input;

    /**
     * JDBC URL of database holding spacetrack data
     */
    private final String _dburl;

    /**
     * JDBC driver class name to load
     */
    private final String _dbdriver;

    /**
     * Shared UTC calendar that setParam passes to setDate, so dates are stored in UTC.
     */
    private static final Calendar _CAL = Calendar.getInstance(TimeZone
            .getTimeZone("UTC"));

    /**
     * Entry point into converting databases
     * 
     * @throws ClassNotFoundException
     * @throws SQLException
     * @throws IOException
     * @throws ParseException 
     * @throws InterruptedException
     */
    public final void start() throws ClassNotFoundException, SQLException,
            IOException, ParseException, InterruptedException {

        // Load database driver if given
        if (_dbdriver != null) {

            // Loading the class lets the driver register itself with DriverManager before the
            // connection is opened.
            Class.forName(_dbdriver);
        }

        // start DB connection
        Connection conn = initConnection(_dburl);

        // input url to read data
        final URL url = new URL(_input);

        // url fetch protocol
        final String proto = url.getProtocol();

        // url path to load
        final String path = url.getPath();

        // read TCE data from standard input
        if ("-".equals(path)) {

            // Reached for an input such as "file:-", whose path is "-". Standard input is then
            // read as a single TCE file.
            parseTCE(
                    new BufferedReader(new InputStreamReader(System.in)),
                    conn
                            .prepareStatement(INSERT_TCE_SQL));
            // Auto commit is off, so without this commit the inserts are not kept.
            conn.commit();

        } else if (!path.toUpperCase().endsWith(".GZ")
                && !path.toUpperCase().endsWith(".TAR")) { // check if it is an
            // uncompressed, single TCE file

            parseTCE(
                    new BufferedReader(new InputStreamReader(
                            new FileInputStream(path))),
                    conn
                            .prepareStatement(INSERT_TCE_SQL));
            // Same as above: nothing from the file is kept without this commit.
            conn.commit();

        } else { // it must be a compressed or uncompressed TAR file

            // buffer to convert tar.gz data to sql insert stream
            final PipedOutputStream zout = new PipedOutputStream();
            // hook the buffer output data to the input stream
            final PipedInputStream zin = new PipedInputStream(zout);

            // check the protocol
            if ("file".equals(proto)) { // it's a local file load

                // Piped streams must be fed and drained by different threads or they can block
                // each other. The file is copied into zout on its own thread while startDBWriter
                // consumes zin.
                startFileReader(path, 1024, zout);

            } else if ("ftp".equals(proto)) { // it's a ftp fetch

                // For "/pub/data/all.tar.gz" this gives dir "pub/data" and file "all.tar.gz". The
                // path needs at least one directory, since for "/all.tar" substring(1, 0) throws.
                startFTPReader(
                        url.getHost(),
                        path.substring(1, path.lastIndexOf('/')),
                        path.substring(path.lastIndexOf('/') + 1),
                        zout);

            } else { // nothing would feed the pipe

                throw new MalformedURLException("not a file or ftp URL: " + _input);
            }

            // start the data parser
            startDBWriter(zin, conn, path.toUpperCase().endsWith(".GZ"))
                    .join();

        }

        // done with DB for now
        conn.close();
    }

    private static final Thread startFTPReader(final String server,
            final String dir, final String db, final OutputStream out) {

        System.out.println("Fetching from ftp://" + server + '/' + dir + '/' + db);
        Thread t = new Thread("ZIP-READER") {

            public final synchronized void run() {

                FTPClient ftp = null;
                try {

                    ftp = new FTPClient(server);
                    ftp.login("anonymous", "");
                    ftp.chdir(dir);
                    // Binary mode keeps the archive bytes unchanged, whereas ASCII mode may
                    // rewrite line endings.
                    ftp.setType(FTPTransferType.BINARY);
                    ftp.get(out, db);
                    out.flush();

                } catch (Exception e) {

                    e.printStackTrace(System.err);
                } finally {

                    try {

                        if (ftp != null) {
                            ftp.quit();
                        }

                    } catch (Exception e) {

                        e.printStackTrace(System.err);
                    }

                    try {

                        // Closing the pipe, even after a failed transfer, signals end of stream to
                        // the writer thread.
                        out.close();

                    } catch (IOException e) {

                        e.printStackTrace(System.err);
                    }
                }
            }
        };
        t.start();

        return t;
    }

    private static final Thread startFileReader(final String filename,
            final int chunksize, final OutputStream out) {

        System.out.println("Reading from file://" + filename);
        Thread t = new Thread("ZIP-READER") {

            public final synchronized void run() {

                FileInputStream fin = null;
                try {

                    byte[] chunk = new byte[chunksize];
                    fin = new FileInputStream(filename);
                    int count;
                    
                    while ((count = fin.read(chunk, 0, chunksize)) >= 0) {

                        out.write(chunk, 0, count);
                    }
                    out.flush();

                } catch (Exception e) {

                    e.printStackTrace(System.err);
                } finally {

                    try {

                        // Closed even on failure so the writer thread sees end of stream.
                        out.close();

                    } catch (IOException e) {

                        e.printStackTrace(System.err);
                    }

                    try {

                        if (fin != null)
                            fin.close();
                            
                    } catch (IOException e) {

                        e.printStackTrace(System.err);
                    }
                }
            }
        };
        t.start();

        return t;
    }

    private static final Thread startDBWriter(final InputStream in,
            final Connection conn, final boolean compressed) {

        // All tar entries go into the one transaction of conn. It is committed only after the last
        // entry, and any exception rolls back every entry already inserted.
        Thread t = new Thread("ZIP-WRITER") {

            public final synchronized void run() {

                try {

                    TarInputStream tar = null;

                    if (compressed) { // add the gzip output filter

                        tar = new TarInputStream(new GZIPInputStream(in));

                    } else { // it's already uncompressed

                        tar = new TarInputStream(in);
                    }

                    // start the stream of database statements
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(tar));

                    // tar entry being read from
                    TarEntry entry;

                    while ((entry = tar.getNextEntry()) != null) {

                        // use file extension to determine format of file in
                        // tar
                        final String name = entry.getName();
                        // The entry type is chosen by case-sensitive suffix. Entries with any
                        // other suffix are skipped unread.
                        if (name.endsWith(".fr")) {

                            parseFR(reader, conn
                                    .prepareStatement(INSERT_FR_SQL));

                        } else if (name.endsWith(".gd")) {

                            parseGD(reader, conn
                                    .prepareStatement(INSERT_GD_SQL));

                        } else if (name.endsWith(".om")) {

                            parseOM(reader, conn
                                    .prepareStatement(INSERT_OM_SQL));

                        } else if (name.endsWith(".sd")) {

                            parseSD(reader, conn
                                    .prepareStatement(INSERT_SD_SQL));

                        } else if (name.endsWith(".tce")) {

                            parseTCE(reader, conn
                                    .prepareStatement(INSERT_TCE_SQL));

                        } else if (name.endsWith(".wr")) {

                            parseWR(reader, conn
                                    .prepareStatement(INSERT_WR_SQL));
                        }
                    }

                    tar.close();
                    reader.close();
                    // Commit happens only after every entry has been parsed and both streams are
                    // closed.
                    conn.commit();

                } catch (Exception e) {

                    try {
                        
                        conn.rollback();
                        
                    } catch (SQLException e2) {
                        
                        e2.printStackTrace(System.err);
                    }
                    
                    e.printStackTrace(System.err);
                } 
            }
        };
        t.start();

        return t;
    }

    private static final void parseFR(final BufferedReader reader,
            final PreparedStatement insert) throws IOException, SQLException,
            ParseException {

        System.out.println("FR");
        // A record is a 5-character id followed by two 7-character numbers. Lines of any other
        // length are skipped without notice.
        final int len = 19;
        String frl;
        while ((frl = reader.readLine()) != null) {

            if (frl.length() == len) {

                setParam(insert, 1, String.class, frl.substring(0, 5));
                setParam(insert, 2, BigDecimal.class, frl.substring(5, 12));
                setParam(insert, 3, BigDecimal.class, frl.substring(12));

                insert.executeUpdate();

            } else {

                // not well formed input line
            }
        }
    }

    private static final void parseGD(
            final BufferedReader reader, final PreparedStatement insert)
            throws IOException, SQLException, ParseException {

        System.out.println("GD");
        reader.readLine(); // throw away first line

        // Exactly four lines are consumed. If the entry is shorter, gdl2 or gdl3 is null and the
        // split throws, which rolls back the whole archive.
        final String gdl2 = reader.readLine();
        final String gdl3 = reader.readLine();

        reader.readLine(); // throw away last line

        // Takes the third whitespace-separated token. A leading blank makes split return an empty
        // first token, so " a b c" yields "b", not "c".
        setParam(insert, 1, String.class, gdl2.split("\\s+")[2]);
        setParam(insert, 2, java.sql.Date.class, gdl3.split("\\s+")[2]);

        insert.executeUpdate();

    }

    /**
     * Parse OM file of owner and mission lines
     * 
     * @param reader
     * @param insert
     * @throws IOException
     * @throws SQLException
     * @throws ParseException 
     */
    private static final void parseOM(final BufferedReader reader,
            final PreparedStatement insert) throws IOException, SQLException,
            ParseException {

        System.out.println("OM");
        String oml;
        // false means owner lines and true means mission lines. Lines before any BEGIN marker are
        // stored as owner.
        boolean mode = false;

        while ((oml = reader.readLine()) != null) {

            if (oml.length() == 0) {

                continue; // bad input
            }

            if (oml.startsWith("BEGIN Owner")) {

                // switch the condition of the input reader
                mode = false;
                continue;

            } else if (oml.startsWith("BEGIN Mission")) {

                // switch the condition of the input reader
                mode = true;
                continue;
            }

            // END lines close a section and are not stored.
            if (oml.startsWith("END") == false) {

                setParam(insert, 1, String.class, mode ? "M" : "O");
                setParam(insert, 2, String.class, oml);
                insert.executeUpdate();
            }
        }
    }

    /**
     * Parse SD file of fixed width records
     * 
     * @param insert
     * @throws SQLException 
     * @throws ParseException 
     */
    private static final void parseSD(final BufferedReader reader,
            final PreparedStatement insert) throws IOException, SQLException, ParseException {

        System.out.println("SD");
        final int len = 157;
        // The 19 start offsets give the 19 columns of INSERT_SD_SQL. Each field ends at the next
        // offset and the last one at len, so column 1 is characters 0-4 and column 19 is the
        // 8-character date at 149-156. offsets and types must keep the same length.
        final int[] offsets ={ 0, 5, 20, 35, 46, 56, 66, 69, 77, 81, 101, 105,
                113, 119, 124, 131, 136, 141, 149 };
        final Class[] types = { String.class, String.class, String.class,
                String.class, String.class, String.class, String.class,
                String.class, String.class, String.class, String.class, BigDecimal.class,
                Integer.class, Integer.class, BigDecimal.class, BigDecimal.class,
                BigDecimal.class, String.class, java.sql.Date.class };

        String sdl;
        while ((sdl = reader.readLine()) != null) {

            if (sdl.length() == len) {

                for (int i = 0; i < offsets.length - 1; i++) {

                    setParam(insert, i + 1, types[i], sdl.substring(offsets[i],
                            offsets[i + 1]));
                }
                // The last field has no following offset, so it is cut up to the line length.
                setParam(insert, offsets.length, types[offsets.length - 1], sdl
                        .substring(offsets[offsets.length - 1], len));

                insert.executeUpdate();

            } else {

                // input not properly formed, skip
            }
        }
    }

    /**
     * Parse TCE file
     * 
     * @param reader
     * @param insert
     * @throws IOException
     * @throws SQLException
     * @throws ParseException 
     */
    private static final void parseTCE(final BufferedReader reader,
            final PreparedStatement insert) throws IOException, SQLException,
            ParseException {

        System.out.println("TCE");
        String tle1, tle2;
        while ((tle1 = reader.readLine()) != null) {

            // skip a title line, assume valid TLE pair follows
            if (tle1.length() < 20) {

                // A line shorter than 20 characters is taken as a title and skipped. TLE lines are
                // longer, so a title is optional.
                tle1 = reader.readLine();
            }

            tle2 = reader.readLine();

            // A title or first line without its partner at end of input ends parsing, and the
            // partial set is not inserted.
            if (tle1 == null || tle2 == null) {

                return; // broken TLE pair set end of transmission
            }

            try {
            	
                // parsedTLE
                TLE tle = TLE.parse(tle1, tle2);
                
                // Parameters 1 to 22 must follow the column order of the tce table, matching the
                // 22 placeholders of INSERT_TCE_SQL.
                int fd = 0;
                
                setParam(insert, ++fd, tle.id);
                setParam(insert, ++fd, tle.sec);
                setParam(insert, ++fd, tle.id_year);
                setParam(insert, ++fd, tle.id_launch);
                setParam(insert, ++fd, tle.id_piece);
                setParam(insert, ++fd, tle.epoch_year);
                setParam(insert, ++fd, tle.epoch_day);
                setParam(insert, ++fd, tle.epoch_time);
                setParam(insert, ++fd, tle.mean_mot_1st_der);
                setParam(insert, ++fd, tle.mean_mot_2nd_der);
                setParam(insert, ++fd, tle.iexp);
                setParam(insert, ++fd, tle.bstar_drag);
                setParam(insert, ++fd, tle.ibexp);
                setParam(insert, ++fd, tle.ephemeris_type);
                setParam(insert, ++fd, tle.element_set_number);
                setParam(insert, ++fd, tle.inclination);
                setParam(insert, ++fd, tle.ra_of_asc_node);
                setParam(insert, ++fd, tle.eccentricity);
                setParam(insert, ++fd, tle.arg_of_perigree);
                setParam(insert, ++fd, tle.mean_anomaly);
                setParam(insert, ++fd, tle.mean_motion);
                setParam(insert, ++fd, tle.rev_at_epoch);
                
                insert.executeUpdate();
                
            } catch (ParseException e) {
            	
                // A malformed TLE is logged and skipped, while SQL errors still propagate to the
                // caller.
                System.err.println("Failed to parse TLE!");
                System.err.println("Line 1: " + tle1);
                System.err.println("Line 2: " + tle2);

                e.printStackTrace(System.err);
            }
        }
    }

    /**
     * Parse WR file, joining consecutive lines with the same id into one
     * record
     * 
     * @param reader
     * @param insert
     * @throws IOException
     * @throws SQLException
     * @throws ParseException 
     */
    private static final void parseWR(final BufferedReader reader,
            final PreparedStatement insert) throws IOException, SQLException, ParseException {

        System.out.println("WR");
        final int len = 50;
        String wrl, id = null, nextid;
        StringBuffer curr = null;
        while ((wrl = reader.readLine()) != null) {

            if (wrl.length() == len) {

                // check id to see if old record is now ready
                nextid = wrl.substring(0, 5);
                // Only consecutive lines with the same id are joined. An id that reappears after a
                // different one produces a second row.
                if (nextid.equals(id) == false) {

                    if (curr != null) { // a record set is now rendered

                        setParam(insert, 1, String.class, id);
                        // Runs of whitespace, including the newlines between joined lines,
                        // collapse to one space, and setParam then trims the trailing one. Bodies
                        // "FOO" and "BAR" padded to 45 characters give "FOO BAR".
                        setParam(insert, 2, String.class, curr.toString()
                                .replaceAll("\\s++", " "));
                        insert.executeUpdate();
                    }
                    id = nextid;
                    curr = new StringBuffer();
                }

                // Each stored line drops its 5-character id and keeps its 45-character body.
                curr.append(wrl.substring(5)).append('\n');

            } else {

                // input not properly formed, skip
            }
        }

        // store the last record set
        if (curr != null) {

            setParam(insert, 1, String.class, id);
            setParam(insert, 2, String.class, curr.toString()
                    .replaceAll("\\s++", " "));
            insert.executeUpdate();
        }
    }

    /**
     * Bring up JDBC connection
     * 
     * @param dburl
     * @return connection with auto commit turned off
     * @throws SQLException
     */
    private static final Connection initConnection(final String dburl)
            throws SQLException {

        // Logs in as the local user name with an empty password.
        Connection conn = DriverManager.getConnection(dburl, System
                .getProperty("user.name"), "");
        // Auto commit off makes each load a single transaction that callers must commit
        // explicitly.
        conn.setAutoCommit(false);

        return conn;
    }

    /**
     * Set PreparedStatement column parameter from String
     * 
     * @param statement
     * @param column
     * @param value
     * @throws SQLException
     * @throws ParseException 
     */
    private static final void setParam(final PreparedStatement statement,
            final int column, final String value) throws SQLException, ParseException {

        setParam(statement, column, String.class, value);
    }

    /**
     * Set PreparedStatement column parameter value from cast of double
     * 
     * @param statement
     * @param column
     * @param value
     * @throws SQLException
     * @throws ParseException 
     */
    private static final void setParam(final PreparedStatement statement,
            final int column, final double value) throws SQLException, ParseException {

        // The double goes through its string form, such as "1.0E-5", which BigDecimal accepts. NaN
        // or an infinity throws NumberFormatException.
        setParam(statement, column, BigDecimal.class, String.valueOf(value));
    }

    /**
     * Set PreparedStatement column parameter value from cast of int
     * 
     * @param statement
     * @param column
     * @param value
     * @throws SQLException
     * @throws ParseException 
     */
    private static final void setParam(final PreparedStatement statement,
            final int column, final int value) throws SQLException, ParseException {

        // Bound through the same string path as the other setters, so blank handling and '+'
        // stripping apply equally.
        setParam(statement, column, Integer.class, String.valueOf(value));
    }

    /**
     * Set PreparedStatement column parameter value from cast of long
     * 
     * @param statement
     * @param column
     * @param value
     * @throws SQLException
     * @throws ParseException 
     */
    private static final void setParam(final PreparedStatement statement,
            final int column, final long value) throws SQLException, ParseException {

        // The long is bound as an int, so values outside the int range make parseInt throw
        // NumberFormatException.
        setParam(statement, column, Integer.class, String.valueOf(value));
    }

    /**
     * Set PreparedStatement column parameter value converted from a String to
     * the given type: String, Integer, Float, Double, java.sql.Date (in
     * yyyyMMdd format) or BigDecimal. Null or empty values are set to SQL NULL.
     * 
     * @param statement
     *            Compiled SQL insert statement
     * @param column
     *            Parameter column number in SQL statement
     * @param type
     *            Class denoting the data type to set
     * @param value
     *            String value to convert to type and set
     * @throws SQLException
     * @throws ParseException 
     */
    private static final void setParam(final PreparedStatement statement,
            final int column, final Class type, String value)
            throws SQLException, ParseException {

        if (value != null) {
            
            // Fixed-width fields are space padded, so an all-blank field trims to empty and is
            // stored as NULL.
            value = value.trim();
        }

        // Only the six listed types are handled. Any other type leaves the parameter unset.
        if (type.equals(String.class)) {

            if (value == null || value.length() == 0) {

                statement.setNull(column, Types.VARCHAR);

            } else {

                statement.setString(column, value);
            }

        } else if (type.equals(Integer.class)) {

            if (value == null || value.length() == 0) {

                statement.setNull(column, Types.INTEGER);

            } else {
                
                // A leading '+' is removed first, so "+042" is set as 42.
                if(value.charAt(0) == '+') {
                    
                    statement.setInt(column, Integer.parseInt(value.substring(1)));
                    
                } else {
                
                    statement.setInt(column, Integer.parseInt(value));
                }
            }

        } else if (type.equals(Float.class)) {

            if (value == null || value.length() == 0) {

                statement.setNull(column, Types.FLOAT);

            } else {

                statement.setFloat(column, Float.parseFloat(value));
            }

        } else if (type.equals(Double.class)) {

            if (value == null || value.length() == 0) {

                statement.setNull(column, Types.DOUBLE);

            } else {

                statement.setDouble(column, Double.parseDouble(value));
            }

        } else if (type.equals(java.sql.Date.class)) {

            // Dates must be yyyyMMdd, such as "19991231". Other text throws ParseException.
            if (value == null || value.length() == 0) {

                statement.setNull(column, Types.DATE);

            } else {

                // create a calendar in UTC time; the date is read as midnight UTC, as it is stored
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
                format.setTimeZone(_CAL.getTimeZone());
                _CAL.setTime(format.parse(value));

                statement.setDate(column, new java.sql.Date(_CAL
                        .getTimeInMillis()), _CAL);
            }

        } else if (type.equals(BigDecimal.class)) {

            if (value == null || value.length() == 0) {

                statement.setNull(column, Types.NUMERIC);

            } else {

                statement.setBigDecimal(column, new BigDecimal(value));
            }
        }
    }

    /**
     * @param args
     *            input URL, JDBC URL and optional JDBC driver class
     */
    public static void main(String args[]) {

        try {

            // check arguments
            if (args.length == 2) {

                new FetchDB(args[0], args[1]).start();

            } else if (args.length == 3) {

                new FetchDB(args[0], args[1], args[2]).start();

            } else {

                // Only two or three arguments are accepted. Anything else ends with exit status -1
                // after printing this usage.
                throw new IllegalArgumentException(
                        "usage: FetchDB <[ftp|file]://[dir]/[filename[.ZIP]]> <jdbc url> [JDBC driver class]");
            }

        } catch (Exception e) {

            e.printStackTrace(System.err);

            System.exit(-1);
        }
    }

    public FetchDB(final String input, final String dburl)
            throws IllegalArgumentException {

        this(input, dburl, null);
    }

    public FetchDB(final String input, final String dburl,
            final String dbdriver) throws IllegalArgumentException {

        _input = input;
        _dburl = dburl;
        _dbdriver = dbdriver;
    }
}
