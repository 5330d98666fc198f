/*
 * Reads a satellite element set from two fixed-column text lines, keeps it as an immutable record,
 * and writes it back in the same layout. parse checks each line's trailing checksum digit and
 * leading line number, slices the fields by column, requires both lines to carry the same catalog
 * number, and passes the values to the constructor. The constructor stores the raw fields and
 * derives a second set of working values: epoch, scaled derivative and drag terms, angles in
 * radians and eccentricity as a fraction. It computes the is_deep flag last. format and toString
 * rebuild both lines, each ending with a recomputed checksum digit and CRLF.
 */
package mil.bravinix.nrl.cmf.stk;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

/**
 * Helpers and constants used unqualified here, such as pow, sqr, TOTHRD, TWOPI and XMNPDA, come
 * from the superclass or the interface.
 */
public final class TLE
extends MathSupport
implements SxPxConstants
{
    public final String id;
    public final String sec;
    public final String id_year;
    public final String id_launch;
    public final String id_piece;

    public final int epoch_year;
    public final int epoch_day;
    public final double epoch_time;
    /**
     * Derived in the constructor from epoch_year, epoch_day and epoch_time.
     */
    public final double epoch;

    public final double mean_mot_1st_der;
    public final double xndt2o;

    /**
     * Signed mantissa of the second derivative, with an implied leading decimal point; iexp is its
     * power of ten.
     */
    public final int mean_mot_2nd_der;
    public final int iexp;
    public final double xndd6o;

    /**
     * Signed drag mantissa with an implied leading decimal point; ibexp is its power of ten and
     * bstar the scaled value.
     */
    public final int bstar_drag;
    public final int ibexp;
    public final double bstar;

    public final String ephemeris_type;
    public final String element_set_number;

    public final double inclination;    // degrees
    public final double xincl;          // radians

    public final double ra_of_asc_node; // degrees
    public final double xnodeo;         // radians

    /**
     * Seven digits with an implied leading decimal point, so 6703 stands for 0.0006703; eo holds
     * that fraction.
     */
    public final long eccentricity;
    public final double eo;

    public final double arg_of_perigree;    // degrees
    public final double omegao;             // radians

    public final double mean_anomaly;       // degrees
    public final double xmo;                // radians

    public final double mean_motion;        // revs per day
    public final double xno;                // radians per minute

    public final int rev_at_epoch;

    /**
     * Computed once at construction from xno, xincl and eo.
     */
    public final boolean is_deep;

    public final String toString() {
        return format(this);
    }

    private final boolean is_deep() {
        /* Recover the original mean motion (xnodp) from the input elements
           and treat the orbit as deep space when its period is at least
           225 minutes (0.15625 days).
    */
        double a1 = pow( 0.07436691613317341 / xno, TOTHRD);
        double r1 = cos( xincl);
        double temp = 0.00081196185 * ( 3*sqr(r1) - 1.0);
        temp *= pow( 1.0 - sqr(eo), -1.5);
        double del1 = temp / sqr( a1);
        double ao = a1 * ( 1.0 - del1 * (1.0/3.0 + del1 * (1 + 134.0/81.0 * del1)));
        double delo = temp / sqr( ao);
        // delo is the same correction recomputed from the refined ao, and dividing it out gives
        // xnodp.
        double xnodp = xno / (delo + 1.0);

        return TWOPI / (xnodp * XMNPDA) >= 0.15625;
    }

    static final TLE parse( String tle1, String tle2)
    throws ParseException
    {
        // check the tle line 1 checksum
        if (!checkcksum(tle1))
            throw new ParseException("Checksum mismatch in tle line 1!", 1);

        // make sure this is really a line 1
        String x1 = tle1.substring( 0, 1);
        if (!"1".equals(x1))
            throw new ParseException("Invalid line number in tle line 1!", 1);

        String a1 = tle1.substring( 2, 7);  // catalog number
        String u = tle1.substring( 7, 8);   // classification
        String y = tle1.substring( 9, 11);  // identification year
        String l = tle1.substring( 11, 14); // launch number of year
        String p = tle1.substring( 14, 17); // identification piece
        String by = tle1.substring( 18, 20);    // epoch year
        String bd = tle1.substring( 20, 23);    // epoch day
        String bt = tle1.substring( 23, 32);    // epoch time
        String c = tle1.substring( 33, 43);     // mean mot 1st derivative
        // An eight-character field such as " 12345-3": the first six characters are the signed
        // mantissa and the last two the signed exponent.
        String d = tle1.substring( 44, 52);     // mean mot 2nd derivative and exponent
        String e = tle1.substring( 53, 61);     // bstar drag
        String f = tle1.substring( 62, 63);     // ephemeris type
        String g = tle1.substring( 64, 68);     // element set number

        // check the tle line 2 checksum
        if (!checkcksum(tle2))
            throw new ParseException("Checksum mismatch in tle line 2!", 2);

        // make sure this is really a line 2
        String x2 = tle2.substring( 0, 1);
        if (!"2".equals(x2))
            throw new ParseException("Invalid line number in tle line 2!", 2);

        String a2 = tle2.substring( 2, 7);  // catalog number
        String h = tle2.substring( 8, 16);  // inclination
        String i = tle2.substring( 17, 25); // ra of ascending node
        String j = tle2.substring( 26, 33); // eccentricity
        String k = tle2.substring( 34, 42); // argument of perigee
        String m = tle2.substring( 43, 51); // mean anomaly
        String n = tle2.substring( 52, 63); // mean motion
        String r = tle2.substring( 63, 68); // rev at epoch

        // Compared as raw text, so the spacing must match as well as the digits.
        if (!a1.equals(a2))
            throw new ParseException("Catalog number mismatch between tle lines 1 & 2!", 0);

        return new TLE(
            parseString(a1),
            parseString(u),
            parseString(y),
            parseString(l),
            parseString(p),

            parseInt(by),
            parseInt(bd),
            parseDouble(bt),
            parseDouble(c),

            parseInt(d.substring( 0, 6)),
            parseInt(d.substring( 6, 8)),
            parseInt(e.substring( 0, 6)),
            parseInt(e.substring( 6, 8)),

            parseString(f),
            parseString(g),

            parseDouble(h),
            parseDouble(i),
            parseLong(j),
            parseDouble(k),
            parseDouble(m),
            parseDouble(n),

            parseInt(r));
    }

    /**
     * Blank fields become null, which formatString turns back into spaces, so an empty field
     * survives a parse and format round trip.
     */
    static final String parseString( String string) {
        string = string.trim();
        if ( string.length() == 0) string = null;
        return string;
    }

    /**
     * A blank field gives 0, so absent numeric fields never throw; a leading '+' is removed before
     * parsing.
     */
    static final int parseInt( String string) {
        string = string.trim();
        if ( string.length() == 0) return 0;
        if ( string.charAt(0) == '+') return Integer.parseInt( string.substring( 1));
        return Integer.parseInt( string);
    }

    static final long parseLong( String string) {
        string = string.trim();
        if ( string.length() == 0) return 0;
        if ( string.charAt(0) == '+') return Long.parseLong( string.substring( 1));
        return Long.parseLong( string);
    }

    /**
     * Parses through BigDecimal, which accepts text with no integer digit such as ".12345678"; a
     * blank field gives 0.
     */
    static final double parseDouble( String string) {
        string = string.trim();
        if ( string.length() == 0) return 0;
        if ( string.charAt(0) == '+') return new BigDecimal( string.substring( 1)).doubleValue();
        return new BigDecimal( string).doubleValue();
    }

    /**
     * The checksum digit sits at index 68 and covers indices 0 to 67. A non-digit there becomes a
     * ParseException at offset 68.
     */
    static final boolean checkcksum( String tleline)
    throws ParseException
    {
        try {
            return genchksum( tleline.substring( 0, 68)) == Integer.parseInt( tleline.substring( 68, 69));
        } catch ( NumberFormatException ex) {
            throw new ParseException( ex.getMessage(), 68);
        }
    }

    static final String format( TLE tle) {
        String tle1 = "1 " + formatString( tle.id, 5, false)
                + formatString( tle.sec, 1, false)
                + ' '
                + formatString( tle.id_year, 2, true)
                + formatString( tle.id_launch, 3, true)
                + formatString( tle.id_piece, 3, true)
                + ' '
                + formatInt( tle.epoch_year, 2, true)
                + formatInt( tle.epoch_day, 3, true)
                + formatDouble( tle.epoch_time, 0, 8)
                + ' '
                + (tle.mean_mot_1st_der < 0 ? "-" : " ")
                + formatDouble( abs( tle.mean_mot_1st_der), 0, 8)
                + ' '
                + (tle.mean_mot_2nd_der < 0 ? "-" : " ")
                + formatInt( abs( tle.mean_mot_2nd_der), 5, true)
                + (tle.iexp <= 0 ? "-" : "+")
                + formatInt( abs( tle.iexp), 1, true)
                + ' '
                + (tle.bstar_drag < 0 ? "-" : " ")
                + formatInt( abs( tle.bstar_drag), 5, true)
                + (tle.ibexp <= 0 ? "-" : "+")
                + formatInt( abs( tle.ibexp), 1, true)
                + ' '
                + formatString( tle.ephemeris_type, 1, false)
                + ' '
                + formatString( tle.element_set_number, 4, false)
                ;
        // The checksum is taken over the line before the digit is appended, matching the range
        // checkcksum compares.
        tle1 = tle1 + genchksum( tle1) + "\r\n";

        String tle2 = "2 " + formatString( tle.id, 5, false)
                + ' '
                + formatDouble( tle.inclination, 7, 4)
                + ' '
                + formatDouble( tle.ra_of_asc_node, 7, 4)
                + ' '
                + formatLong( tle.eccentricity, 7)
                + ' '
                + formatDouble( tle.arg_of_perigree, 7, 4)
                + ' '
                + formatDouble( tle.mean_anomaly, 7, 4)
                + ' '
                + formatDouble( tle.mean_motion, 10, 8)
                + formatInt( tle.rev_at_epoch, 5, false)
                ;
        tle2 = tle2 + genchksum( tle2) + "\r\n";

        return tle1 + tle2;
    }

    /**
     * null yields length spaces. Other strings are trimmed, then padded on the right when rpad is
     * true or on the left otherwise. A string already longer than length stays whole, which shifts
     * every later column.
     */
    static final String formatString( String string, int length, boolean rpad) {
        if ( string == null) {
            string = "";
            for ( int i = 0; i < length; i++) string = string + ' ';
            return string;
        }
        string = string.trim();
        while ( string.length() < length)
            if (rpad) string = string + ' ';
            else string = ' ' + string;
        return string;
    }

    /**
     * Pads on the left with zeros or spaces up to length, so (7, 3, true) gives "007". Padding
     * goes before a minus sign, which is why callers pass magnitudes.
     */
    static final String formatInt( int integer, int length, boolean zpad) {
        String string = String.valueOf( integer);
        while ( string.length() < length)
            string = (zpad ? "0" : " ") + string;
        return string;
    }

    static final String formatLong( long integer, int length) {
        String string = String.valueOf( integer);
        while ( string.length() < length)
            string = '0' + string;
        return string;
    }

    /**
     * Raising the minimum fraction digits also raises the maximum, so exactly precision digits
     * appear. For example, (51.6416, 7, 4) formats "051.6416", which becomes " 51.6416". With
     * length 0 no integer digit is forced: 0.5 at precision 8 gives ".50000000". The decimal point is
     * '.' whatever the default locale.
     */
    static final String formatDouble( double value, int length, int precision) {
        DecimalFormat df = (DecimalFormat) NumberFormat.getInstance( Locale.US);
        df.setMinimumIntegerDigits( length - precision);
        df.setMinimumFractionDigits( precision);
        StringBuffer sb = new StringBuffer( df.format( value));
        // Turns leading zeros into spaces so the integer part is right-aligned; the loop stops at
        // the first character that is not '0', at the latest the decimal point.
        for ( int i = 0; sb.charAt( i) == '0'; i++) sb.setCharAt( i, ' ');
        return sb.toString();
    }

    /**
     * Adds each digit's value, counts each '-' as 1 and ignores every other character, then keeps
     * the last digit. For "1-23" that is 1+1+2+3 = 7, giving 7.
     */
    static final int genchksum( String tleline) {
        int chksum = 0;
        for ( int i = 0; i < tleline.length(); i++) {
            char c = tleline.charAt( i);
            if ( Character.isDigit(c)) chksum += Integer.parseInt( new String( new char[] { c} ));
            else if ( '-' == c) chksum++;
        }
        return chksum % 10;
    }

    /**
     * Prints genchksum of each line read from standard input until end of input. The whole line is
     * summed, so to get the digit a line should end with, feed only its first 68 characters.
     */
    public static final void main( String[] args)
    throws IOException
    {
        BufferedReader br = new BufferedReader( new InputStreamReader( System.in));
        String tleline = null;
        while ((tleline = br.readLine()) != null)
            System.out.println( genchksum( tleline));
    }

    /**
     * Takes fields in their text units; the derived fields are computed afterwards from these
     * arguments alone.
     */
    public TLE(String id,
               String sec,
               String id_year,
               String id_launch,
               String id_piece,
               int epoch_year,
               int epoch_day,
               double epoch_time,
               double mean_mot_1st_der,
               int mean_mot_2nd_der,
               int iexp,
               int bstar_drag,
               int ibexp,
               String ephemeris_type,
               String element_set_number,
               double inclination,
               double ra_of_asc_node,
               long eccentricity,
               double arg_of_perigree,
               double mean_anomaly,
               double mean_motion,
               int rev_at_epoch)
    {
        this.id = id;
        this.sec = sec;
        this.id_year = id_year;
        this.id_launch = id_launch;
        this.id_piece = id_piece;

        this.epoch_year = epoch_year;
        this.epoch_day = epoch_day;
        this.epoch_time = epoch_time;

        this.mean_mot_1st_der = mean_mot_1st_der;
        this.mean_mot_2nd_der = mean_mot_2nd_der;
        this.iexp = iexp;
        this.bstar_drag = bstar_drag;
        this.ibexp = ibexp;

        this.ephemeris_type = ephemeris_type;
        this.element_set_number = element_set_number;

        this.inclination = inclination;
        this.ra_of_asc_node = ra_of_asc_node;
        this.eccentricity = eccentricity;
        this.arg_of_perigree = arg_of_perigree;
        this.mean_anomaly = mean_anomaly;
        this.mean_motion = mean_motion;

        this.rev_at_epoch = rev_at_epoch;

        long year = epoch_year;
        year += year < 57 ? 100 : 0;  // two-digit years below 57 are taken as 20xx
        // (year-1)/4 is integer division that adds one day per leap year: epoch_year 05 becomes
        // year 105 and adds 104/4 = 26.
        this.epoch = epoch_day + epoch_time + 2415019.5 + (year * 365) + ((year-1)/4);
        this.xndt2o = mean_mot_1st_der * 3.0300855069346e-06;
        // 1E-5 applies the mantissa's implied decimal point: mantissa 12345 with iexp -3 becomes
        // 1.2345e-4 before the final factor.
        this.xndd6o = 1E-5 * mean_mot_2nd_der * pow( 10, iexp) * 2.104226046482361e-09;
        // Same scaling without an extra factor: 28098 with ibexp -4 gives 2.8098e-5.
        this.bstar = 1E-5 * bstar_drag * pow( 10, ibexp);
        this.xincl = toRadians( inclination);
        this.xnodeo = toRadians( ra_of_asc_node);
        // Applies the implied decimal point: 6703 gives 0.0006703.
        this.eo = 1E-7 * eccentricity;
        this.omegao = toRadians( arg_of_perigree);
        this.xmo = toRadians( mean_anomaly);
        this.xno = mean_motion * 0.004363323129985824;

        // Must run last, because is_deep reads xno, xincl and eo, which are only set in the lines
        // above.
        this.is_deep = is_deep();
    }

}
