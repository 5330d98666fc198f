package edu.rendanor.android.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import android.os.Environment;

import com.google.gson.Gson;

import mil.bravinix.nrl.protosd.ProtoSD;
import mil.bravinix.nrl.protosd.api.ServiceInfoEndpoint;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.restlet.Component;
import org.restlet.data.Protocol;
import org.robolectric.RobolectricTestRunner;

/**
 * The mobile REST server under Robolectric, the host of the Android code: the real Restlet
 * application over a browsing ProtoSD, on a free loopback port (loopback network namespace, see
 * the README). As an install does on a device, the scripts from stubs/ go to the sdcard first.
 */
@RunWith(RobolectricTestRunner.class)
public class MobileServerTest {

    static ProtoSD protoSD;
    static Component component;
    static String base;

    static void install() throws Exception {
        Path files = new File(Environment.getExternalStorageDirectory(), "sisto/protosd-files").toPath();
        Files.createDirectories(files);
        for (String script : new String[] { "json.js", "jsonpath-0.8.0.js" }) {
            try (InputStream in = MobileServerTest.class.getResourceAsStream("/" + script)) {
                Files.write(files.resolve(script), in.readAllBytes());
            }
        }
    }

    static synchronized void start() throws Exception {
        install();
        if (component != null) {
            return;
        }
        System.setProperty("protosd.home", Files.createTempDirectory("protosd").toString());
        protoSD = new ProtoSD(new String[] { "-i", "lo", "-B", "_mobile._tcp", "local" });
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        component = new Component();
        component.getServers().add(Protocol.HTTP, "127.0.0.1", port);
        component.getDefaultHost().attach(new AndroidWebServer(protoSD));
        component.start();
        base = "http://127.0.0.1:" + port;
    }

    @AfterClass
    public static void stop() throws Exception {
        if (component != null) {
            component.stop();
        }
    }

    static int status;

    static String call(String method, String path, String xml) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setRequestMethod(method);
        if (xml != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/xml");
            c.getOutputStream().write(xml.getBytes(StandardCharsets.UTF_8));
        }
        status = c.getResponseCode();
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    static String post(String name, String keywords, String gps) throws Exception {
        String xml = "<ServiceInfoEndpoint><protosdID>" + protoSD.getNumericId() + "</protosdID><name>" + name
                + "</name><type>_mobile._tcp</type><domain>local</domain><address>127.0.0.1</address><port>8800</port><txt>"
                + "<entry><key>keywords</key><value>" + keywords + "</value></entry>"
                + "<entry><key>gps-coordinates</key><value>" + gps + "</value></entry>"
                + "<entry><key>metadata</key><value>none</value></entry>"
                + "<entry><key>magnetLink</key><value>magnet:?xt=1</value></entry></txt></ServiceInfoEndpoint>";
        return call("POST", "/api/services/" + protoSD.getNumericId(), xml);
    }

    static boolean awaitCached(String name, boolean present) throws Exception {
        long end = System.currentTimeMillis() + 40000;
        while (System.currentTimeMillis() < end) {
            boolean found = false;
            for (ServiceInfoEndpoint info : protoSD.getServiceCache().getServiceInfoList()) {
                found |= info.getServiceName().equals(name);
            }
            if (found == present) {
                return true;
            }
            Thread.sleep(200);
        }
        return false;
    }

    static JSONObject query(String jsonpath) throws Exception {
        return new JSONObject(call("GET", "/api/published-services/that-match?jsonpath=" + URLEncoder.encode(jsonpath, "UTF-8"), null));
    }

    @Test
    public void postRegistersAndQueriesMatchKeywordsOrCoordinates() throws Exception {
        start();
        JSONObject posted = new JSONObject(post("Harbour", "{\"tags\":[\"boats\",\"sea\"]}", "{\"gps\":{\"latitude\":50.8,\"longitude\":-1.1}}"));
        assertEquals(200, status);
        assertTrue(posted.has("serviceID"));
        assertTrue("advertised and browsed", awaitCached("Harbour", true));

        JSONObject keywords = query("$.tags[?(@ == 'sea')]");
        assertTrue(keywords.toString(), keywords.getJSONArray("ServiceInfoEndpoint").getString(0).contains("\"name\":\"Harbour\""));
        JSONObject gps = query("$..[?(@.latitude>50 & @.latitude<51)]");
        assertTrue(gps.toString(), gps.getJSONArray("ServiceInfoEndpoint").getString(0).contains("\"name\":\"Harbour\""));
        JSONObject none = query("$..[?(@.latitude>60)]");
        assertFalse(none.toString(), none.has("ServiceInfoEndpoint"));
        assertEquals("", none.getString("Error"));
        call("GET", "/api/published-services/that-match?jsonpath", null);
        assertEquals(400, status);
    }

    @Test
    public void postTakesIndentedXmlWithoutOptionalEntriesForTheInstanceItNames() throws Exception {
        start();
        ProtoSD other = new ProtoSD(new String[] { "-i", "lo", "-B", "_other._tcp", "local" });
        String xml = "<ServiceInfoEndpoint>\n  <protosdID>" + other.getNumericId() + "</protosdID>\n  <name>Quay</name>\n"
                + "  <type>_mobile._tcp</type>\n  <domain>local</domain>\n  <address>127.0.0.1</address>\n  <port>8801</port>\n"
                + "  <txt>\n    <entry>\n      <key>keywords</key>\n      <value>quay</value>\n    </entry>\n  </txt>\n</ServiceInfoEndpoint>\n";
        long id = new JSONObject(call("POST", "/api/services/" + other.getNumericId(), xml)).getLong("serviceID");
        assertEquals(200, status);
        ServiceInfoEndpoint posted = (ServiceInfoEndpoint) ServiceInfoEndpoint.getServiceInfoForID(id);
        assertSame(other, posted.getProtoSD());

        // as read from JSON, with its TXT entries only in text
        ServiceInfoEndpointMetadata metadata = new Gson().fromJson("{\"text\":{\"keywords\":\" quay \"}}", ServiceInfoEndpointMetadata.class);
        metadata.cleanVariables();
        assertEquals("quay", metadata.text.get("keywords"));
    }

    @Test
    public void deleteUnregistersTheService() throws Exception {
        start();
        long id = new JSONObject(post("Lighthouse", "{\"tags\":[\"light\"]}", "{\"gps\":{\"latitude\":1,\"longitude\":1}}")).getLong("serviceID");
        assertTrue(awaitCached("Lighthouse", true));
        JSONObject deleted = new JSONObject(call("DELETE", "/api/services/" + id, null));
        assertEquals(200, status);
        assertEquals(String.valueOf(id), deleted.getString("serviceID"));
        assertTrue("removed from the browser's cache", awaitCached("Lighthouse", false));
    }

    @Test
    public void mainStartsOverIndiOnPort8080() throws Exception {
        install();
        AndroidWebServer.main(new String[0]);
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8080/api/published-services/that-match?jsonpath="
                + URLEncoder.encode("$..[?(@.latitude>60)]", "UTF-8")).openConnection();
        assertEquals(200, c.getResponseCode());
        JSONObject answer = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        assertEquals("", answer.getString("Error"));
    }
}
