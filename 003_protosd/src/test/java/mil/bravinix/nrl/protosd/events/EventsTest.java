/*
 * Tests ProtoSD's events, ping, advert generation, timers, packet capture and run analysis. Most
 * tests launch a main as a child process through the ProtoSDProcess.Started rule, passing it the
 * test's temporary folder. They then poll the files written under /tmp/protosd-current with
 * regexes until a match or a 30-second timeout. send puts raw datagrams on the mDNS group and
 * port, so listeners see traffic they did not produce. run writes a synthetic 20-second run whose
 * numbers fix the results checked by analysisRules and parseRunAnalysesARunDirectory. The
 * remaining checks call EventCollection, the parsers and TimeRangeEvents in this JVM.
 */
package mil.bravinix.nrl.protosd.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import mil.bravinix.nrl.protosd.ProtoSDProcess;
import mil.bravinix.nrl.protosd.events.parsing.AnalysisResult;
import mil.bravinix.nrl.protosd.events.parsing.ParseRun;
import mil.bravinix.nrl.protosd.events.parsing.PingParser;
import mil.bravinix.nrl.protosd.events.parsing.ServiceEventParser;
import mil.bravinix.nrl.protosd.events.parsing.TimeRange;
import mil.bravinix.nrl.protosd.events.parsing.TimeRangeEvents;
import mil.bravinix.nrl.protosd.events.timers.PoissonDistribution;
import mil.bravinix.nrl.protosd.events.timers.SingleTimer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Events, pings, advert generation, timers, tcpdump capture and run analysis, each through its
 * start (the event files are in /tmp/protosd-current; loopback network namespace, see the README).
 */
public class EventsTest {

    /**
     * One timeout in milliseconds, used both for polling files and for waiting on child processes.
     */
    static final long WAIT = 30000;
    /**
     * A fixed directory shared by every process and test, so files can hold lines left by earlier
     * steps.
     */
    static final File EVENTS = new File("/tmp/protosd-current");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Rule
    public ProtoSDProcess.Started started = new ProtoSDProcess.Started();

    ProtoSDProcess start(Class<?> main, String... args) throws Exception {
        return started.start(tmp.getRoot(), main, args);
    }

    /** A DNS query with id 4660, whose first four bytes read as 305397760. */
    static final byte[] QUERY = { 0x12, 0x34, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 1, 'x', 5, 'l', 'o', 'c', 'a', 'l', 0, 0, 1, 0, 1 };

