/*
 * Tests FetchDB end to end. Each test feeds it one source: a TLE text file, standard input, a
 * plain or gzipped tar of six record files, or that tar behind a local anonymous FTP server. It
 * runs start with the source URL and the JDBC URL, then counts or reads rows in the PostgreSQL
 * tables. The @Before hook drops and recreates the six tables, so every count starts from zero.
 * archive builds the tar fixture, and assertArchiveLoaded holds the results shared by the three
 * archive tests. The usage test runs FetchDB in a child JVM through Run, since that start ends the
 * process.
 */
package mil.bravinix.nrl.cmf.stk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.TimeZone;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.ftplet.UserManager;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * FetchDB's loads through its own start, against the local PostgreSQL database stk (see the
 * README), with the schema that ships with the main code made anew for each test.
 */
public class FetchDBTest {

    /**
     * A title line followed by both element lines. Only the element pair becomes a row, so loading
     * this alone yields exactly one tce row, with id 25544.
     */
    static final String ISS = "ISS (ZARYA)\n"
            + "1 25544U 98067A   08264.51782528 -.00002182  00000-0 -11606-4 0  2927\n"
            + "2 25544  51.6416 247.4627 0006703 130.5360 325.0288 15.72125391563537\n";

    static final String BAD = "1 25545U 98067A   08264.51782528 -.00002182  00000-0 -11606-4 0  2920\n"
            + "2 25545  51.6416 247.4627 0006703 130.5360 325.0288 15.72125391563537\n";

    /**
     * Each test gets a fresh directory, deleted afterwards. newFolder fails on a name that already
     * exists, so archive (folder "data") can be called only once per test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Local database stk on the default port. Every connection here uses the OS user name and an
     * empty password. SatelliteTest reuses this URL and createSchema.
     */
    static final String url = "jdbc:postgresql://localhost/stk";

    @Before
    public void schema() throws Exception {
        createSchema();
    }

