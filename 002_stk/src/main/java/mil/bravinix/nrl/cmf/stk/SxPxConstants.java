package mil.bravinix.nrl.cmf.stk;

/**
 * Constants of the NORAD SGP4/SDP4 models (WGS-72, as in Spacetrack Report No. 3). Lengths are in
 * Earth radii and times in minutes unless noted.
 */
public interface SxPxConstants
{
    double AE = 1.0;
    double XKMPER = 6378.135;               // km per Earth radius
    double XMNPDA = 1440.0;                 // minutes per day
    double XKE = 0.0743669161;              // sqrt(GM) in Earth radii^1.5 per minute
    double CK2 = 5.413080E-4;               // J2 / 2
    double CK4 = 0.62098875E-6;             // -3 J4 / 8
    double XJ3 = -0.253881E-5;
    double QOMS2T = 1.88027916E-9;
    double S = 1.01222928;
    double E6A = 1.0E-6;
    double TOTHRD = 2.0 / 3.0;
    double PI = Math.PI;
    double TWOPI = 2.0 * Math.PI;

    // Deep-space (SDP4) lunar-solar and resonance constants.
    double ZNS = 1.19459E-5;
    double C1SS = 2.9864797E-6;
    double ZES = 0.01675;
    double ZNL = 1.5835218E-4;
    double C1L = 4.7968065E-7;
    double ZEL = 0.05490;
    double ZCOSIS = 0.91744867;
    double ZSINIS = 0.39785416;
    double ZSINGS = -0.98088458;
    double ZCOSGS = 0.1945905;
    double Q22 = 1.7891679E-6;
    double Q31 = 2.1460748E-6;
    double Q33 = 2.2123015E-7;
    double G22 = 5.7686396;
    double G32 = 0.95240898;
    double G44 = 1.8014998;
    double G52 = 1.0508330;
    double G54 = 4.4108898;
    double ROOT22 = 1.7891679E-6;
    double ROOT32 = 3.7393792E-7;
    double ROOT44 = 7.3636953E-9;
    double ROOT52 = 1.1428639E-7;
    double ROOT54 = 2.1765803E-9;
    double THDT = 4.3752691E-3;             // Earth rotation, radians per minute
}
