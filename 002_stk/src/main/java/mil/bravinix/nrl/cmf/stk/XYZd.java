/*
 * Mutable triple of doubles: get each axis, set one, or set all three.
 */
package mil.bravinix.nrl.cmf.stk;

public interface XYZd {
    double getX();

    double getY();

    double getZ();

    void setX( double x);

    void setY( double y);

    void setZ( double z);

    void set( double x, double y, double z);
}