    /**
     * Drops the tables first so runs do not depend on earlier state. It then strips "--" comments
     * to end of line, splits the rest on ';' and executes each non-blank piece. This requires
     * schema.sql to have no ';' inside a statement and no "--" inside a literal.
     */
    static void createSchema() throws Exception {
        try (InputStream in = FetchDB.class.getResourceAsStream("schema.sql");
             Connection c = DriverManager.getConnection(url, System.getProperty("user.name"), "");
             Statement s = c.createStatement()) {
            // IF EXISTS lets the first run against an empty database succeed.
            s.execute("DROP TABLE IF EXISTS fr, gd, om, sd, tce, wr");
            for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("--.*", "").split(";"))
                if (!sql.isBlank()) s.execute(sql);
        }
    }

    /**
     * Returns the single COUNT(*) value. The table name is concatenated, so only the fixed names
     * used in these tests are passed.
     */
    int count(String table) throws Exception {
        try (Connection c = DriverManager.getConnection(url, System.getProperty("user.name"), "");
             ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM " + table)) {
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    public void loadsTceFileSkippingTitlesAndBadChecksums() throws Exception {
        File tce = tmp.newFile("sats.tce");
        Files.writeString(tce.toPath(), ISS + BAD);
        // The file path is turned into a source URL with the "file:" prefix.
        new FetchDB("file:" + tce, url).start();
        assertEquals(1, count("tce"));
        try (Connection c = DriverManager.getConnection(url, System.getProperty("user.name"), "");
             ResultSet rs = c.createStatement().executeQuery("SELECT id, eccentricity, mean_motion FROM tce")) {
            rs.next();
            assertEquals("25544", rs.getString(1));
            // The element line carries 0006703. The table is expected to store those digits as the
            // integer 6703, without the implied decimal point.
            assertEquals(6703, rs.getInt(2));
            // The line's field reads 15.72125391563537. Only 15.72125391 is expected as mean
            // motion; the digits after it are not part of the value.
            assertEquals(15.72125391, rs.getDouble(3), 1e-9);
        }
    }

    @Test
    public void loadsTceFromStandardInput() throws Exception {
        InputStream in = System.in;
        System.setIn(new ByteArrayInputStream(ISS.getBytes(StandardCharsets.US_ASCII)));
        try {
            // "file:-" makes FetchDB read from System.in. The stream is swapped beforehand and
            // restored in finally, so later tests see the real standard input.
            new FetchDB("file:-", url).start();
        } finally {
            System.setIn(in);
        }
        assertEquals(1, count("tce"));
    }

    /** One archive entry of each kind, written as the fixed-width records FetchDB reads. */
    File archive(String name) throws Exception {
        File dir = tmp.newFolder("data");
        // The sd record is 157 blanks with fields written at fixed offsets that must match
        // FetchDB's columns. The last field, "19981120" at offset 149, ends exactly at 149 + 8 =
        // 157.
        char[] sd = new char[157];
        Arrays.fill(sd, ' ');
        put(sd, 0, "25544");
        put(sd, 5, "ISS");
        put(sd, 105, "1.5");
        put(sd, 113, "42");
        put(sd, 119, "7");
        put(sd, 124, "2.5");
        put(sd, 141, "LEO");
        put(sd, 149, "19981120");
        // One well-formed line plus "short". Since count("fr") must be 1, the short line is
        // expected to be dropped.
        Files.writeString(new File(dir, "a.fr").toPath(), "25544  1.234 56.789\nshort\n");
        // The "name is" and "date is" lines sit between a header and a trailer. One gd row is
        // expected, with gd_date 2008-09-20.
        Files.writeString(new File(dir, "b.gd").toPath(), "header\nname is STK\ndate is 20080920\ntrailer\n");
        // Two BEGIN/END blocks, which assertArchiveLoaded expects as two om rows.
        Files.writeString(new File(dir, "c.om").toPath(),
                "BEGIN Owner\nNASA\nEND Owner\nBEGIN Mission\nSpace station\nEND Mission\n");
        Files.writeString(new File(dir, "d.sd").toPath(), new String(sd) + "\n");
        Files.writeString(new File(dir, "e.tce").toPath(), ISS);
        // Two 50-character records for the same id: 5 id digits plus 45 characters left-justified
        // and space-padded. They are expected to merge into the single remark "FIRST PART SECOND
        // PART", with padding trimmed and one space between the parts.
        Files.writeString(new File(dir, "f.wr").toPath(),
                String.format("25544%-45s%n25544%-45s%n", "FIRST PART", "SECOND PART"));
        File tar = new File(tmp.getRoot(), name);
        // "czf" for names ending in .gz, so FetchDB must recognise the compressed form on its own.
        // Running in dir keeps the entry names bare, and inheritIO shows tar's messages.
        Process p = new ProcessBuilder("tar", name.endsWith(".gz") ? "czf" : "cf", tar.getPath(),
                "a.fr", "b.gd", "c.om", "d.sd", "e.tce", "f.wr").directory(dir).inheritIO().start();
        assertEquals(0, p.waitFor());
        return tar;
    }

    /**
     * Overwrites the blanks in place starting at offset. Text running past the array end makes
     * getChars throw.
     */
    static void put(char[] line, int offset, String text) {
        text.getChars(0, text.length(), line, offset);
    }

    void assertArchiveLoaded() throws Exception {
        assertEquals(1, count("fr"));
        assertEquals(1, count("gd"));
        assertEquals(2, count("om"));
        assertEquals(1, count("sd"));
        assertEquals(1, count("tce"));
        assertEquals(1, count("wr"));
        // Cross join of wr and gd. Each holds one row, so the result has exactly one row.
        try (Connection c = DriverManager.getConnection(url, System.getProperty("user.name"), "");
             ResultSet rs = c.createStatement().executeQuery("SELECT remarks, gd_date::text FROM wr, gd")) {
            rs.next();
            assertEquals("FIRST PART SECOND PART", rs.getString(1));
            assertEquals("2008-09-20", rs.getString(2));
        }
    }

    @Test
    public void loadsTarArchive() throws Exception {
        // east of UTC, where a date read as local midnight would be stored a day early
        TimeZone zone = TimeZone.getDefault();
        // The default zone is swapped only around start and restored in finally, so other tests
        // keep the JVM default.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            new FetchDB("file:" + archive("all.tar"), url).start();
        } finally {
            TimeZone.setDefault(zone);
        }
        assertArchiveLoaded();
    }

    @Test
    public void loadsGzippedTarArchive() throws Exception {
        new FetchDB("file:" + archive("all.tar.gz"), url).start();
        assertArchiveLoaded();
    }

    @Test
    public void fetchesArchiveByAnonymousFtp() throws Exception {
        File home = tmp.newFolder("ftp");
        File pub = new File(home, "pub");
        pub.mkdir();
        Files.move(archive("all.tar.gz").toPath(), new File(pub, "all.tar.gz").toPath());

        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(21);
        factory.addListener("default", listener.createListener());
        ConnectionConfigFactory config = new ConnectionConfigFactory();
        config.setAnonymousLoginEnabled(true);
        factory.setConnectionConfig(config.createConnectionConfig());
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser anonymous = new BaseUser();
        anonymous.setName("anonymous");
        anonymous.setHomeDirectory(home.getPath());
        users.save(anonymous);
        factory.setUserManager(users);
        FtpServer server = factory.createServer();
        server.start();
        try {
            // The server is stopped in finally even if the load throws.
            new FetchDB("ftp://127.0.0.1/pub/all.tar.gz", url).start();
        } finally {
            server.stop();
        }
        assertArchiveLoaded();
    }

    @Test
    public void wrongArgumentCountPrintsUsageAndFails() throws Exception {
        // A single argument is the wrong count. stderr is read fully before waitFor, so the child
        // cannot stall on a full pipe.
        Process p = Run.java(FetchDB.class, "file:x.tce");
        String err = new String(p.getErrorStream().readAllBytes());
        assertNotEquals(0, p.waitFor());
        assertTrue(err, err.contains("usage: FetchDB"));
    }
}
