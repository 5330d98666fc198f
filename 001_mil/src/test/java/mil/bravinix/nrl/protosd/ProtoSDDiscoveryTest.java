/*
 * Runs ProtoSD as separate processes over mDNS on the loopback interface and checks each command
 * line job by the lines it prints: register, browse, look up, proxy register, the sync file and
 * the usage output. Each test starts a registrar and then one or more browsers, and it waits with
 * a regular expression for the lines each process prints. The Started rule stops every process
 * after the test, and one test stops its registrar early to check the shutdown path. The last test
 * runs the mains of two other classes and checks their printed output.
 */
package mil.bravinix.nrl.protosd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ProtoSD's command line jobs over mDNS: processes that register, browse and look up on the
 * loopback interface (the tests run in a loopback-only network namespace, see the README).
 */
public class ProtoSDDiscoveryTest {

    /**
     * The longest wait, in milliseconds, for any awaited line, exit or file content.
     */
    static final long WAIT = 30000;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Rule
    public ProtoSDProcess.Started started = new ProtoSDProcess.Started();

    ProtoSDProcess start(String... args) throws Exception {
        return started.start(tmp.getRoot(), ProtoSD.class, args);
    }

    @Test
    public void registerThenBrowseResolvesTheServiceAndWritesTheServicesFile() throws Exception {
        // The registrar gets two TXT pairs, and the browser must later print the second one on its
        // resolved line.
        ProtoSDProcess registrar = start("-i", "lo", "-R", "Printer", "_x._tcp", "local", "8080", "k=v", "k2=v2");
        assertTrue(registrar.output(), registrar.await("Service Printer is registered", WAIT));
        ProtoSDProcess browser = start("-i", "lo", "-B", "_x._tcp", "local");
        // A browser prints the service as discovered before it prints it as resolved. The resolved
        // line gives the name, qualified type and domain, then an address followed by /port, then
        // the TXT pairs.
        assertTrue(browser.output(), browser.await("Discovered Service: Printer\\._x\\._tcp\\.local\\.", WAIT));
        assertTrue(browser.output(), browser.await("Resolved Service\\(\\d+\\): Printer,_x\\._tcp\\.local\\.,local, .*/8080 .*k2=v2", WAIT));
        // -i lo names the interface, and so the services file
        File services = new File(tmp.getRoot(), "config/" + java.net.InetAddress.getLocalHost().getHostName() + "-lo.services");
        String text = "";
        // the file is rewritten (emptied, then written) after each resolution
        for (long end = System.currentTimeMillis() + WAIT; !text.contains("\"name\":\"Printer\"") && System.currentTimeMillis() < end; Thread.sleep(200)) {
            text = services.exists() ? Files.readString(services.toPath()) : "";
        }
        // Values are written as JSON strings, so even the port appears in quotes.
        assertTrue(text, text.contains("\"name\":\"Printer\""));
        assertTrue(text, text.contains("\"port\":\"8080\""));
    }

    @Test
    public void browseWithoutValuesBrowsesHttpAndLookupResolvesTheNamedService() throws Exception {
        // The registrar is not kept in a variable, but the rule still stops it after the test.
        start("-i", "lo", "-R", "Web", "_http._tcp", "local", "80");
        // With no values, -B browses _http._tcp in the local domain, as the awaited "Browsing for"
        // line shows.
        ProtoSDProcess browser = start("-i", "lo", "-B");
        // -L takes a name, a type and a domain, and resolves only the service with that name.
        ProtoSDProcess lookup = start("-i", "lo", "-L", "Web", "_http._tcp", "local");
        assertTrue(browser.output(), browser.await("Browsing for \\.\\.\\._http\\._tcp local", WAIT));
        assertTrue(browser.output(), browser.await("Resolved Service\\(\\d+\\): Web,_http\\._tcp\\.local\\.", WAIT));
        assertTrue(lookup.output(), lookup.await("Looking for services named Web with type _http\\._tcp in domain local", WAIT));
        assertTrue(lookup.output(), lookup.await("Resolved Service\\(\\d+\\): Web,_http\\._tcp\\.local\\.", WAIT));
    }

