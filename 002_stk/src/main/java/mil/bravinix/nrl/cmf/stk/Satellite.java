/*
 * Propagates one element set in two stages. The constructor derives the recovered mean motion and
 * axis, the drag coefficients and the secular rates once, and for deep-space sets deepInit adds
 * the lunar-solar and resonance coefficients. compute turns a Calendar time into minutes since
 * epoch and applies the secular and drag terms. For deep sets it then routes the elements through
 * deepSecular and deepPeriodic, before the shared long-period, Kepler and short-period steps.
 * deepSecular keeps resonance integrator state in fields between calls, and resonanceDots reads
 * it.
 */
package mil.bravinix.nrl.cmf.stk;

import java.util.Calendar;

/**
 * Propagates one element set with the NORAD SGP4 model, or SDP4 when the orbit is deep space
 * (Spacetrack Report No. 3). compute sets the position (km) and velocity (km/s) in the
 * true-equator mean-equinox frame and returns distance from the Earth's centre (X, km), latitude
 * (Y, degrees) and Earth-fixed longitude (Z, degrees).
 */
public final class Satellite
extends MathSupport
implements SxPxConstants
{
    /**
     * Read by compute and the deep-space methods on every call for the epoch, the mean elements
     * and bstar.
     */
    private final TLE tle;

    // SGP4 and SDP4 initialisation
    private final double cosio, sinio, x3thm1, x1mth2, x7thm1, xnodp, aodp, eta, c1, c4, c5,
        xmdot, omgdot, xnodot, xnodcf, t2cof, xlcof, aycof, omgcof, xmcof, delmo, sinmo,
        d2, d3, d4, t3cof, t4cof, t5cof;
    /**
     * When true, compute skips delomg, delm and the d2 to d4 and c5 drag terms in its near-Earth
     * branch; the deep-space branch never reads it.
     */
    private final boolean isimp;

    // SDP4 lunar-solar secular and periodic terms
    private double thgr, sse, ssi, ssl, ssg, ssh, se2, si2, sl2, sgh2, sh2, se3, si3, sl3, sgh3,
        sh3, sl4, sgh4, ee2, e3, xi2, xi3, xl2, xl3, xl4, xgh2, xgh3, xgh4, xh2, xh3, zmol, zmos;
    // SDP4 resonance
    private boolean iresfl, isynfl;
    /**
     * These are set once by deepInit, except xli, xni and atime, the integrator state that
     * deepSecular rewrites on each call and resonanceDots reads. All of them stay 0 for
     * non-resonant orbits.
     */
    private double d2201, d2211, d3210, d3222, d4410, d4422, d5220, d5232, d5421, d5433,
        del1, del2, del3, fasx2, fasx4, fasx6, xlamo, xfact, xli, xni, atime;

    /**
     * The statements run in dependency order: aodp and xnodp feed the perigee test and the drag
     * coefficients, and xmdot, omgdot and xnodot must be set before deepInit, which reads them
     * into bfact.
     */
    public Satellite( TLE tle, int i)
    {
        this.tle = tle;
        double xno = tle.xno, eo = tle.eo;

        // Recover the original mean motion and semimajor axis from the elements.
        double a1 = pow( XKE / xno, TOTHRD);
        cosio = cos( tle.xincl);
        double theta2 = sqr( cosio);
        x3thm1 = 3.0 * theta2 - 1.0;
        double eosq = sqr( eo);
        double betao2 = 1.0 - eosq;
        double betao = sqrt( betao2);
        double del = 1.5 * CK2 * x3thm1 / (a1 * a1 * betao * betao2);
        double ao = a1 * (1.0 - del * (0.5 * TOTHRD + del * (1.0 + 134.0 / 81.0 * del)));
        double delo = 1.5 * CK2 * x3thm1 / (ao * ao * betao * betao2);
        xnodp = xno / (1.0 + delo);
        aodp = ao / (1.0 - delo);

        // Below 220 km perigee the simple drag model is used.
        isimp = (aodp * (1.0 - eo) / AE) < (220.0 / XKMPER + AE);

        // The atmosphere parameter s and (q0 - s)^4 for perigees below 156 km.
        double s4 = S, qoms24 = QOMS2T;
        // perige is the perigee height in km. Example: 120 km gives s4 = 42 and qoms24 = (78 /
        // 6378.135)^4, and s4 then becomes 1 + 42 / 6378.135 Earth radii. At or below 98 km, s4 is
        // pinned to 20.
        double perige = (aodp * (1.0 - eo) - AE) * XKMPER;
        if ( perige < 156.0) {
            s4 = perige <= 98.0 ? 20.0 : perige - 78.0;
            qoms24 = pow( (120.0 - s4) * AE / XKMPER, 4);
            s4 = s4 / XKMPER + AE;
        }
        double pinvsq = 1.0 / (aodp * aodp * betao2 * betao2);
        double tsi = 1.0 / (aodp - s4);
        eta = aodp * eo * tsi;
        double etasq = eta * eta;
        double eeta = eo * eta;
        // abs keeps the base of pow(psisq, 3.5) non-negative, since Math.pow returns NaN for a
        // negative base with a non-integer exponent.
        double psisq = abs( 1.0 - etasq);
        double coef = qoms24 * pow( tsi, 4);
        double coef1 = coef / pow( psisq, 3.5);
        double c2 = coef1 * xnodp * (aodp * (1.0 + 1.5 * etasq + eeta * (4.0 + etasq))
                + 0.75 * CK2 * tsi / psisq * x3thm1 * (8.0 + 3.0 * etasq * (8.0 + etasq)));
        // bstar scales c1 and, through it, t2cof, xnodcf, d2 to d4 and t3cof to t5cof. With bstar
        // 0, these terms, omgcof, xmcof and tempe are all 0, and drag drops out.
        c1 = tle.bstar * c2;
        sinio = sin( tle.xincl);
        double a3ovk2 = -XJ3 / CK2 * AE * AE * AE;
        x1mth2 = 1.0 - theta2;
        c4 = 2.0 * xnodp * coef1 * aodp * betao2 * (eta * (2.0 + 0.5 * etasq) + eo * (0.5 + 2.0 * etasq)
                - 2.0 * CK2 * tsi / (aodp * psisq) * (-3.0 * x3thm1 * (1.0 - 2.0 * eeta + etasq * (1.5 - 0.5 * eeta))
                + 0.75 * x1mth2 * (2.0 * etasq - eeta * (1.0 + etasq)) * cos( 2.0 * tle.omegao)));
        c5 = 2.0 * coef1 * aodp * betao2 * (1.0 + 2.75 * (etasq + eeta) + eeta * etasq);
        double theta4 = theta2 * theta2;
        double temp1 = 3.0 * CK2 * pinvsq * xnodp;
        double temp2 = temp1 * CK2 * pinvsq;
        double temp3 = 1.25 * CK4 * pinvsq * pinvsq * xnodp;
        xmdot = xnodp + 0.5 * temp1 * betao * x3thm1 + 0.0625 * temp2 * betao * (13.0 - 78.0 * theta2 + 137.0 * theta4);
        double x1m5th = 1.0 - 5.0 * theta2;
        omgdot = -0.5 * temp1 * x1m5th + 0.0625 * temp2 * (7.0 - 114.0 * theta2 + 395.0 * theta4)
                + temp3 * (3.0 - 36.0 * theta2 + 49.0 * theta4);
        double xhdot1 = -temp1 * cosio;
        xnodot = xhdot1 + (0.5 * temp2 * (4.0 - 19.0 * theta2) + 2.0 * temp3 * (3.0 - 7.0 * theta2)) * cosio;
        omgcof = tle.bstar * coef * tsi * a3ovk2 * xnodp * AE * sinio / eo * cos( tle.omegao);
        xmcof = -TOTHRD * coef * tle.bstar * AE / eeta;
        xnodcf = 3.5 * betao2 * xhdot1 * c1;
        t2cof = 1.5 * c1;
        xlcof = 0.125 * a3ovk2 * sinio * (3.0 + 5.0 * cosio) / (1.0 + cosio);
        aycof = 0.25 * a3ovk2 * sinio;
        // delmo is the value of (1 + eta cos M)^3 at epoch; compute subtracts it, so delm is 0 at
        // tsince 0.
        delmo = pow( 1.0 + eta * cos( tle.xmo), 3);
        sinmo = sin( tle.xmo);
        x7thm1 = 7.0 * theta2 - 1.0;

        double c1sq = c1 * c1;
        // These are higher-order drag series that compute reads only in its near-Earth branch when
        // isimp is false.
        d2 = 4.0 * aodp * tsi * c1sq;
        double temp = d2 * tsi * c1 / 3.0;
        d3 = (17.0 * aodp + s4) * temp;
        d4 = 0.5 * temp * aodp * tsi * (221.0 * aodp + 31.0 * s4) * c1;
        t3cof = d2 + 2.0 * c1sq;
        t4cof = 0.25 * (3.0 * d3 + c1 * (12.0 * d2 + 10.0 * c1sq));
        t5cof = 0.2 * (3.0 * d4 + 12.0 * c1 * d3 + 6.0 * d2 * d2 + 15.0 * c1sq * (2.0 * d2 + c1sq));

        // deepInit receives eosq, betao, aodp, theta2 and betao2 under its own parameter names.
        if ( tle.is_deep)
            deepInit( eosq, betao, aodp, theta2, betao2);
    }

    /**
     * Greenwich sidereal angle for a Julian date, from days since 1950 January 0.0 UT.
     */
    static final double thetag( double jd) {
        return fmod2p( 1.72944494 + 6.3003880987 * (jd - 2433281.5));
    }

    /**
     * pos and vel are overwritten in km and km/s, and the returned Rpt is new on each call. For
     * resonant deep-space sets, the call also moves the integrator state that the next call starts
     * from.
     */
    public XYZd compute( Calendar cal, XYZd pos, XYZd vel)
    {
        // Milliseconds become days and then a Julian date. tsince is the number of minutes from
        // the element epoch; for example, 0.25 days after epoch gives 360.
        double jd = cal.getTimeInMillis() / 86400000.0 + 2440587.5;
        double tsince = (jd - tle.epoch) * XMNPDA;

        // Secular gravity and atmospheric drag.
        double xmdf = tle.xmo + xmdot * tsince;
        // Mean anomaly, perigee and node advance linearly at the constructor's rates. Drag adds
        // the quadratic node term and the tempa, tempe and templ factors.
        double omgadf = tle.omegao + omgdot * tsince;
        double xnoddf = tle.xnodeo + xnodot * tsince;
        double tsq = tsince * tsince;
        double xnode = xnoddf + xnodcf * tsq;
        double tempa = 1.0 - c1 * tsince;
        double tempe = tle.bstar * c4 * tsince;
        double templ = t2cof * tsq;
        double a, e, xl, omega, xinc;
        if ( tle.is_deep) {
            // The slots follow deepSecular: M, ω, Ω, e, i, n. e and i start at 0 because
            // deepSecular rewrites them from the element set, and n stays xnodp unless the orbit
            // is resonant.
            double[] sec = { xmdf, omgadf, xnode, 0, 0, xnodp };
            deepSecular( sec, tsince);
            a = pow( XKE / sec[5], TOTHRD) * sqr( tempa);
            // The elements are reordered for deepPeriodic as e, i, ω, Ω, M, with tempe taken off e
            // and the templ term added to M.
            double[] per = { sec[3] - tempe, sec[4], sec[1], sec[2], sec[0] + xnodp * templ };
            deepPeriodic( per, tsince);
            e = per[0];
            xinc = per[1];
            omega = per[2];
            xnode = per[3];
            // This is the mean longitude M + ω + Ω, the same form the near-Earth branch builds.
            xl = per[4] + omega + xnode;
        } else {
            omega = omgadf;
            double xmp = xmdf;
            if ( !isimp) {
                double delomg = omgcof * tsince;
                // xmp gains exactly what omega loses, so xl is unchanged by delomg and delm; only
                // the position of perigee shifts.
                double delm = xmcof * (pow( 1.0 + eta * cos( xmdf), 3) - delmo);
                xmp = xmdf + delomg + delm;
                omega = omgadf - delomg - delm;
                double tcube = tsq * tsince;
                double tfour = tsince * tcube;
                tempa = tempa - d2 * tsq - d3 * tcube - d4 * tfour;
                tempe = tempe + tle.bstar * c5 * (sin( xmp) - sinmo);
                templ = templ + t3cof * tcube + tfour * (t4cof + tsince * t5cof);
            }
            a = aodp * sqr( tempa);
            e = tle.eo - tempe;
            xl = xmp + omega + xnode + xnodp * templ;
            xinc = tle.xincl;
        }
        // e must stay below 1 in magnitude here; otherwise sqrt returns NaN, which flows into the
        // later results.
        double beta = sqrt( 1.0 - e * e);
        // The mean motion is taken back from the decayed axis: a = 4 Earth radii gives XKE / 8.
        double xn = XKE / pow( a, 1.5);

        // Long period periodics.
        double axn = e * cos( omega);
        // axn and ayn are the components of the eccentricity vector, e cos ω and e sin ω, with the
        // long-period aynl added to ayn. xlt adds xll to the mean longitude.
        double temp = 1.0 / (a * beta * beta);
        double xll = temp * xlcof * axn;
        double aynl = temp * aycof;
        double xlt = xl + xll;
        double ayn = e * sin( omega) + aynl;

        // Kepler's equation.
        double capu = fmod2p( xlt - xnode);
        // capu is xlt minus the node, reduced to [0, 2π), and it seeds the iteration.
        double temp2 = capu, epw = capu;
        double sinepw = 0, cosepw = 0, temp3 = 0, temp4 = 0, temp5 = 0, temp6 = 0;
        // Newton's method on capu = E - axn sin E + ayn cos E: epw = E + f / f', with f' = 1 - axn
        // cos E - ayn sin E. The loop stops when a step moves at most E6A or after 10 passes.
        // temp3 to temp6 keep the products from the last pass, which were evaluated at the
        // estimate before the final step.
        for ( int n = 0; n < 10; n++) {
            sinepw = sin( temp2);
            cosepw = cos( temp2);
            temp3 = axn * sinepw;
            temp4 = ayn * cosepw;
            temp5 = axn * cosepw;
            temp6 = ayn * sinepw;
            epw = (capu - temp4 + temp3 - temp2) / (1.0 - temp5 - temp6) + temp2;
            if ( abs( epw - temp2) <= E6A) break;
            temp2 = epw;
        }

        // Short period preliminary quantities.
        double ecose = temp5 + temp6;
        // e cos E and e sin E come from those last-pass products.
        double esine = temp3 - temp4;
        double elsq = axn * axn + ayn * ayn;
        temp = 1.0 - elsq;
        // pl is the semi-latus rectum a(1 - e²) and r is the radius a(1 - e cos E). rdot and rfdot
        // are the radial and transverse speed terms in Earth radii per minute.
        double pl = a * temp;
        double r = a * (1.0 - ecose);
        double temp1 = 1.0 / r;
        double rdot = XKE * sqrt( a) * esine * temp1;
        double rfdot = XKE * sqrt( pl) * temp1;
        temp2 = a * temp1;
        double betal = sqrt( temp);
        temp3 = 1.0 / (1.0 + betal);
        double cosu = temp2 * (cosepw - axn + ayn * esine * temp3);
        double sinu = temp2 * (sinepw - ayn - axn * esine * temp3);
        // atan2 puts u in the right quadrant. The double-angle forms that follow reuse sinu and
        // cosu instead of calling sin and cos on 2u.
        double u = Math.atan2( sinu, cosu);
        double sin2u = 2.0 * sinu * cosu;
        double cos2u = 2.0 * cosu * cosu - 1.0;
        temp = 1.0 / pl;
        temp1 = CK2 * temp;
        temp2 = temp1 * temp;

        // Short periodics.
        double rk = r * (1.0 - 1.5 * temp2 * betal * x3thm1) + 0.5 * temp1 * x1mth2 * cos2u;
        // These are short-period corrections, scaled by CK2 / pl² (temp2) for radius, angle, node
        // and inclination, and by CK2 / pl (temp1) for both speed terms.
        double uk = u - 0.25 * temp2 * x7thm1 * sin2u;
        double xnodek = xnode + 1.5 * temp2 * cosio * sin2u;
        double xinck = xinc + 1.5 * temp2 * cosio * sinio * cos2u;
        double rdotk = rdot - xn * temp1 * x1mth2 * sin2u;
        double rfdotk = rfdot + xn * temp1 * (x1mth2 * cos2u + 1.5 * x3thm1);

        // Orientation vectors.
        double sinuk = sin( uk), cosuk = cos( uk);
        double sinik = sin( xinck), cosik = cos( xinck);
        double sinnok = sin( xnodek), cosnok = cos( xnodek);
        // U (ux, uy, uz) is the unit vector toward the satellite, and V (vx, vy, vz) is the
        // in-plane unit vector ahead of it. Position is rk·U and velocity is rdotk·U + rfdotk·V.
        double xmx = -sinnok * cosik;
        double xmy = cosnok * cosik;
        double ux = xmx * sinuk + cosnok * cosuk;
        double uy = xmy * sinuk + sinnok * cosuk;
        double uz = sinik * sinuk;
        double vx = xmx * cosuk - cosnok * sinuk;
        double vy = xmy * cosuk - sinnok * sinuk;
        double vz = sinik * cosuk;

        // kms converts Earth radii per minute to km/s: XKMPER · 1440 / 86400 = XKMPER / 60, which
        // is about 106.3 km/s per unit.
        double km = XKMPER / AE, kms = km * XMNPDA / 86400.0;
        pos.set( rk * ux * km, rk * uy * km, rk * uz * km);
        vel.set( (rdotk * ux + rfdotk * vx) * kms, (rdotk * uy + rfdotk * vy) * kms,
                (rdotk * uz + rfdotk * vz) * kms);

        // This is right ascension minus the Greenwich angle, both in radians, converted to
        // degrees. Because % keeps the sign, the two checks fold the result into (-180, 180]: 200
        // becomes -160 and -190 becomes 170.
        double lon = Math.toDegrees( Math.atan2( pos.getY(), pos.getX()) - thetag( jd)) % 360.0;
        if ( lon > 180.0) lon -= 360.0;
        if ( lon <= -180.0) lon += 360.0;
        XYZd rpt = new Rpt();
        // U is a unit vector, so uz is the sine of geocentric latitude, and asin puts the latitude
        // in [-90, 90] degrees.
        rpt.set( rk * km, Math.toDegrees( Math.asin( uz)), lon);
        return rpt;
    }

    /**
     * Deep-space initialisation: lunar and solar secular and periodic coefficients, and the
     * resonance terms for 12 hour and 24 hour orbits.
     */
    private void deepInit( double eqsq, double rteqsq, double ao, double cosq2, double bsq)
    {
        // The body loop must run before the resonance block, which reads ssl, ssg and ssh into
        // bfact.
        double eq = tle.eo, xnq = xnodp, aqnv = 1.0 / ao;
        double siniq = sinio, cosiq = cosio;
        double sinomo = sin( tle.omegao), cosomo = cos( tle.omegao);
        double sinq = sin( tle.xnodeo), cosq = cos( tle.xnodeo);
        // thgr is the sidereal angle at epoch; both xlamo and deepSecular measure from it.
        thgr = thetag( tle.epoch);

        double day = tle.epoch - 2433281.5 + 18261.5;
        double xnodce = 4.5236020 - 9.2422029E-4 * day;
        double stem = sin( xnodce), ctem = cos( xnodce);
        double zcosil = 0.91375164 - 0.03568096 * ctem;
        double zsinil = sqrt( 1.0 - zcosil * zcosil);
        double zsinhl = 0.089683511 * stem / zsinil;
        double zcoshl = sqrt( 1.0 - zsinhl * zsinhl);
        double c = 4.7199672 + 0.22997150 * day;
        double gam = 5.8351514 + 0.0019443680 * day;
        // zmol and zmos are starting phases that deepPeriodic advances at ZNL and ZNS per minute.
        zmol = fmod2p( c - gam);
        double zx = ZSINIS * stem / zsinil;
        double zy = zcoshl * ctem + ZCOSIS * zsinhl * stem;
        zx = gam + Math.atan2( zx, zy) - xnodce;
        double zcosgl = cos( zx), zsingl = sin( zx);
        zmos = fmod2p( 6.2565837 + 0.017201977 * day);

        // The solar terms, then the lunar terms, through the same formulae.
        for ( int body = 0; body < 2; body++) {
            // ee2 to xh3 are written on both passes, and the sun pass copies them into se2 to
            // sgh4. After the loop they therefore hold the lunar values, which deepPeriodic pairs
            // with the lunar phase.
            boolean sun = body == 0;
            double zcosg = sun ? ZCOSGS : zcosgl, zsing = sun ? ZSINGS : zsingl;
            double zcosi = sun ? ZCOSIS : zcosil, zsini = sun ? ZSINIS : zsinil;
            double zcosh = sun ? cosq : zcoshl * cosq + zsinhl * sinq;
            double zsinh = sun ? sinq : sinq * zcoshl - cosq * zsinhl;
            double cc = sun ? C1SS : C1L, zn = sun ? ZNS : ZNL, ze = sun ? ZES : ZEL;

            double a1 = zcosg * zcosh + zsing * zcosi * zsinh;
            double a3 = -zsing * zcosh + zcosg * zcosi * zsinh;
            double a7 = -zcosg * zsinh + zsing * zcosi * zcosh;
            double a8 = zsing * zsini;
            double a9 = zsing * zsinh + zcosg * zcosi * zcosh;
            double a10 = zcosg * zsini;
            double a2 = cosiq * a7 + siniq * a8;
            double a4 = cosiq * a9 + siniq * a10;
            double a5 = -siniq * a7 + cosiq * a8;
            double a6 = -siniq * a9 + cosiq * a10;
            double x1 = a1 * cosomo + a2 * sinomo;
            double x2 = a3 * cosomo + a4 * sinomo;
            double x3 = -a1 * sinomo + a2 * cosomo;
            double x4 = -a3 * sinomo + a4 * cosomo;
            double x5 = a5 * sinomo;
            double x6 = a6 * sinomo;
            double x7 = a5 * cosomo;
            double x8 = a6 * cosomo;
            double z31 = 12.0 * x1 * x1 - 3.0 * x3 * x3;
            double z32 = 24.0 * x1 * x2 - 6.0 * x3 * x4;
            double z33 = 12.0 * x2 * x2 - 3.0 * x4 * x4;
            double z1 = 3.0 * (a1 * a1 + a2 * a2) + z31 * eqsq;
            double z2 = 6.0 * (a1 * a3 + a2 * a4) + z32 * eqsq;
            double z3 = 3.0 * (a3 * a3 + a4 * a4) + z33 * eqsq;
            double z11 = -6.0 * a1 * a5 + eqsq * (-24.0 * x1 * x7 - 6.0 * x3 * x5);
            double z12 = -6.0 * (a1 * a6 + a3 * a5) + eqsq * (-24.0 * (x2 * x7 + x1 * x8) - 6.0 * (x3 * x6 + x4 * x5));
            double z13 = -6.0 * a3 * a6 + eqsq * (-24.0 * x2 * x8 - 6.0 * x4 * x6);
            double z21 = 6.0 * a2 * a5 + eqsq * (24.0 * x1 * x5 - 6.0 * x3 * x7);
            double z22 = 6.0 * (a4 * a5 + a2 * a6) + eqsq * (24.0 * (x2 * x5 + x1 * x6) - 6.0 * (x4 * x7 + x3 * x8));
            double z23 = 6.0 * a4 * a6 + eqsq * (24.0 * x2 * x6 - 6.0 * x4 * x8);
            z1 = z1 + z1 + bsq * z31;
            z2 = z2 + z2 + bsq * z32;
            z3 = z3 + z3 + bsq * z33;
            double s3 = cc / xnq;
            double s2 = -0.5 * s3 / rteqsq;
            double s4 = s3 * rteqsq;
            double s1 = -15.0 * eq * s4;
            double s5 = x1 * x3 + x2 * x4;
            double s6 = x2 * x3 + x1 * x4;
            double s7 = x2 * x4 - x1 * x3;
            double se = s1 * zn * s5;
            double si = s2 * zn * (z11 + z13);
            double sl = -zn * s3 * (z1 + z3 - 14.0 - 6.0 * eqsq);
            double sgh = s4 * zn * (z31 + z33 - 6.0);
            double sh = tle.xincl < 5.2359877E-2 ? 0.0 : -zn * s2 * (z21 + z23);
            ee2 = 2.0 * s1 * s6;
            e3 = 2.0 * s1 * s7;
            xi2 = 2.0 * s2 * z12;
            xi3 = 2.0 * s2 * (z13 - z11);
            xl2 = -2.0 * s3 * z2;
            xl3 = -2.0 * s3 * (z3 - z1);
            xl4 = -2.0 * s3 * (-21.0 - 9.0 * eqsq) * ze;
            xgh2 = 2.0 * s4 * z32;
            xgh3 = 2.0 * s4 * (z33 - z31);
            xgh4 = -18.0 * s4 * ze;
            xh2 = -2.0 * s2 * z22;
            xh3 = -2.0 * s2 * (z23 - z21);
            // The sun pass assigns and the moon pass adds, so the secular totals do not rely on
            // field defaults. Both passes divide the node term by sin i, and ssg takes off its cos
            // i share.
            if ( sun) {
                sse = se;
                ssi = si;
                ssl = sl;
                ssh = sh / siniq;
                ssg = sgh - cosiq * ssh;
                se2 = ee2; si2 = xi2; sl2 = xl2; sgh2 = xgh2; sh2 = xh2;
                se3 = e3; si3 = xi3; sl3 = xl3; sgh3 = xgh3; sh3 = xh3;
                sl4 = xl4; sgh4 = xgh4;
            } else {
                sse += se;
                ssi += si;
                ssl += sl;
                ssg += sgh - cosiq / siniq * sh;
                ssh += sh / siniq;
            }
        }

        // Geopotential resonance for 24 hour (synchronous) and 12 hour orbits.
        double bfact;
        // In the synchronous band both flags are set, and three harmonics, del1 to del3, drive
        // resonanceDots. del1 first holds the shared factor, which del2 and del3 use before del1
        // itself is scaled.
        if ( xnq < 0.0052359877 && xnq > 0.0034906585) {
            iresfl = isynfl = true;
            double g200 = 1.0 + eqsq * (-2.5 + 0.8125 * eqsq);
            double g310 = 1.0 + 2.0 * eqsq;
            double g300 = 1.0 + eqsq * (-6.0 + 6.60937 * eqsq);
            double f220 = 0.75 * (1.0 + cosiq) * (1.0 + cosiq);
            double f311 = 0.9375 * siniq * siniq * (1.0 + 3.0 * cosiq) - 0.75 * (1.0 + cosiq);
            double f330 = 1.875 * pow( 1.0 + cosiq, 3);
            del1 = 3.0 * xnq * xnq * aqnv * aqnv;
            del2 = 2.0 * del1 * f220 * g200 * Q22;
            del3 = 3.0 * del1 * f330 * g300 * Q33 * aqnv;
            del1 = del1 * f311 * g310 * Q31 * aqnv;
            fasx2 = 0.13130908;
            fasx4 = 2.8843198;
            fasx6 = 0.37448087;
            xlamo = tle.xmo + tle.xnodeo + tle.omegao - thgr;
            bfact = xmdot + omgdot + xnodot - THDT + ssl + ssg + ssh;
        } else if ( xnq >= 8.26E-3 && xnq <= 9.24E-3 && eq >= 0.5) {
            iresfl = true;
            double eoc = eq * eqsq;
            double g201 = -0.306 - (eq - 0.64) * 0.440;
            double g211, g310, g322, g410, g422, g520, g533, g521, g532;
            if ( eq <= 0.65) {
                g211 = 3.616 - 13.247 * eq + 16.290 * eqsq;
                g310 = -19.302 + 117.390 * eq - 228.419 * eqsq + 156.591 * eoc;
                g322 = -18.9068 + 109.7927 * eq - 214.6334 * eqsq + 146.5816 * eoc;
                g410 = -41.122 + 242.694 * eq - 471.094 * eqsq + 313.953 * eoc;
                g422 = -146.407 + 841.880 * eq - 1629.014 * eqsq + 1083.435 * eoc;
                g520 = -532.114 + 3017.977 * eq - 5740 * eqsq + 3708.276 * eoc;
            } else {
                g211 = -72.099 + 331.819 * eq - 508.738 * eqsq + 266.724 * eoc;
                g310 = -346.844 + 1582.851 * eq - 2415.925 * eqsq + 1246.113 * eoc;
                g322 = -342.585 + 1554.908 * eq - 2366.899 * eqsq + 1215.972 * eoc;
                g410 = -1052.797 + 4758.686 * eq - 7193.992 * eqsq + 3651.957 * eoc;
                g422 = -3581.69 + 16178.11 * eq - 24462.77 * eqsq + 12422.52 * eoc;
                g520 = eq > 0.715 ? -5149.66 + 29936.92 * eq - 54087.36 * eqsq + 31324.56 * eoc
                        : 1464.74 - 4664.75 * eq + 3763.64 * eqsq;
            }
            if ( eq < 0.7) {
                g533 = -919.2277 + 4988.61 * eq - 9064.77 * eqsq + 5542.21 * eoc;
                g521 = -822.71072 + 4568.6173 * eq - 8491.4146 * eqsq + 5337.524 * eoc;
                g532 = -853.666 + 4690.25 * eq - 8624.77 * eqsq + 5341.4 * eoc;
            } else {
                g533 = -37995.78 + 161616.52 * eq - 229838.2 * eqsq + 109377.94 * eoc;
                g521 = -51752.104 + 218913.95 * eq - 309468.16 * eqsq + 146349.42 * eoc;
                g532 = -40023.88 + 170470.89 * eq - 242699.48 * eqsq + 115605.82 * eoc;
            }
            double sini2 = siniq * siniq;
            double f220 = 0.75 * (1.0 + 2.0 * cosiq + cosq2);
            double f221 = 1.5 * sini2;
            double f321 = 1.875 * siniq * (1.0 - 2.0 * cosiq - 3.0 * cosq2);
            double f322 = -1.875 * siniq * (1.0 + 2.0 * cosiq - 3.0 * cosq2);
            double f441 = 35.0 * sini2 * f220;
            double f442 = 39.3750 * sini2 * sini2;
            double f522 = 9.84375 * siniq * (sini2 * (1.0 - 2.0 * cosiq - 5.0 * cosq2)
                    + 0.33333333 * (-2.0 + 4.0 * cosiq + 6.0 * cosq2));
            double f523 = siniq * (4.92187512 * sini2 * (-2.0 - 4.0 * cosiq + 10.0 * cosq2)
                    + 6.56250012 * (1.0 + 2.0 * cosiq - 3.0 * cosq2));
            double f542 = 29.53125 * siniq * (2.0 - 8.0 * cosiq + cosq2 * (-12.0 + 8.0 * cosiq + 10.0 * cosq2));
            double f543 = 29.53125 * siniq * (-2.0 - 8.0 * cosiq + cosq2 * (12.0 + 8.0 * cosiq - 10.0 * cosq2));
            double temp1 = 3.0 * xnq * xnq * aqnv * aqnv;
            double temp = temp1 * ROOT22;
            d2201 = temp * f220 * g201;
            d2211 = temp * f221 * g211;
            temp1 = temp1 * aqnv;
            temp = temp1 * ROOT32;
            d3210 = temp * f321 * g310;
            d3222 = temp * f322 * g322;
            temp1 = temp1 * aqnv;
            temp = 2.0 * temp1 * ROOT44;
            d4410 = temp * f441 * g410;
            d4422 = temp * f442 * g422;
            temp1 = temp1 * aqnv;
            temp = temp1 * ROOT52;
            d5220 = temp * f522 * g520;
            d5232 = temp * f523 * g532;
            temp = 2.0 * temp1 * ROOT54;
            d5421 = temp * f542 * g521;
            d5433 = temp * f543 * g533;
            // The 12-hour resonant angle counts the node and the sidereal angle twice, and bfact
            // matches this with a doubled node rate and Earth rate.
            xlamo = tle.xmo + tle.xnodeo + tle.xnodeo - thgr - thgr;
            bfact = xmdot + xnodot + xnodot - THDT - THDT + ssl + ssh + ssh;
        } else {
            // Outside both bands iresfl stays false, so deepSecular stops after the lunar-solar
            // secular terms.
            return;
        }
        // The integrator starts at epoch, and atime 0 also makes deepSecular restart on its first
        // call.
        xfact = bfact - xnq;
        xli = xlamo;
        xni = xnq;
        atime = 0.0;
    }

    /**
     * Deep-space secular effects and the resonance integration. In and out: mean anomaly,
     * argument of perigee, node, eccentricity, inclination and mean motion.
     */
    private void deepSecular( double[] el, double t)
    {
        // The lunar-solar drift is added first. For resonant orbits, λ and n are then integrated
        // in 720-minute steps, and a partial step finishes the span.
        el[0] += ssl * t;
        el[1] += ssg * t;
        el[2] += ssh * t;
        el[3] = tle.eo + sse * t;
        el[4] = tle.xincl + ssi * t;
        // A negative inclination is flipped, with the node turned by π and perigee by -π to
        // compensate.
        if ( el[4] < 0.0) {
            el[4] = -el[4];
            el[2] += PI;
            el[1] -= PI;
        }
        if ( !iresfl) return;

        // Restart from epoch when the integration has not begun or t lies on the other side.
        if ( atime == 0.0 || (t >= 0.0 && atime < 0.0) || (t < 0.0 && atime >= 0.0)
                || abs( t) < abs( atime)) {
            atime = 0.0;
            xni = xnodp;
            xli = xlamo;
        }
        // step2 is 720² / 2, the second-order Taylor factor, so each step adds rate·Δ +
        // derivative·Δ²/2.
        double stepp = 720.0, step2 = 259200.0;
        double delt = t > 0.0 ? stepp : -stepp;
        double[] dot = new double[3];
        // Example: t = 2000 takes steps to 720 and 1440, and the remaining ft = 560 is covered by
        // the Taylor terms below.
        while ( abs( t - atime) >= stepp) {
            resonanceDots( dot);
            xli = xli + dot[0] * delt + dot[1] * step2;
            xni = xni + dot[1] * delt + dot[2] * step2;
            atime = atime + delt;
        }
        double ft = t - atime;
        resonanceDots( dot);
        el[5] = xni + dot[1] * ft + dot[2] * ft * ft * 0.5;
        double xl = xli + dot[0] * ft + dot[1] * ft * ft * 0.5;
        // This turns the integrated resonant longitude back into a mean anomaly by removing the
        // node and sidereal terms that xlamo added.
        double temp = -el[2] + thgr + t * THDT;
        el[0] = isynfl ? xl - el[1] + temp : xl + temp + temp;
    }

    /**
     * The resonance rates at the integrator's state: dλ/dt, dn/dt and d²n/dt².
     */
    private void resonanceDots( double[] dot)
    {
        // dot[2] is multiplied by dλ/dt because the harmonics are functions of xli. In the 12-hour
        // case ω is advanced to atime, not to t.
        double xndot, xnddt;
        if ( isynfl) {
            xndot = del1 * sin( xli - fasx2) + del2 * sin( 2.0 * (xli - fasx4)) + del3 * sin( 3.0 * (xli - fasx6));
            xnddt = del1 * cos( xli - fasx2) + 2.0 * del2 * cos( 2.0 * (xli - fasx4))
                    + 3.0 * del3 * cos( 3.0 * (xli - fasx6));
        } else {
            double xomi = tle.omegao + omgdot * atime;
            double x2omi = xomi + xomi;
            double x2li = xli + xli;
            xndot = d2201 * sin( x2omi + xli - G22) + d2211 * sin( xli - G22) + d3210 * sin( xomi + xli - G32)
                    + d3222 * sin( -xomi + xli - G32) + d4410 * sin( x2omi + x2li - G44) + d4422 * sin( x2li - G44)
                    + d5220 * sin( xomi + xli - G52) + d5232 * sin( -xomi + xli - G52)
                    + d5421 * sin( xomi + x2li - G54) + d5433 * sin( -xomi + x2li - G54);
            xnddt = d2201 * cos( x2omi + xli - G22) + d2211 * cos( xli - G22) + d3210 * cos( xomi + xli - G32)
                    + d3222 * cos( -xomi + xli - G32) + d5220 * cos( xomi + xli - G52)
                    + d5232 * cos( -xomi + xli - G52) + 2.0 * (d4410 * cos( x2omi + x2li - G44)
                    + d4422 * cos( x2li - G44) + d5421 * cos( xomi + x2li - G54) + d5433 * cos( -xomi + x2li - G54));
        }
        double xldot = xni + xfact;
        dot[0] = xldot;
        dot[1] = xndot;
        dot[2] = xnddt * xldot;
    }

    /**
     * Lunar-solar periodics. In and out: eccentricity, inclination, argument of perigee, node and
     * mean anomaly.
     */
    private void deepPeriodic( double[] el, double t)
    {
        // The sun's phase is advanced from zmos and turned into zf by the first-order equation of
        // centre, 2e sin M. f2, f3 and sin zf weight the solar coefficients, the same is done for
        // the moon, and the sums are added to the elements.
        double sinis = sin( el[1]), cosis = cos( el[1]);
        double zm = zmos + ZNS * t;
        double zf = zm + 2.0 * ZES * sin( zm);
        double sinzf = sin( zf);
        double f2 = 0.5 * sinzf * sinzf - 0.25;
        double f3 = -0.5 * sinzf * cos( zf);
        double ses = se2 * f2 + se3 * f3;
        double sis = si2 * f2 + si3 * f3;
        double sls = sl2 * f2 + sl3 * f3 + sl4 * sinzf;
        double sghs = sgh2 * f2 + sgh3 * f3 + sgh4 * sinzf;
        double shs = sh2 * f2 + sh3 * f3;
        zm = zmol + ZNL * t;
        zf = zm + 2.0 * ZEL * sin( zm);
        sinzf = sin( zf);
        f2 = 0.5 * sinzf * sinzf - 0.25;
        f3 = -0.5 * sinzf * cos( zf);
        double pe = ses + ee2 * f2 + e3 * f3;
        double pinc = sis + xi2 * f2 + xi3 * f3;
        double pl = sls + xl2 * f2 + xl3 * f3 + xl4 * sinzf;
        double pgh = sghs + xgh2 * f2 + xgh3 * f3 + xgh4 * sinzf;
        double ph = shs + xh2 * f2 + xh3 * f3;
        el[1] += pinc;
        el[0] += pe;
        // The branch is chosen on the epoch inclination, not on the updated el[1].
        if ( tle.xincl >= 0.2) {
            ph = ph / sinio;
            pgh = pgh - cosio * ph;
            el[2] += pgh;
            el[3] += ph;
            el[4] += pl;
        } else {
            // Lyddane's modification for low inclinations.
            double sinok = sin( el[3]), cosok = cos( el[3]);
            // cosis and sinis were taken before el[1] changed. The node comes from atan2 on the
            // perturbed vector, and perigee is recovered from the longitude xls so that M + ω +
            // cos i · Ω stays consistent.
            double alfdp = sinis * sinok + ph * cosok + pinc * cosis * sinok;
            double betdp = sinis * cosok - ph * sinok + pinc * cosis * cosok;
            double xls = el[4] + el[2] + cosis * el[3] + pl + pgh - pinc * el[3] * sinis;
            el[3] = Math.atan2( alfdp, betdp);
            el[4] += pl;
            el[2] = xls - el[4] - cos( el[1]) * el[3];
        }
    }

    /**
     * The distance, latitude and longitude row that compute returns.
     */
    static final class Rpt implements XYZd
    {
        /**
         * compute builds a new instance on each call, so the returned row is separate from pos and
         * vel.
         */
        private double _x, _y, _z;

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
