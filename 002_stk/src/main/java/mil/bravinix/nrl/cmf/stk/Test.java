/*
 * Command-line driver that loads one element set by id over JDBC and prints a minute-by-minute
 * track from it. start loads the optional driver class and opens a connection. executeQuery
 * fetches the row and closes the statement and connection. start then steps a UTC calendar forward
 * one minute at a time, calling Satellite.compute with two reusable TestXYZd holders. For each
 * step it prints the time, the returned point and both holders. Arguments are id, minutes back,
 * number of steps, JDBC URL and an optional driver class name.
 */
package mil.bravinix.nrl.cmf.stk;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class Test
{
    /**
     * Command-line arguments; the constructor accepts only 4 or 5 of them.
     */
    private final String[] _args;

    private final void start() 
    throws Exception
    {
        // the optional fifth argument names the JDBC driver class
        if ( _args.length >= 5)
            Class.forName( _args[4]);

        Connection conn = initConnection(_args[3]);
        PreparedStatement query = prepareQuery(conn);

        TLE tle = executeQuery(query, _args[0]);
        if (null == tle) throw new Exception("ID: " + _args[0] + " not found in database!");

        Satellite sat = new Satellite( tle, 1);
        Calendar cal = Calendar.getInstance( TimeZone.getTimeZone( "UTC"));
        XYZd xyz = new TestXYZd();
        XYZd vel = new TestXYZd();

        int since = Integer.parseInt( _args[1]);
        int how_long = Integer.parseInt( _args[2]);
        // Starts since minutes back, and the loop adds a minute before each compute. With since 10
        // and how_long 3, the printed times are 9, 8 and 7 minutes ago.
        cal.add( Calendar.MINUTE, -since);

        DateFormat df = new SimpleDateFormat( "yyyy/MM/dd HH:mm:ss.SSS");
        // The formatter uses the UTC calendar, so times print in UTC.
        df.setCalendar( cal);

        for ( int x = 0; x < how_long; x++) {
            cal.add( Calendar.MINUTE, 1);
            // xyz and vel are reused for every step. The returned point prints in Z, Y, X order
            // and the two holders in X, Y, Z.
            XYZd rpt = sat.compute( cal, xyz, vel);
            System.out.println(
                df.format( cal.getTime())
                + ' ' + rpt.getZ()
                + ' ' + rpt.getY()
                + ' ' + rpt.getX()
                + " : " + xyz.getX()
                + ' ' + xyz.getY()
                + ' ' + xyz.getZ()
                + ' ' + vel.getX()
                + ' ' + vel.getY()
                + ' ' + vel.getZ()
                );
        }
    }

    private static final Connection initConnection(String dbUrl)
    throws Exception
    {
        // Connects as the operating-system user name with an empty password; autocommit is off.
        Connection conn = DriverManager.getConnection( dbUrl, System.getProperty( "user.name"), "");
        conn.setAutoCommit( false);
        return conn;
    }

    private static final PreparedStatement prepareQuery( Connection conn)
    throws SQLException
    {
        // LIMIT 1 keeps at most one row; the table's column names must match those read in
        // executeQuery.
        return conn.prepareStatement("SELECT * FROM tce WHERE (id = ?) LIMIT 1;");
    }

    /**
     * Returns null when no row matches the id; start turns that into an exception.
     */
    private static final TLE executeQuery( PreparedStatement query, String id)
    throws SQLException
    {
        TLE result = null;
        query.setString( 1, id);
        ResultSet rs = query.executeQuery();
        if ( rs.next()) {
            result =
                new TLE( rs.getString("id"),
                        rs.getString("sec"),
                        rs.getString("id_year"),
                        rs.getString("id_launch"),
                        rs.getString("id_piece"),
                        rs.getInt("epoch_year"),
                        rs.getInt("epoch_day"),
                        rs.getDouble("epoch_time"),
                        rs.getDouble("mean_mot_1st_der"),
                        rs.getInt("mean_mot_2nd_der"),
                        rs.getInt("iexp"),
                        rs.getInt("bstar_drag"),
                        rs.getInt("ibexp"),
                        rs.getString("ephemeris_type"),
                        rs.getString("element_set_number"),
                        rs.getDouble("inclination"),
                        rs.getDouble("ra_of_asc_node"),
                        rs.getLong("eccentricity"),
                        rs.getDouble("arg_of_perigree"),
                        rs.getDouble("mean_anomaly"),
                        rs.getDouble("mean_motion"),
                        rs.getInt("rev_at_epoch"));
            // Echoes the loaded set to stderr in two-line form through toString.
            System.err.println(result);
        }
        // Closes both the statement and its connection, so each Test runs exactly one query. The
        // connection is asked for while the statement is still open.
        query.getConnection().close();
        query.close();
        return result;
    }

    /**
    * Do the work.
    */
    public static void main(String[] args)
    {
        try {
            new Test(args).start();
        } catch (Exception e) {
            e.printStackTrace(System.err);
            // Any failure in setup, lookup or the loop prints its stack trace and exits with
            // status -1.
            System.exit(-1); // generic error
        }
    }

    private Test(String[] args) throws IllegalArgumentException
    {
        if (args.length != 4 && args.length != 5)
            throw new IllegalArgumentException("usage: Test <id> <since mins ago> <how_long mins> <jdbc url> [JDBC driver name]");
        _args = args;
    }

    /**
     * A mutable holder and a non-static inner class, so each instance needs a Test, which start
     * supplies.
     */
    class TestXYZd implements XYZd
    {
        double _x, _y, _z;

        public double getX() { return _x; }

        public double getY() { return _y; }

        public double getZ() { return _z; }

        public void setX( double x) { _x = x; }

        public void setY( double y) { _y = y; }

        public void setZ( double z) { _z = z; }

        public void set( double x, double y, double z) {
            _x = x;
            _y = y;
            _z = z;
        }
    }
}
