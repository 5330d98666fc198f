package mil.bravinix.nrl.indi;

import java.io.IOException;
import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jmdns.JmDNS;

import mil.bravinix.nrl.indi.profile.Profile;

/**
 * Stand-in for the INDI discovery library, which is not published: it keeps the profile and hands
 * the advertising and querying on to a JmDNS bound to the given address (the standard mDNS group
 * and port; the profile's timings are not applied).
 */
public class INDI {

    private final Profile profile;
    private final JmDNS indi;

    public INDI(Profile profile, InetAddress bindAddr, String name) throws IOException {
        this.profile = profile;
        this.indi = JmDNS.create(bindAddr, name);
    }

    public JmDNS getIndi() {
        return indi;
    }

    public Profile getProfile() {
        return profile;
    }

    /**
     * Sets the level of the INDI and JmDNS loggers, or turns them off.
     */
    public void setLog(boolean enabled, Level level) {
        Level to = enabled && level != null ? level : Level.OFF;
        Logger.getLogger(INDI.class.getPackage().getName()).setLevel(to);
        Logger.getLogger(JmDNS.class.getPackage().getName()).setLevel(to);
    }
}
