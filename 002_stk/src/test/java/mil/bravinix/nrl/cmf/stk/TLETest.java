/*
 * Tests TLE parsing, formatting and checksums with one pair of element lines. Formatting a parsed
 * pair must reproduce the lines exactly, with CRLF endings, under any default locale. Broken input
 * must raise a ParseException whose offset tells where it failed: 1 or 2 for a bad line, 0 when
 * the two lines disagree. main must print one checksum digit per input line.
 */
package mil.bravinix.nrl.cmf.stk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.text.ParseException;
import java.util.Locale;

import org.junit.Test;

public class TLETest {

    static final String L1 = "1 25544U 98067A   08264.51782528 -.00002182  00000-0 -11606-4 0  2927";
    static final String L2 = "2 25544  51.6416 247.4627 0006703 130.5360 325.0288 15.72125391563537";

    @Test
    public void parseAndFormatRoundTrip() throws Exception {
        TLE tle = TLE.parse(L1, L2);
        assertEquals("25544", tle.id);
        // "-11606-4" has an implied leading decimal point and a power-of-ten exponent: -0.11606 ×
        // 10^-4 = -1.1606e-5.
        assertEquals(-1.1606e-5, tle.bstar, 1e-12);
        // 0006703 also carries an implied leading decimal point: 0.0006703.
        assertEquals(0.0006703, tle.eo, 1e-12);
        assertEquals(L1 + "\r\n" + L2 + "\r\n", TLE.format(tle));
        assertEquals(TLE.format(tle), TLE.format(TLE.parse(L1, L2)));
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY); // a comma as decimal separator
        try {
            assertEquals(L1 + "\r\n" + L2 + "\r\n", TLE.format(tle));
        } finally {
            Locale.setDefault(locale);
        }
    }

    static void assertParseError(String l1, String l2, int offset) {
        try {
            TLE.parse(l1, l2);
            fail("parsed " + l1);
        } catch (ParseException e) {
            assertEquals(offset, e.getErrorOffset());
        }
    }

    @Test
    public void parseRejectsBadChecksumLineNumberAndCatalogueNumber() {
        assertParseError(L1.substring(0, 68) + "0", L2, 1);
        assertParseError(L1, L2.substring(0, 68) + "0", 2);
        // "3" instead of "1" adds two to the sum, so the checksum digit is moved along with it.
        assertParseError("3" + L1.substring(1, 68) + "9", L2, 1);
        String other = "2 25545" + L2.substring(7, 68);
        assertParseError(L1, other + TLE.genchksum(other), 0);
    }

    @Test
    public void mainPrintsChecksumOfEachLine() throws Exception {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Line checksums sum the digits and count each '-' as 1, modulo 10. For "1 -23" that is 1
        // + 1 + 2 + 3 = 7. The first input is L1 without its last digit, whose checksum is
        // likewise 7.
        System.setIn(new ByteArrayInputStream((L1.substring(0, 68) + "\n1 -23\n").getBytes()));
        System.setOut(new PrintStream(buf, true));
        try {
            TLE.main(new String[0]);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        // \r is removed so the comparison holds whatever line separator println writes.
        assertEquals("7\n7\n", buf.toString().replace("\r", ""));
    }
}