    static void send(byte[]... datagrams) throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            for (byte[] data : datagrams) {
                socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("224.0.0.251"), 5353));
            }
        }
    }

    static String read(String name) throws Exception {
        File file = new File(EVENTS, name);
        // A missing file reads as empty, so await can poll before the writer has created it.
        return file.exists() ? Files.readString(file.toPath()) : "";
    }

    /**
     * Matching uses find, so a match anywhere in the file counts. The file is reread every 200 ms
     * until WAIT elapses, and false is returned on timeout so the caller's assertTrue fails.
     */
    static boolean await(String name, String regex) throws Exception {
        long end = System.currentTimeMillis() + WAIT;
        while (System.currentTimeMillis() < end) {
            if (java.util.regex.Pattern.compile(regex).matcher(read(name)).find()) {
                return true;
            }
            Thread.sleep(200);
        }
        return false;
    }

    @Test
    public void eventsOptionLogsResolutionsRemovalsAndPackets() throws Exception {
        // The -R process registers "Ev" of type _ev._tcp on port 8001, and the -B process browses
        // that type. Both run with -e so they write event files.
        ProtoSDProcess registrar = start(mil.bravinix.nrl.protosd.ProtoSD.class, "-i", "lo", "-e", "-R", "Ev", "_ev._tcp", "local", "8001");
        start(mil.bravinix.nrl.protosd.ProtoSD.class, "-i", "lo", "-e", "-B", "_ev._tcp", "local");
        // Besides discovery.csv, a per-host file named host + "-lo_discovery.csv" is expected for
        // interface lo.
        String host = java.net.InetAddress.getLocalHost().getHostName();
        assertTrue(read("discovery.csv"), await("discovery.csv", "Resolved, ProtoSD, Ev, .*Ev\\._ev\\._tcp\\.local\\.: .*/8001"));
        assertTrue(await(host + "-lo_discovery.csv", "Resolved, ProtoSD, Ev, "));
        assertTrue(await("packets.csv", "TcpDump, RCV, \\d+, \\d+, .*5353"));
        // Stopping the registrar must produce a Removed line for Ev in the browser's log.
        registrar.stop();
        assertTrue(read("discovery.csv"), await("discovery.csv", "Removed, ProtoSD, Ev, "));
    }

    @Test
    public void pingSenderAndReceiverLogTheirPings() throws Exception {
        start(mil.bravinix.nrl.protosd.ProtoSD.class, "-i", "lo", "-ping", "receiver", "-indi");
        // Gives the receiver time to join before any ping is sent.
        Thread.sleep(2000);
        start(mil.bravinix.nrl.protosd.ProtoSD.class, "-i", "lo", "-ping", "sender", "200");
        // \b keeps message id 3 from matching 30 or 31.
        assertTrue(await("ping.csv", ", SND, 3\\b"));
        assertTrue(read("ping.csv"), await("ping.csv", ", RCV, 3\\b"));
        // mDNS traffic on the ping group and port, received before a later ping, is not a ping
        send(QUERY);
        // Waiting for id 9 shows that pings sent after the query still arrive. The next line
        // checks that the query was never logged as a ping.
        assertTrue(read("ping.csv"), await("ping.csv", ", RCV, 9\\b"));
        assertFalse(read("ping.csv"), read("ping.csv").contains(", RCV, 305397760"));

        // Any -ping value other than receiver or sender must end the process with status 1 and the
        // quoted message.
        ProtoSDProcess wrong = start(mil.bravinix.nrl.protosd.ProtoSD.class, "-i", "lo", "-ping", "client");
        assertEquals(1, wrong.exitValue(WAIT));
        assertTrue(wrong.output(), wrong.output().contains("The -ping option \"optionally\" has to have the value receiver or sender"));
    }

    @Test
    public void timersWriteAndPrintPoissonTimes() throws Exception {
        File base = new File(tmp.getRoot(), "run");
        // Arguments are base path, 1 and 30, which are expected to name the output file
        // "run-interval-1.0-end-30.0.txt".
        ProtoSDProcess timer = start(SingleTimer.class, base.getPath(), "1", "30");
        assertEquals(0, timer.exitValue(WAIT));
        File file = new File(tmp.getRoot(), "run-interval-1.0-end-30.0.txt");
        long previous = -1;
        List<String> lines = Files.readAllLines(file.toPath());
        assertTrue(lines.size() > 5);
        for (String line : lines) {
            long time = Long.parseLong(line.trim());
            // Times must be nondecreasing and below 30000. Starting previous at -1 lets the first
            // time be 0.
            assertTrue(time >= previous && time < 30000);
            previous = time;
        }
        ProtoSDProcess poisson = start(PoissonDistribution.class);
        assertEquals(0, poisson.exitValue(WAIT));
        // PoissonDistribution's main is expected to print exactly 100 lines, the first beginning
        // "Poisson[0] = ".
        assertEquals(100, poisson.output().split("\n").length);
        assertTrue(poisson.output().startsWith("Poisson[0] = "));
    }

    @Test
    public void advertGenerationRegistersAServiceAtEachTime() throws Exception {
        File timer = tmp.newFile("timer.txt");
        // Two times, 500 and 1500, so two services are expected to be registered.
        Files.writeString(timer.toPath(), "500\n1500\n");
        // Without -e, AdvertGeneration must refuse to run and print the quoted message.
        ProtoSDProcess noEvents = start(AdvertGeneration.class, "-i", "lo", "-sef", timer.getPath());
        assertTrue(noEvents.await("You must enable ProtoSD events to use this class", WAIT));

        ProtoSDProcess generator = start(AdvertGeneration.class, "-i", "lo", "-e", "-sef", timer.getPath());
        assertTrue(generator.output(), generator.await("End Intervals", WAIT));
        // With -e, each time yields an Advertising line for JmDNSService1 and then JmDNSService2,
        // and service 1 is later removed. metadata.txt must record the timer file's path.
        assertTrue(await("discovery.csv", "Advertising, ProtoSD, JmDNSService1, "));
        assertTrue(await("discovery.csv", "Advertising, ProtoSD, JmDNSService2, "));
        assertTrue(await("discovery.csv", "Removed, ProtoSD, JmDNSService1, "));
        assertTrue(read("metadata.txt"), read("metadata.txt").contains("File: " + timer.getPath()));
    }

    @Test
    public void startTcpDumpCapturesTheMdnsTraffic() throws Exception {
        start(StartTcpDump.class);
        // Gives StartTcpDump time to begin capturing before anything is sent.
        Thread.sleep(2000);
        // A DNS query with id 4660, then a datagram that is not DNS, then the registration's DNS packets.
        send(QUERY, new byte[4]);
        start(mil.bravinix.nrl.protosd.ProtoSD.class, "-i", "lo", "-R", "Cap", "_cap._tcp", "local", "8001");
        // Both the registration's records and the query's id 4660 must appear as received packets.
        assertTrue(read("packets.csv"), await("packets.csv", "TcpDump, RCV, .*Cap\\._cap\\._tcp\\.local\\."));
        assertTrue(read("packets.csv"), await("packets.csv", "TcpDump, RCV, 4660, "));
    }

    @Test
    public void eventCollectionMainLogsItsRun() throws Exception {
        start(EventCollection.class);
        // EventCollection's main writes for the host name "MyHost-MyInt". The shared discovery.csv
        // must begin with its header line.
        assertTrue(await("MyHost-MyInt_discovery.csv", "Resolved, ProtoSD, Dude50, 50, myServ"));
        assertTrue(read("discovery.csv").startsWith("Time, Hostname, Mode, Level, AdvertID, MessageID, Advert\n"));
    }

    @Test
    public void packetEventsWithoutCaptureAndAnEmptyStartTimeFile() throws Exception {
        // This writes a row prefixed with the given name, "NoCapture-lo_packets.csv", from this
        // JVM, with the source shown as "JmDNS Input".
        new EventCollection(true, "NoCapture-lo").storePacketEvent(EventCollection.PACKET_SOURCE_JMDNS_INPUT, EventCollection.RECIEVE, 7, 99, "x");
        assertTrue(read("NoCapture-lo_packets.csv"), read("NoCapture-lo_packets.csv").contains(", JmDNS Input, RCV, 7, 99, x"));
        // as another instance, having emptied the directory, is about to write it
        Files.writeString(new File(EventCollection.timestampFile).toPath(), "");
        try {
            // An empty start-time file must read as 0 rather than fail. The file is deleted in
            // finally so later tests start without it.
            assertEquals(0, EventCollection.getTimeStamp());
        } finally {
            EventCollection.deleteTimeStampFile();
        }
    }

    /** A run of 20 s: consumer 9 misses the second of two adverts. */
    static File run(File dir) throws Exception {
        // Producer1 sends ids 0 to 19 at whole seconds, and each of the nine consumers receives
        // every id c × 0.01 s later. Connectivity is therefore full for the whole run.
        StringBuffer ping = new StringBuffer("Time, Hostname, Mode, MessageID\n");
        for (int i = 0; i < 20; i++) {
            ping.append(i + ".0, Producer1-eth0, SND, " + i + "\n");
            for (int c = 1; c <= 9; c++) {
                ping.append((i + 0.01 * c) + ", Consumer" + c + "-eth0, RCV, " + i + "\n");
            }
        }
        StringBuffer discovery = new StringBuffer("Time, Hostname, Mode, Level, AdvertID, MessageID, Advert\n");
        // Columns are service, advertise time, resolve time, removing time, removed time, and how
        // many consumers resolve it. Service 1 reaches 9 consumers and service 2 reaches 8, so 17
        // of 18 pairs succeed: 17 / 18 = 94.44 %.
        String[][] adverts = { { "JmDNSService1", "2.0", "2.5", "10.0", "10.5", "9" }, { "JmDNSService2", "12.0", "12.3", "18.0", "18.2", "8" } };
        for (String[] a : adverts) {
            event(discovery, a[1], "Producer1-eth0", "Advertising", a[0]);
            for (int c = 1; c <= Integer.parseInt(a[5]); c++) event(discovery, a[2], "Consumer" + c + "-eth0", "Resolved", a[0]);
            event(discovery, a[3], "Producer1-eth0", "Removing", a[0]);
            for (int c = 1; c <= Integer.parseInt(a[5]); c++) event(discovery, a[4], "Consumer" + c + "-eth0", "Removed", a[0]);
        }
        StringBuffer packets = new StringBuffer("Time, Hostname, Source, Mode, MessageID, Length, Detail\n");
        for (int i = 0; i < 10; i++) {
            // Ten packets of 1048576 bytes at 0.5, 2.5, … 18.5 s total 10 MB, the value expected
            // in traffic.txt.
            packets.append((i * 2 + 0.5) + ", Producer1-eth0, TcpDump, RCV, 0, 1048576, x\n");
        }
        Files.writeString(new File(dir, "ping.csv").toPath(), ping);
        Files.writeString(new File(dir, "discovery.csv").toPath(), discovery);
        Files.writeString(new File(dir, "packets.csv").toPath(), packets);
        // The interval 2.0 and end 20.0 in this file name are expected back as "Poisson Interval
        // 2.0 Seconds, Duration 20.0 Seconds".
        Files.writeString(new File(dir, "metadata.txt").toPath(), "File: /tmp/base-interval-2.0-end-20.0.txt\n");
        return dir;
    }

    static void event(StringBuffer csv, String time, String host, String mode, String service) {
        // Each line holds time, host, mode, the fixed level "ProtoSD", the service, "See Packets"
        // as message id, and the full advert text.
        csv.append(time + ", " + host + ", " + mode + ", ProtoSD, " + service + ", See Packets, " + service + "._normvoip._udp.local.: vm/8888\n");
    }

    @Test
    public void analysisRules() throws Exception {
        File dir = run(tmp.newFolder("rules"));
        // without connectivity every consumer is measured against all adverts; the summary's
        // numbers read back under a locale with a decimal comma
        Locale locale = Locale.getDefault();
        // The expected text uses a decimal point, so the summary must not follow the default
        // locale. The locale is restored in finally.
        Locale.setDefault(Locale.GERMANY);
        try {
            ServiceEventParser parser = new ServiceEventParser(new File(dir, "discovery.csv").getPath(), null);
            parser.process();
            assertTrue(parser.getSummaryResults(), parser.getSummaryResults().contains(" SR 94.44 "));
        } finally {
            Locale.setDefault(locale);
        }

        // nine receivers, then three for one message id only, then nine again: one range of few nodes
        StringBuffer ping = new StringBuffer("Time, Hostname, Mode, MessageID\n");
        for (int i = 0; i < 6; i++) {
            // Message 2 is received only by consumers 1 to 3, at 2.01 to 2.03. The single expected
            // range runs from 1.05, a receipt of message 1, to 2.02, a receipt of message 2.
            for (int c = 1; c <= (i == 2 ? 3 : 9); c++) {
                ping.append((i + 0.01 * c) + ", Consumer" + c + "-eth0, RCV, " + i + "\n");
            }
        }
        File pings = new File(dir, "few.csv");
        Files.writeString(pings.toPath(), ping);
        PingParser pingParser = new PingParser(pings.getPath());
        pingParser.process();
        List<TimeRange> few = pingParser.getConnectivityList().getConnectivityEventList();
        assertEquals(1, few.size());
        assertEquals(1.05, few.get(0).getStart(), 1e-9);
        assertEquals(2.02, few.get(0).getEnd(), 1e-9);

        // a fragment that covers a range, sharing its start, removes it
        TimeRangeEvents ranges = new TimeRangeEvents("s");
        // The fragment starts at 2 like the range and ends at 10, past its end of 8, so the range
        // list must become empty.
        ranges.addTimeRange(2, 8);
        ranges.applyFragmentationRange(new TimeRange(2, 10, 4));
        assertEquals(0, ranges.size());

        AnalysisResult result = new AnalysisResult(true, 1, 1);
        // compareTo must return 0 when a result is compared with itself.
        assertEquals(0, result.compareTo(result));
    }

    @Test
    public void parseRunAnalysesARunDirectory() throws Exception {
        File dir = run(tmp.newFolder("run"));
        // The argument 20 is expected back as both QoSa and QoSd, 20.0, in the summary line.
        ProtoSDProcess parse = start(ParseRun.class, dir.getPath(), "20");
        assertEquals(0, parse.exitValue(WAIT));
        File output = new File(dir, "output");
        // 18 consumer and advert pairs, 17 found: 94.44 %
        assertTrue(Files.readString(new File(output, "results-summary.txt").toPath()).startsWith("JmDNS (QoSa 20.0 QoSd 20.0) SR 94.44 "));
        // Two distinct adverts in the run give "2".
        assertEquals("2", Files.readString(new File(output, "services.txt").toPath()).trim());
        assertEquals("Total Traffic (10.0MB)", Files.readString(new File(output, "traffic.txt").toPath()).trim());
        assertEquals("Poisson Interval 2.0 Seconds, Duration 20.0 Seconds", Files.readString(new File(output, "metadata.txt").toPath()).trim());
        for (String name : new String[] { "ping-histogram.dat", "advert-distribution.dat", "advert-distribution-fragmented.dat",
                "packet-distribution.dat", "results-distribution.dat", "results-labels.dat", "services-frag.txt" }) {
            assertTrue(name, new File(output, name).length() > 0);
        }
        assertTrue(parse.output(), parse.output().contains("SR 94.44"));

        // With the second argument missing, ParseRun must exit with status 1 and print its usage
        // line.
        ProtoSDProcess usage = start(ParseRun.class, dir.getPath());
        assertEquals(1, usage.exitValue(WAIT));
        assertTrue(usage.output().contains("USAGE: parse-proto-run"));
    }
}
