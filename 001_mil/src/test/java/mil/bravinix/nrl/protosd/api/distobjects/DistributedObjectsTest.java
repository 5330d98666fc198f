/*
 * Checks distributed objects end to end with the JSON media example, run as a server process and a
 * client process, and checks the multicast address pool through its main and through direct calls.
 * MulticastRange is tested for its size arithmetic, its equality and the inputs it rejects.
 * Processes here are not tracked by a rule, so each test stops or waits out its own processes.
 */
package mil.bravinix.nrl.protosd.api.distobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import mil.bravinix.nrl.protosd.ProtoSD;
import mil.bravinix.nrl.protosd.ProtoSDProcess;
import mil.bravinix.nrl.protosd.api.distobjects.example.JSONMediaAPI;
import mil.bravinix.nrl.protosd.api.distobjects.example.JSONVideoExample;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Distributed objects: the JSON media example over two processes (loopback network namespace,
 * see the README), the multicast address pool and its ranges.
 */
public class DistributedObjectsTest {

    /**
     * A fresh home folder for every process started in a test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void jsonVideoClientFindsTheServersAdvertsAndQueriesThem() throws Exception {
        // The server is stopped in the finally block, since no rule tracks it.
        ProtoSDProcess server = new ProtoSDProcess(tmp.getRoot(), JSONVideoExample.class, "Server");
        try {
            // The client starts only after the server has registered London, so the adverts are
            // there to be found.
            assertTrue(server.output(), server.await("Registered Service name London", 60000));
            ProtoSDProcess client = new ProtoSDProcess(tmp.getRoot(), JSONVideoExample.class, "Client");
            // The client runs its queries and ends by itself, and it must end with status 0 within
            // 60 s.
            assertEquals(client.output(), 0, client.exitValue(60000));
            String out = client.output();
            assertTrue(out, out.contains("Service Added : London") && out.contains("Service Added : New York"));
            // Cuts the output at the headings the client prints. If either heading is missing,
            // indexOf gives -1 and substring throws, which fails the test.
            String london = out.substring(out.indexOf("Query Result for Adverts near London"), out.indexOf("Query for anything"));
            String all = out.substring(out.indexOf("Query for anything"));
            // the matches are printed one a line; log lines may come between them
            assertTrue(london, london.contains("\nLondon,_protosdmedia._udp.local.") && !london.contains("\nNew York,_protosdmedia"));
            // The open query must match both adverts, while the London query above matches only
            // London.
            assertTrue(all, all.contains("\nLondon,_protosdmedia._udp.local.") && all.contains("\nNew York,_protosdmedia._udp.local."));
        } finally {
            server.stop();
        }
    }

    @Test
    public void poolMainGivesEachRoomTheSameAddressInEveryRun() throws Exception {
        String[] outputs = new String[2];
        // Two runs in separate JVMs must print the same output, so a room's address depends only
        // on its name and the pool.
        for (int run = 0; run < 2; run++) {
            ProtoSDProcess pool = new ProtoSDProcess(tmp.getRoot(), MulticastAddressPool.class, "room1", "room2");
            assertEquals(0, pool.exitValue(30000));
            outputs[run] = pool.output();
        }
        assertEquals(outputs[0], outputs[1]);
        assertTrue(outputs[0], outputs[0].matches("(?s).*room1 -> /224\\.0\\.0\\.([1-9]|1\\d|20):5250.*"));
        ProtoSDProcess ranged = new ProtoSDProcess(tmp.getRoot(), MulticastAddressPool.class, "room1", "addr", "239.1.1.1-239.1.1.4");
        assertEquals(0, ranged.exitValue(30000));
        assertTrue(ranged.output(), ranged.output().matches("(?s).*room1 -> /239\\.1\\.1\\.[1-4]:5250.*"));
    }

    @Test
    public void rangesCountTheirAddressesAndRejectUnicast() throws Exception {
        MulticastRange range = new MulticastRange("224.0.0.250-224.0.1.3");
        assertEquals(10, range.getSpaceSize());
        assertEquals(InetAddress.getByName("224.0.0.250"), range.getAddressByIndex(0));
        assertEquals(InetAddress.getByName("224.0.1.3"), range.getAddressByIndex(9));
        // A single address with no '-' is a range of size 1.
        assertEquals(1, new MulticastRange("239.1.1.1").getSpaceSize());
        // Equality and hash code follow the two bounds, so equal text gives equal ranges, and one
        // different bound does not.
        assertEquals(range, new MulticastRange("224.0.0.250-224.0.1.3"));
        assertEquals(range.hashCode(), new MulticastRange("224.0.0.250-224.0.1.3").hashCode());
        assertNotEquals(range, new MulticastRange("224.0.0.250-224.0.1.4"));
        // A unicast start, a unicast end and a start above the end are all refused with
        // NotAMulticastAddress.
        for (String bad : new String[] { "10.0.0.1-224.0.0.2", "224.0.0.1-10.0.0.2", "224.0.0.9-224.0.0.1" }) {
            try {
                new MulticastRange(bad);
                fail(bad);
            } catch (NotAMulticastAddress e) {
                // expected
            }
        }
    }

    @Test
    public void poolIndicesAtARangeBoundaryFallInTheNextRange() throws Exception {
        // two ranges, far apart: an index equal to the first one's size must not run past its end
        for (int i = 0; i < 60; i++) {
            InetSocketAddress address = MulticastAddressPool.getMulticastAddress(null, "room" + i, "239.1.1.1-239.1.1.2,239.9.9.9");
            String host = address.getAddress().getHostAddress();
            assertTrue("room" + i + " -> " + host, host.equals("239.1.1.1") || host.equals("239.1.1.2") || host.equals("239.9.9.9"));
        }
    }

    @Test
    public void factoryKeepsThePropertyValuesGivenWithAProtoSD() throws Exception {
        // Sets the home in this JVM, because this ProtoSD is built in-process rather than started
        // as a process.
        System.setProperty("protosd.home", tmp.getRoot().getPath());
        ProtoSD protoSD = new ProtoSD(new String[] { "-i", "lo", "-B", "_protosdmedia._udp", "local" });
        SDPropertyValues values = new SDPropertyValues();
        values.setDomain("local");
        // The created object must hold the very SDPropertyValues instance passed in, not a copy.
        SDObject media = SDObjectFactory.create(protoSD, values, JSONMediaAPI.class);
        assertSame(values, media.getSDPropertyValues());
    }
}
