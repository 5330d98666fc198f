/*
 * Tests watcher mode in two ways. In the first test, a Persistence object writes service lists
 * into a temporary protosd.home, and the WatcherServiceCache built by "-w" must tell its listener
 * about each change. In the second, three child processes share one home: one registers services,
 * one browses and one watches. The watcher's web interface must show services registered on the
 * command line and by POST, and must drop a deleted one. The helpers get, await and freePort fetch
 * a page, poll with a time limit and pick a port.
 */
package mil.bravinix.nrl.protosd.servicecache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import mil.bravinix.nrl.protosd.ProtoSD;
import mil.bravinix.nrl.protosd.ProtoSDProcess;
import mil.bravinix.nrl.protosd.api.MDNSTxtField;
import mil.bravinix.nrl.protosd.api.ServiceInfoEndpoint;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Watcher mode: a service list read from the .services files that browsing processes write.
 */
public class WatcherServiceCacheTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void picksUpWhatPersistenceWritesAndTellsItsListener() throws Exception {
        // The property is set before ProtoSD is built, so the watcher and the Persistence below
        // both use this test's temporary folder as home.
        System.setProperty("protosd.home", tmp.getRoot().getPath());
        // With "-w", getServiceCache is expected to return a WatcherServiceCache, as the next
        // assertion checks.
        ProtoSD watcher = new ProtoSD(new String[] { "-i", "lo", "-w", "100" });
        ServiceCache cache = watcher.getServiceCache();
        assertTrue(cache instanceof WatcherServiceCache);
        // The queue collects each cache handed to the listener. The 10-second poll below gives
        // null if no change arrives, which fails the equality check.
        LinkedBlockingQueue<ServiceCache> changes = new LinkedBlockingQueue<ServiceCache>();
        cache.addServicesChangedListener(changes::add);

        ServiceInfoEndpoint printer = new ServiceInfoEndpoint(watcher, "Printer", "_ipp._tcp", "local", 631,
                new MDNSTxtField("paper=a4"));
        Persistence persistence = new Persistence(watcher);
        // Writing a one-element list is the change the watcher must notice, and the listener must
        // receive the same cache instance.
        persistence.update(new ServiceInfoEndpoint[] { printer });
        assertEquals(cache, changes.poll(10, TimeUnit.SECONDS));
        // The entry is read back through the watched files, so the name, port and TXT value "a4"
        // check that these fields survive the round trip.
        ServiceInfoEndpoint[] found = cache.getServiceInfoList();
        assertEquals(1, found.length);
        assertEquals("Printer", found[0].getServiceName());
        assertEquals(631, found[0].getPort());
        assertEquals("a4", found[0].getTxtField().getValueFor("paper"));

        // An empty array must also count as a change and must leave an empty list instead of
        // keeping the old entry.
        persistence.update(new ServiceInfoEndpoint[0]);
        assertEquals(cache, changes.poll(10, TimeUnit.SECONDS));
        assertEquals(0, cache.getServiceInfoList().length);
        cache.cleanUp();
    }

    /**
     * Reads the whole body as UTF-8. A refused connection or an HTTP error status comes out as an
     * IOException from openStream.
     */
    static String get(String url) throws Exception {
        return new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Fetches url every 500 ms for up to 40 seconds until "contains part" equals present, then
     * returns true; on timeout it returns false. An IOException counts as "not yet". With present
     * false, it waits until the text disappears.
     */
    static boolean await(String url, String part, boolean present) throws Exception {
        long end = System.currentTimeMillis() + 40000;
        while (System.currentTimeMillis() < end) {
            try {
                if (get(url).contains(part) == present) {
                    return true;
                }
            } catch (java.io.IOException e) {
                // the web interface is still starting
            }
            Thread.sleep(500);
        }
        return false;
    }

    /**
     * Binding port 0 lets the system choose a free port. The socket is closed when the try block
     * ends, so a child process can then bind that port.
     */
    static int freePort() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    @Test
    public void watcherStartShowsTheServicesOfOtherProcesses() throws Exception {
        File home = tmp.getRoot();
        int portA = freePort(), portC = freePort();
        // A registers One from its command line and Two through its web interface.
        ProtoSDProcess a = ProtoSDProcess.protoSD(home, "-i", "lo", "-gui", "lo", String.valueOf(portA),
                "-R", "One", "_w._tcp", "local", "8001");
        // This process browses _w._tcp in the shared home; the class comment says browsing
        // processes write the .services files that the watcher reads.
        ProtoSDProcess browser = ProtoSDProcess.protoSD(home, "-i", "lo", "-B", "_w._tcp", "local");
        ProtoSDProcess watcher = ProtoSDProcess.protoSD(home, "-i", "lo", "-w", "x", "-gui", "lo", String.valueOf(portC));
        try {
            String baseA = "http://127.0.0.1:" + portA, base = "http://127.0.0.1:" + portC;
            // The "Format" help text from A's API shows that A's web interface is up. A's output
            // is the failure message.
            assertTrue(a.output(), await(baseA + "/api/services", "Format", true));
            // POSTs a JSON registration of Two, with its port as a string, to A; 200 means it was
            // accepted.
            HttpURLConnection post = (HttpURLConnection) new URL(baseA + "/api/services/1").openConnection();
            post.setRequestMethod("POST");
            post.setDoOutput(true);
            post.setRequestProperty("Content-Type", "application/json");
            post.getOutputStream().write("{\"name\":\"Two\",\"type\":\"_w._tcp\",\"domain\":\"local\",\"port\":\"8002\"}".getBytes());
            assertEquals(200, post.getResponseCode());

            // Two is awaited first because it is registered last; One is then expected as well.
            // detail gives One's port, 8001.
            assertTrue(watcher.output(), await(base + "/api/services/1/list", "\"name\":\"Two\"", true));
            assertTrue(await(base + "/api/services/1/list", "\"name\":\"One\"", true));
            String detail = get(base + "/api/services/1/detail");
            assertTrue(detail, detail.contains("\"port\":\"8001\""));
            // Tree node ids are the full service name followed by "@".
            assertTrue(get(base + "/ajax/jstree/async").contains("One._w._tcp.local.@"));
            assertTrue(get(base + "/api/sds").contains("\"Operating_Mode\":\"[PASSIVE]\""));

            // Deleting index 0 on A is expected to remove One. The wait for One to vanish,
            // followed by the check that Two remains, shows the watcher drops only the removed
            // entry.
            HttpURLConnection delete = (HttpURLConnection) new URL(baseA + "/api/services/0").openConnection();
            delete.setRequestMethod("DELETE");
            assertEquals(200, delete.getResponseCode());
            assertTrue(await(base + "/api/services/1/list", "\"name\":\"One\"", false));
            assertTrue(get(base + "/api/services/1/list").contains("\"name\":\"Two\""));
        } finally {
            // Stopping the processes in finally runs even when an assertion fails.
            for (ProtoSDProcess p : new ProtoSDProcess[] { a, browser, watcher }) {
                p.stop();
            }
        }
    }
}
