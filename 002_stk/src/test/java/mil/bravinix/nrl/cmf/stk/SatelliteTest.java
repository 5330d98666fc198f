/*
 * Checks Satellite's propagation against fixed position and velocity tables for one near-earth and
 * one deep-space element set, then runs Test's main on a row loaded by FetchDB. assertTrack turns
 * each sample time into a UTC Calendar and has compute fill position and velocity. It also checks
 * the returned vector's X as distance and Y as latitude in degrees. The last test builds its
 * schema through FetchDBTest, captures standard output, and checks an unknown id in a child JVM.
 */
package mil.bravinix.nrl.cmf.stk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The test cases of Spacetrack Report No. 3 (positions in km and velocities in km/s at 0, 360,
 * 720, 1080 and 1440 minutes after epoch), then Test's start on a loaded table.
 */
public class SatelliteTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static void assertTrack(TLE tle, double[][] expected) {
        // Position and velocity go into holders passed to compute; the returned vector is checked
        // separately as distance and latitude.
        Satellite sat = new Satellite(tle, 1);
        XYZd pos = new Satellite.Rpt(), vel = new Satellite.Rpt();
        for (int i = 0; i < expected.length; i++) {
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // tle.epoch is a Julian date. 2440587.5 is the Julian date of 1970-01-01 00:00 UTC,
            // and 86400000 converts days to milliseconds. Each step adds 0.25 day; for example, i
            // = 2 gives epoch + 0.5 day, or 720 minutes.
            cal.setTimeInMillis(Math.round((tle.epoch + i * 0.25 - 2440587.5) * 86400000.0));
            XYZd rpt = sat.compute(cal, pos, vel);
            double[] e = expected[i];
            String at = tle.id + " at " + i * 360 + " min";
            // Positions must match within 0.05 km and velocities within 5e-5 km/s.
            assertEquals(at, e[0], pos.getX(), 0.05);
            assertEquals(at, e[1], pos.getY(), 0.05);
            assertEquals(at, e[2], pos.getZ(), 0.05);
            assertEquals(at, e[3], vel.getX(), 5e-5);
            assertEquals(at, e[4], vel.getY(), 5e-5);
            assertEquals(at, e[5], vel.getZ(), 5e-5);
            // X of the returned vector must equal the length of the expected position.
            assertEquals(at, Math.sqrt(e[0] * e[0] + e[1] * e[1] + e[2] * e[2]), rpt.getX(), 0.05);
            // Y must equal asin(z / r) in degrees, the geocentric latitude, within 0.01.
            assertEquals(at, Math.toDegrees(Math.asin(e[2] / rpt.getX())), rpt.getY(), 0.01);
        }
    }

    @Test
    public void nearEarthSgp4() {
        // Elements are passed directly to the constructor instead of being parsed from lines.
        TLE tle = new TLE("88888", "U", null, null, null, 80, 275, .98708465, .00073094, 13844, -3,
                66816, -4, "0", "8", 72.8435, 115.9689, 86731, 52.6988, 110.5714, 16.05824518, 105);
        assertTrack(tle, new double[][] {
            { 2328.97048951, -5995.22076416, 1719.97067261, 2.91207230, -0.98341546, -7.09081703 },
            { 2456.10705566, -6071.93853760, 1222.89727783, 2.67938992, -0.44829041, -7.22879231 },
            { 2567.56195068, -6112.50384522, 713.96397400, 2.44024599, 0.09810869, -7.31995916 },
            { 2663.09078980, -6115.48229980, 196.39640427, 2.19611958, 0.65241995, -7.36282432 },
            { 2742.55133057, -6079.67144775, -326.38095856, 1.94850229, 1.21106251, -7.35619372 } });
    }

    @Test
    public void deepSpaceSdp4() {
        TLE tle = new TLE("11801", "U", null, null, null, 80, 230, .29629788, .01431103, 0, 0,
                14311, -1, "0", "1", 46.7916, 230.4354, 7318036, 47.4722, 10.4117, 2.28537848, 13);
        // Asserted so this table actually exercises the deep-space branch and not the near-earth
        // one.
        assertTrue(tle.is_deep);
        assertTrack(tle, new double[][] {
            { 7473.37066650, 428.95261765, 5828.74786377, 5.10715413, 6.44468284, -0.18613096 },
            { -3305.22537232, 32410.86328125, -24697.17675781, -1.30113538, -1.15131518, -0.28333528 },
            { 14271.28759766, 24110.46411133, -4725.76837158, -0.32050445, 2.67984074, -2.08405289 },
            { -9990.05883789, 22717.35522461, -23616.89062501, -1.01667246, -2.29026759, 0.72892364 },
            { 9787.86975097, 33753.34667969, -15030.81176758, -1.09425066, 0.92358845, -1.52230928 } });
    }

    @Test
    public void testPrintsRowsForALoadedElementSetAndFailsForAnUnknownId() throws Exception {
        String url = FetchDBTest.url;
        // This class has no @Before, so it recreates the tables itself before loading the ISS set.
        FetchDBTest.createSchema();
        File tce = tmp.newFile("iss.tce");
        Files.writeString(tce.toPath(), FetchDBTest.ISS);
        new FetchDB("file:" + tce, url).start();

        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Output is captured with autoflush and restored in finally, even if main throws.
        System.setOut(new PrintStream(buf, true));
        try {
            mil.bravinix.nrl.cmf.stk.Test.main(new String[] { "25544", "10", "5", url });
        } finally {
            System.setOut(out);
        }
        // \R splits on any line break, so the row count does not depend on the platform separator.
        String[] rows = buf.toString().trim().split("\\R");
        assertEquals(5, rows.length);
        for (String row : rows) {
            // date, time, longitude, latitude and distance, then the position and velocity vectors
            String[] f = row.split(" : ");
            String[] rpt = f[0].split(" ");
            assertEquals(row, 5, rpt.length);
            assertEquals(row, 6, f[1].split(" ").length);
            // Latitude cannot exceed the 51.6416-degree inclination, so 51.7 bounds every row.
            assertTrue(row, Math.abs(Double.parseDouble(rpt[3])) <= 51.7);
            // Distance is expected within 400 km of 6700, which covers this low orbit.
            assertEquals(row, 6700, Double.parseDouble(rpt[4]), 400);
        }

        // Runs in a child JVM because the not-found case ends the process with status 255. stderr
        // is read before waitFor.
        Process p = Run.java(mil.bravinix.nrl.cmf.stk.Test.class, "99999", "10", "5", url);
        String err = new String(p.getErrorStream().readAllBytes());
        assertEquals(255, p.waitFor());
        assertTrue(err, err.contains("ID: 99999 not found in database!"));
    }
}
