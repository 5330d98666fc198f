/*
 * Checks the multicast group option, both in-process on the classes that JavassistRewrite produces
 * and end to end through a javaagent whose premain class is TransformSockets. The first test
 * compares rewritten JmDNSImpl bytecode with the unchanged class and checks the default port of
 * the project's MulticastSocket. The second test builds a jar holding only a manifest as the
 * agent, then watches the given group from the test JVM while a registrar and a browser find each
 * other on it.
 */
package mil.bravinix.nrl.protosd.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javassist.ClassPool;
import javassist.CtClass;

import mil.bravinix.nrl.protosd.ProtoSD;
import mil.bravinix.nrl.protosd.ProtoSDProcess;
import mil.bravinix.nrl.protosd.api.imp.DiscoveryInstanceTracker;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The multicast group option through the socket-rewriting agent (loopback network namespace,
 * see the README).
 */
public class SocketAgentTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Turns class-file bytes back into a CtClass, using a pool that also sees the system class
     * path, so its references can be inspected.
     */
    static CtClass read(byte[] bytes) throws Exception {
        return new ClassPool(true).makeClass(new ByteArrayInputStream(bytes));
    }

    @Test
    public void rewriteMakesJmDNSCreateTheGroupFollowingSocket() throws Exception {
        // After rewriting, JmDNSImpl refers to the project's MulticastSocket, while the unchanged
        // class from the default pool does not.
        CtClass jmdns = read(JavassistRewrite.rewrite("javax.jmdns.impl.JmDNSImpl"));
        assertTrue(jmdns.getRefClasses().contains(MulticastSocket.class.getName()));
        CtClass original = ClassPool.getDefault().get("javax.jmdns.impl.JmDNSImpl");
        assertFalse(original.getRefClasses().contains(MulticastSocket.class.getName()));
        // the socket class itself stays as it is
        assertEquals("java.net.MulticastSocket", read(JavassistRewrite.rewrite(MulticastSocket.class.getName())).getSuperclass().getName());
        // with no discovery instance, a rewritten socket takes the default mDNS port
        DiscoveryInstanceTracker.setCurrentDiscoveryInstance(null);
        // The constructor is asked for port 0, yet the socket binds the mDNS default port, because
        // no discovery instance is set. try-with-resources releases the port again.
        try (MulticastSocket socket = new MulticastSocket(0)) {
            assertEquals(MulticastSocket.DEFAULT_MDNS_MC_PORT, socket.getLocalPort());
        }
        // A class name the transforming loader cannot find still ends in ClassNotFoundException.
        assertThrows(ClassNotFoundException.class, () -> TransformClassLoader.getTransformLoaderInstance().loadClass("javax.jmdns.NoSuchClass"));
    }

    @Test
    public void registerAndBrowseFindEachOtherOnTheGivenGroup() throws Exception {
        // The agent: a jar whose manifest names the premain class, which -cp supplies.
        File agent = tmp.newFile("agent.jar");
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("Premain-Class", TransformSockets.class.getName());
        // Closing the stream writes the manifest, and the jar needs no entries because -cp
        // supplies the premain class.
        new JarOutputStream(new FileOutputStream(agent), manifest).close();
        String[] jvm = { "-javaagent:" + agent };

        // The test JVM joins the group before the processes start, so their first datagram is not
        // missed. receive() gives up with an exception after 30 s.
        java.net.MulticastSocket listener = new java.net.MulticastSocket(5454);
        listener.joinGroup(InetAddress.getByName("224.1.2.3"));
        listener.setSoTimeout(30000);
        // -mc takes the group address and its port, and both processes get the agent through the
        // JVM arguments.
        ProtoSDProcess registrar = new ProtoSDProcess(tmp.getRoot(), jvm, ProtoSD.class,
                "-i", "lo", "-mc", "224.1.2.3", "5454", "-R", "Grouped", "_mc._tcp", "local", "8001");
        ProtoSDProcess browser = new ProtoSDProcess(tmp.getRoot(), jvm, ProtoSD.class,
                "-i", "lo", "-mc", "224.1.2.3", "5454", "-B", "_mc._tcp", "local");
        try {
            DatagramPacket packet = new DatagramPacket(new byte[9000], 9000);
            listener.receive(packet);
            // The datagram's source port is 5454, so the sending socket was bound to the port
            // given with -mc.
            assertEquals(5454, packet.getPort());
            assertTrue(browser.output(), browser.await("Resolved Service\\(\\d+\\): Grouped,_mc\\._tcp\\.local\\.", 30000));
        } finally {
            // Runs even after a failure, so the port and both processes are released before the
            // last step.
            listener.close();
            registrar.stop();
            browser.stop();
        }

        // A unicast address given to -mc ends the process with status 1 and a message quoting the
        // address.
        ProtoSDProcess unicast = new ProtoSDProcess(tmp.getRoot(), jvm, ProtoSD.class, "-i", "lo", "-mc", "10.1.2.3", "-B");
        assertEquals(1, unicast.exitValue(30000));
        assertTrue(unicast.output(), unicast.output().contains("The mc option must specify a valid multicast address, 10.1.2.3 was provided"));
    }
}