    @Test
    public void proxyRegisterAdvertisesTheMulticastEndpoint() throws Exception {
        // A proxy registration takes name, type, domain, port, host, a multicast address and TXT
        // pairs. The browser below must see the multicast address with the port, not the host.
        ProtoSDProcess proxy = start("-i", "lo", "-P", "Feed", "_x._udp", "local", "8080", "localhost", "224.5.6.7", "a=b");
        assertTrue(proxy.output(), proxy.await("Service Feed is registered", WAIT));
        ProtoSDProcess browser = start("-i", "lo", "-B", "_x._udp", "local");
        assertTrue(browser.output(), browser.await("Resolved Service\\(\\d+\\): Feed,_x\\._udp\\.local\\.,local, 224\\.5\\.6\\.7/8080.*a=b", WAIT));

        // A unicast address is refused with a message and the usage text, but the process still
        // ends with status 0.
        ProtoSDProcess unicast = start("-i", "lo", "-P", "Bad", "_x._udp", "local", "8080", "localhost", "127.0.0.1");
        assertEquals(0, unicast.exitValue(WAIT));
        assertTrue(unicast.output(), unicast.output().contains("Proxy can only be used for multicast address"));
        assertTrue(unicast.output(), unicast.output().contains("Usage: ProtoSD"));
    }

    @Test
    public void ctrlCUnregistersTheServicesAndRemovesTheSyncFile() throws Exception {
        File sync = new File(tmp.getRoot(), "sync");
        // With -sync, registration waits until the given file exists. With -l WARNING, INFO log
        // lines are not printed.
        ProtoSDProcess registrar = start("-i", "lo", "-l", "WARNING", "-sync", sync.getPath(), "-R", "Gone", "_y._tcp", "local", "9000");
        ProtoSDProcess browser = start("-i", "lo", "-B", "_y._tcp", "local");
        // Gives the registrar two seconds, so that its not having registered yet shows that it is
        // waiting, not just slow.
        Thread.sleep(2000);
        assertFalse("waits for the sync file", registrar.output().contains("is registered"));
        // createNewFile must return true, so the file did not exist before this point.
        assertTrue(sync.createNewFile());
        assertTrue(registrar.output(), registrar.await("Service Gone is registered", WAIT));
        assertTrue(browser.output(), browser.await("Resolved Service\\(\\d+\\): Gone", WAIT));
        assertFalse("-l WARNING hides INFO lines:\n" + registrar.output(), registrar.output().contains("INFO: JmDNS registering"));

        // stop() sends a plain termination, so the shutdown hook runs: it prints the exit line,
        // deletes the sync file and unregisters the service, which the browser reports as removed.
        registrar.stop();
        assertTrue(registrar.output(), registrar.output().contains("Exiting ProtoSD"));
        assertFalse(sync.exists());
        assertTrue(browser.output(), browser.await("Removed Service\\(\\d+\\): Gone\\._y\\._tcp\\.local\\.", WAIT));
    }

    @Test
    public void unknownOptionOrNoActionPrintsTheUsage() throws Exception {
        // An unknown option prints an error and the option list, then ends with status 0.
        ProtoSDProcess unknown = start("-B", "-nosuch");
        assertEquals(0, unknown.exitValue(WAIT));
        assertTrue(unknown.output(), unknown.output().contains("ERROR: Unknown option -nosuch"));
        assertTrue(unknown.output(), unknown.output().contains("-B, -browse"));

        // Naming an interface without any job prints the usage and ends with status 0.
        ProtoSDProcess none = start("-i", "lo");
        assertEquals(0, none.exitValue(WAIT));
        assertTrue(none.output(), none.output().contains("Usage: ProtoSD"));
    }

    @Test
    public void networkInterfaceAndTxtFieldMainsPrintTheirOutput() throws Exception {
        // Runs ProtoNetworkInterface's main with no arguments. Its whole output must be one line
        // with the host and the interface name/IPv4 address.
        ProtoSDProcess net = new ProtoSDProcess(tmp.getRoot(), mil.bravinix.nrl.protosd.config.ProtoNetworkInterface.class);
        assertEquals(0, net.exitValue(WAIT));
        assertTrue(net.output(), net.output().matches("(?s)Net Config: Host=.*, net interface \\(name/addr\\)=\\w+/[\\d.]+\\s*"));

        // MDNSTxtField's main prints exactly three lines, and each must hold the same three pairs,
        // values with spaces included.
        ProtoSDProcess txt = new ProtoSDProcess(tmp.getRoot(), mil.bravinix.nrl.protosd.api.MDNSTxtField.class);
        assertEquals(0, txt.exitValue(WAIT));
        String[] lines = txt.output().trim().split("\n");
        assertEquals(3, lines.length);
        for (String line : lines) {
            assertTrue(line, line.contains("harry=sally") && line.contains("when=the cold wind blows")
                    && line.contains("doors=band that wrote people are strange"));
        }
    }
}
