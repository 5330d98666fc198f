/*
 * Starts ProtoSD processes with -indi options to check discovery over INDI and the errors and help
 * for its parameters, and also calls INDIConfiguration.configINDI directly to check how the
 * key/value pairs fill in a profile. Every process runs with the temporary folder as its home and
 * is registered with the Started rule, which ends each one as Ctrl-C would after the test.
 * Browsers are started only after the registrar reports its service.
 */
package mil.bravinix.nrl.protosd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import mil.bravinix.nrl.protosd.api.imp.INDIConfiguration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Discovery over INDI (the stand-in library in stubs/), through ProtoSD's start, and the parsing
 * of the -indi pairs into a profile.
 */
public class IndiTest {

    /**
     * The longest wait, in milliseconds, for any awaited line or process exit.
     */
    static final long WAIT = 30000;

    /**
     * A fresh folder for each test, which is passed to every process as its ProtoSD home.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Collects every process started through start() and stops each one after the test, even when
     * an assertion fails.
     */
    @Rule
    public ProtoSDProcess.Started started = new ProtoSDProcess.Started();

    ProtoSDProcess start(String... args) throws Exception {
        return started.start(tmp.getRoot(), ProtoSD.class, args);
    }

    @Test
    public void reactiveAndOpportunisticBrowsersResolveAProactiveAdvert() throws Exception {
        // The proactive registrar advertises a service with a ServAddr TXT pair, and ttl and rai
        // are in milliseconds, so one second each.
        ProtoSDProcess registrar = start("-i", "lo", "-R", "VoIP", "_normvoip._udp", "local", "8888",
                "ServAddr=224.5.6.7", "-indi", "mode=proactive", "ttl=1000", "rai=1000");
        assertTrue(registrar.output(), registrar.await("Service VoIP is registered", WAIT));
        // Two browsers with different modes: reactive with a list of query intervals, and oppcache
        // with swi=100. Both must resolve the same advert.
        ProtoSDProcess reactive = start("-i", "lo", "-B", "_normvoip._udp", "local", "-indi", "mode=reactive", "cqi=0,100,200");
        ProtoSDProcess oppcache = start("-i", "lo", "-B", "_normvoip._udp", "local", "-indi", "mode=oppcache", "swi=100");
        for (ProtoSDProcess browser : new ProtoSDProcess[] { reactive, oppcache }) {
            // The resolved line must show the name, the qualified type, the domain, an address
            // ending in /8888, the INDI discovery system and the advertised ServAddr pair.
            assertTrue(browser.output(), browser.await(
                    "Resolved Service\\(\\d+\\): VoIP,_normvoip\\._udp\\.local\\.,local, .*/8888 .*DiscoverySystem=INDI.*ServAddr=224\\.5\\.6\\.7", WAIT));
        }
    }

    @Test
    public void aPairWithoutEqualsOrAnUnknownModeEndsWithItsMessage() throws Exception {
        // "-B" takes no values here, and "mode" has no '=', so the process ends with status 1 and
        // the quoted pair in the message.
        ProtoSDProcess p = start("-i", "lo", "-B", "-indi", "mode");
        assertEquals(1, p.exitValue(WAIT));
        assertTrue(p.output(), p.output().contains("Fatal: Invalid format for INDI profile : [mode]"));
        // A well-formed pair with an unknown mode also ends with status 1. The expected text is
        // matched exactly as the program prints it.
        ProtoSDProcess mode = start("-i", "lo", "-B", "-indi", "mode=bogus");
        assertEquals(1, mode.exitValue(WAIT));
        assertTrue(mode.output(), mode.output().contains("Invalide Mode: bogus"));
    }

    @Test
    public void indiHelpPrintsTheParametersAndExamples() throws Exception {
        // The help option ends with status 0 and lists every tunable key together with a sample
        // command line.
        ProtoSDProcess p = start("-indihelp");
        assertEquals(0, p.exitValue(WAIT));
        for (String expected : new String[] { "cqi=", "ttl=", "rai=", "numra=", "sci=", "numscm=", "port=",
                "-indi mode=reactive cqi=0,1000,2000" }) {
            assertTrue(p.output(), p.output().contains(expected));
        }
    }

    /**
     * Builds the Properties that configINDI reads. Each pair must contain '=', or the [1] lookup
     * throws, and a value is kept only up to a second '=', if there is one.
     */
    static INDIConfiguration configure(String... pairs) {
        Properties keyvals = new Properties();
        for (String pair : pairs) {
            keyvals.put(pair.split("=")[0], pair.split("=")[1]);
        }
        INDIConfiguration config = new INDIConfiguration();
        config.configINDI(keyvals);
        return config;
    }

    @Test
    public void configIndiBuildsTheProfileFromThePairs() {
        // Every key is given, so each getter reflects a parsed value: cqi becomes the long array
        // {0, 100, 200}, and the "true" strings become booleans.
        INDIConfiguration reactive = configure("mode=reactive", "cqi=0,100,200", "ttl=1000", "rai=500",
                "numra=3", "sci=10", "numscm=2", "port=6868", "loopback=true", "duplicates=true");
        assertEquals("Reactive", reactive.getProfile().getName());
        assertArrayEquals(new long[] { 0, 100, 200 }, reactive.getCqi());
        assertEquals(1000, reactive.getTtl());
        assertEquals(500, reactive.getRai());
        assertEquals(3, reactive.getNumra());
        assertEquals(10, reactive.getSci());
        assertEquals(2, reactive.getNumscm());
        assertEquals(6868, reactive.getPort());
        assertTrue(reactive.isLoopback());
        assertTrue(reactive.isDuplicates());

        // The oppcache mode gives the profile name "Opportunistic Cache".
        INDIConfiguration oppcache = configure("mode=oppcache", "swi=100");
        assertEquals("Opportunistic Cache", oppcache.getProfile().getName());
        // the profile names read back as their modes
        assertEquals(INDIConfiguration.Mode.REACTIVE, INDIConfiguration.getModeFromString(reactive.getProfileName()));
        assertEquals(INDIConfiguration.Mode.OPPCACHE, INDIConfiguration.getModeFromString(oppcache.getProfileName()));

        // without a mode: proactive, with its own lifetime and readvertisement defaults
        INDIConfiguration proactive = configure("numscm=0");
        assertEquals("Proactive", proactive.getProfile().getName());
        assertEquals(60000, proactive.getTtl());
        assertEquals(2000, proactive.getRai());
        // A zero numscm is stored as given rather than replaced by a default.
        assertEquals(0, proactive.getNumscm());
    }
}
