/*
 * Static wrappers over java.lang.Math that Satellite inherits, plus fmod2p, which reduces an angle
 * into [0, 2π) for the propagator's anomalies and longitudes.
 */
package mil.bravinix.nrl.cmf.stk;

/**
 * Math helpers shared by the element set and the propagator.
 */
public class MathSupport
{
    static final double pow( double x, double y) { return Math.pow( x, y); }

    static final double sqr( double x) { return x * x; }

    static final double sqrt( double x) { return Math.sqrt( x); }

    static final double sin( double x) { return Math.sin( x); }

    static final double cos( double x) { return Math.cos( x); }

    static final double abs( double x) { return Math.abs( x); }

    static final int abs( int x) { return Math.abs( x); }

    static final double toRadians( double degrees) { return Math.toRadians( degrees); }

    /**
     * The angle reduced to [0, 2π).
     */
    static final double fmod2p( double x) {
        double rval = x % SxPxConstants.TWOPI;
        // Java's % keeps the sign of the dividend, so -1.0 % 2π is -1.0, and adding 2π gives about
        // 5.283.
        return rval < 0 ? rval + SxPxConstants.TWOPI : rval;
    }
}
