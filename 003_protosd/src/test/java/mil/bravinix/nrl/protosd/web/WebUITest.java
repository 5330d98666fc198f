/*
 * Exercises the ProtoSD web interface over HTTP. start builds a browsing ProtoSD in this JVM, a
 * WebEngine on a port the system chooses, and a child process that registers "Movie" with JSON
 * metadata in its TXT record; it then polls until Movie is listed. Each test talks to the server
 * through call, which stores the response code in the shared static status. That code is only
 * valid until the next call. The tests cover the services and instances APIs, JSONPath matching of
 * published services, the media playlist, the service tree, the WADL pages, and a few classes used
 * directly.
 */
package mil.bravinix.nrl.protosd.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import mil.bravinix.nrl.protosd.ProtoSD;
import mil.bravinix.nrl.protosd.ProtoSDProcess;
import mil.bravinix.nrl.protosd.api.ServiceInfo;
import mil.bravinix.nrl.protosd.util.JSONPath;
import mil.bravinix.nrl.protosd.web.api.datatypes.ServiceInfoEndpointMetadata;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web interface through WebEngine on a free loopback port, over a browsing ProtoSD in this
 * JVM and a registering one in another process (loopback network namespace, see the README).
 */
public class WebUITest {

    /**
     * These fields are set once in start and shared by every test, so services or instances that
     * one test registers or deletes are visible to the others.
     */
    static File home;
    static ProtoSD protoSD;
    static WebEngine engine;
    static ProtoSDProcess registrar;
    static String base;
    /**
     * The numeric id of the in-JVM instance; it is the {id} segment in the /api/services and
     * /api/sds paths.
     */
    static int id;

    @BeforeClass
    public static void start() throws Exception {
        home = Files.createTempDirectory("protosd").toFile();
        // /service/scan is later expected to report this directory as "basedir".
        System.setProperty("protosd.home", home.getPath());
        protoSD = new ProtoSD(new String[] { "-i", "lo", "-B", "_web._tcp", "local" });
        id = protoSD.getNumericId();
        // Port 0 lets the engine take a free port; getPort gives the one it actually bound, which
        // base uses.
        engine = WebEngine.getHTTPWebServer("127.0.0.1", 0);
        base = "http://127.0.0.1:" + engine.getPort();
        // The sns-txt-metadata JSON is what the published-services test filters: latitude 51.5
        // passes ">50", and longitude -0.1 passes "<1".
        registrar = ProtoSDProcess.protoSD(home, "-i", "lo", "-R", "Movie", "_web._tcp", "local", "8080", "mime=video/mpeg",
                "sns-txt-metadata={\"place\":{\"latitude\":51.5,\"longitude\":-0.1}}");
        // Polls every 500 ms for up to 40 seconds. start does not fail on timeout, so the tests
        // then fail on their own assertions.
        long end = System.currentTimeMillis() + 40000;
        while (!call("GET", "/api/services/" + id + "/list", null).contains("Movie") && System.currentTimeMillis() < end) {
            Thread.sleep(500);
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        registrar.stop();
        engine.stop();
    }

    /**
     * The response code of the most recent call; read it straight after the call it belongs to.
     */
    static int status;

    /** Sends a request, a form (x-www-form-urlencoded, "a=1&b=2" unencoded) or JSON body if given. */
    static String call(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Accept", "application/json, text/html, */*");
        if (body != null) {
            c.setDoOutput(true);
            // A body starting with "{" is sent unchanged as JSON; anything else is treated as a
            // form.
            boolean json = body.startsWith("{");
            c.setRequestProperty("Content-Type", json ? "application/json" : "application/x-www-form-urlencoded");
            if (!json) {
                StringBuffer encoded = new StringBuffer();
                // Only the text after the first '=' in each pair is encoded. For example,
                // "txt=mime=video/mpeg" becomes "txt=mime%3Dvideo%2Fmpeg" and "0 100" becomes
                // "0+100". A pair without '=' gives eq -1, so the whole pair is encoded as a
                // value.
                for (String pair : body.split("&")) {
                    int eq = pair.indexOf('=');
                    encoded.append(encoded.length() == 0 ? "" : "&").append(pair, 0, eq + 1)
                            .append(URLEncoder.encode(pair.substring(eq + 1), "UTF-8"));
                }
                body = encoded.toString();
            }
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        status = c.getResponseCode();
        // For codes of 400 and above the body comes from the error stream. A null stream (no body)
        // becomes "".
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    static void assertContains(String text, String... parts) {
        for (String part : parts) {
            assertTrue(part + " in " + text, text.contains(part));
        }
    }

    @Test
    public void servicesApiRegistersFindsAndDeletes() throws Exception {
        assertContains(call("GET", "/api/services", null), "Format is /api/services/{id}");
        assertContains(call("GET", "/api/services/" + id + "/list", null), "\"name\":\"Movie\"", "\"type\":\"_web._tcp\"");
        assertContains(call("GET", "/api/services/" + id + "/detail", null), "\"name\":\"Movie\"", "\"port\":\"8080\"");
        assertContains(call("GET", "/api/services/" + id + "/find/_web._tcp", null), "\"name\":\"Movie\"");
        assertContains(call("GET", "/api/services/" + id + "/find/_web._tcp/Movie", null), "\"name\":\"Movie\"");
        assertContains(call("GET", "/api/services/" + id + "/findtransport/tcp", null), "\"name\":\"Movie\"");
        assertContains(call("GET", "/api/services/" + id + "/findapp/web", null), "\"name\":\"Movie\"");

        // Registers Clip as JSON, with TXT entries in the "txt":{"entry":[...]} shape. The
        // serviceID is cut from the reply by regex; (?s) lets .* span newlines. If nothing
        // matches, replaceAll returns the whole reply, and the GET by serviceId below fails.
        String posted = call("POST", "/api/services/" + id,
                "{\"name\":\"Clip\",\"type\":\"_web._tcp\",\"domain\":\"local\",\"port\":\"9000\",\"txt\":{\"entry\":[{\"key\":\"mime\",\"value\":\"video/mp4\"}]}}");
        assertEquals(200, status);
        String serviceId = posted.replaceAll("(?s).*\"serviceID\":\"(\\d+)\".*", "$1");
        assertEquals("SUCCESS", call("POST", "/api/services/" + id + "/form",
                "servicename=Formed&type=_web._tcp&domain=local&port=9001&serviceaddress=10.1.1.1&txt=mime=video/mpeg"));
        assertContains(call("GET", "/api/services/" + serviceId, null), "\"name\":\"Clip\"", "\"port\":\"9000\"");
        // Formed reaches the list only after a delay, so the list is polled for up to 30 seconds
        // before detail is checked.
        long end = System.currentTimeMillis() + 30000;
        while (!call("GET", "/api/services/" + id + "/list", null).contains("Formed") && System.currentTimeMillis() < end) {
            Thread.sleep(500);
        }
        assertContains(call("GET", "/api/services/" + id + "/detail", null), "\"name\":\"Clip\"", "\"serviceEndpoint\":\"10.1.1.1\"");

        // Deleting returns the removed service; an unknown id such as 9999 gives 400.
        assertContains(call("DELETE", "/api/services/" + serviceId, null), "\"name\":\"Clip\"");
        assertEquals(200, status);
        call("DELETE", "/api/services/9999", null);
        assertEquals(400, status);
    }

    @Test
    public void instancesApiListsCreatesUpdatesAndDeletes() throws Exception {
        assertContains(call("GET", "/api/sds", null), "\"Discovery_System_ID\":\"" + id + "\"");
        assertContains(call("GET", "/api/sds/detail", null), "\"Service_Types\":\"_web._tcp.local.\"");
        assertContains(call("GET", "/api/sds/" + id, null), "\"Network_Interface\":\"lo\"");
        assertContains(call("GET", "/api/sds/" + id + "/htmllist", null), "<li> ID: " + id + " </li>");
        assertContains(call("GET", "/api/sds/htmloptions", null), "<select class=\"protosd-select\" id=\"protosd-select\">");
        assertContains(call("GET", "/api/sds/interfaces/htmlselect", null), "<select id=\"Network_Interface\"");
        // An unknown instance id gives 404 here, whereas an unknown service id gives 400.
        call("GET", "/api/sds/9999", null);
        assertEquals(404, status);

        // Sets every instance field. Client_Query_Interval is space-separated ("0 100"), and
        // Network_Loopback=on is read back as "true".
        String form = "Discovery_System_Name=second&Network_Interface=lo&Logging_Level=SEVERE&Service_Discovery_System=INDI"
                + "&Operating_Mode=[CONSUMER]&Service_Types=_web._tcp.local.&INDI_Mode=Reactive&Client_Query_Interval=0 100"
                + "&Advert_Time_To_Live=1000&Readvertisement_Interval=500&Number_Of_Readvertisements=-1"
                + "&Service_Cancel_Interval=100&Number_Of_Service_Cancel_Messages=1&Network_Loopback=on";
        assertEquals("SUCCESS", call("POST", "/api/sds/form", form));
        String list = call("GET", "/api/sds", null);
        assertContains(list, "\"Discovery_System_Name\":\"second\"");
        // Cuts out the new instance's id. This relies on Discovery_System_ID directly following
        // its name in the JSON.
        String second = list.replaceAll("(?s).*\"Discovery_System_Name\":\"second\",\"Discovery_System_ID\":\"(\\d+)\".*", "$1");
        assertContains(call("GET", "/api/sds/" + second, null), "\"INDI_Mode\":\"Reactive\"", "\"Network_Loopback\":\"true\"");
        // POSTing the form to /api/sds/form/{id} updates that instance. "second" occurs only in
        // the name, so replace renames just the name.
        assertEquals("SUCCESS", call("POST", "/api/sds/form/" + second, form.replace("second", "renamed")));
        assertContains(call("GET", "/api/sds/" + second + "/htmllist", null), "Alpha-Numeric ID: renamed");
        // the new instance has its own cache, which browses the listed types
        long end = System.currentTimeMillis() + 30000;
        // The new CONSUMER instance browses _web._tcp.local., so Movie should appear in its own
        // list; polled for up to 30 seconds.
        while (!call("GET", "/api/services/" + second + "/list", null).contains("Movie") && System.currentTimeMillis() < end) {
            Thread.sleep(500);
        }
        assertContains(call("GET", "/api/services/" + second + "/list", null), "\"name\":\"Movie\"");

        // A form with Service_Discovery_System=JmDNS and no other fields is answered with text
        // starting "ERROR: ".
        assertTrue(call("POST", "/api/sds/form", "Service_Discovery_System=JmDNS").startsWith("ERROR: "));
        // The first DELETE gives 204; repeating it gives 404 because the instance is gone.
        call("DELETE", "/api/sds/" + second, null);
        assertEquals(204, status);
        call("DELETE", "/api/sds/" + second, null);
        assertEquals(404, status);
    }

    @Test
    public void publishedServicesMatchTheirMetadataByJSONPath() throws Exception {
        assertContains(call("GET", "/api/published-services", null), "\"name\":\"Movie\"");
        // The filter is URL-encoded because it contains '$', '?', '&', '[' and spaces; '&' joins
        // its two conditions.
        String match = call("GET", "/api/published-services/that-match?jsonpath="
                + URLEncoder.encode("$..[?(@.latitude>50 & @.longitude<1)]", "UTF-8"), null);
        assertContains(match, "\"name\":\"Movie\"");
        String none = call("GET", "/api/published-services/that-match?jsonpath="
                + URLEncoder.encode("$..[?(@.latitude>60)]", "UTF-8"), null);
        assertTrue(none, !none.contains("Movie"));
    }

    @Test
    public void jsonPathGivesTheMatchesOrFalse() throws Exception {
        String json = "{\"place\":{\"latitude\":51.5,\"longitude\":-0.1},\"tags\":[\"video\",\"news\"]}";
        // matches returns the matched values as a JSON array string, and "false" when nothing
        // matches or the input JSON is null.
        assertEquals("[{\"latitude\":51.5,\"longitude\":-0.1}]", JSONPath.matches("$..[?(@.latitude>50 & @.latitude<55)]", json));
        assertEquals("[\"news\"]", JSONPath.matches("$.tags[?(@ == 'news')]", json));
        assertEquals("[51.5]", JSONPath.matches("$.place.latitude", json));
        assertEquals("false", JSONPath.matches("$..[?(@.latitude>60)]", json));
        assertEquals("false", JSONPath.matches("$.place", null));
    }

    @Test
    public void mediaPlaylistSelectsTheNextItemToPlay() throws Exception {
        assertContains(call("GET", "/ajax/media/get", null), "\"key\":\"web\"", "Movie(video)");
        assertEquals("true", call("POST", "/ajax/media/set", "playname=Movie(video)&ipaddress=127.0.0.2"));
        assertEquals("false", call("POST", "/ajax/media/set", "playname=Nothing&ipaddress=127.0.0.2"));
        assertContains(call("GET", "/api/playnext", null), "\"name\":\"Movie\"", "127.0.0.2");
        assertEquals("127.0.0.1", call("GET", "/ajax/media/get-local-ip-address", null));
        assertEquals("127.0.0.1", call("POST", "/ajax/media/set-client-ip-address", "ip=127.0.0.3"));
    }

    @Test
    public void serviceTreeFollowsItsOptionsAndTheCurrentInstance() throws Exception {
        // Setting options returns 204. "open" is not sent, and it reads back as "false".
        call("POST", "/ajax/jstree/options", "view=SERVICE_TYPE&sort=on");
        assertEquals(204, status);
        assertContains(call("GET", "/ajax/jstree/options", null), "\"view\":\"SERVICE_TYPE\"", "\"open\":\"false\"");
        // In the SERVICE_TYPE view, Movie's node sits under its type node "_web._tcp.local.".
        assertContains(call("GET", "/ajax/jstree/async", null), "\"data\":\"_web._tcp.local.\"", "Movie._web._tcp.local.@", "\"plugins\":[\"json_data\",\"themes\"]");
        call("POST", "/ajax/jstree/search", "searchString=Movie");
        assertEquals(204, status);
        assertContains(call("GET", "/ajax/jstree/sync", null), "Movie._web._tcp.local.@");
        assertEquals(String.valueOf(id), call("GET", "/ajax/sds/currentid", null));
        assertEquals(protoSD.getIdentifierString(), call("GET", "/ajax/sds/current", null));
        call("POST", "/ajax/sds/currentid", "id=" + id);
        assertEquals(204, status);
    }

    @Test
    public void wadlPagesAndScan() throws Exception {
        // asked first through a host name that only the client knows
        try (Socket socket = new Socket("127.0.0.1", engine.getPort())) {
            // A raw socket lets the Host header name a host the server cannot resolve, which
            // HttpURLConnection would replace with the real one. The page must still render.
            socket.getOutputStream().write("GET /wadl HTTP/1.0\r\nHost: protosd.example:8585\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            assertContains(new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8), "<h1>ProtoSD REST interface</h1>");
        }
        assertContains(call("GET", "/application.wadl", null), "<application", "/api/services");
        assertContains(call("GET", "/wadl", null), "<h1>ProtoSD REST interface</h1>", "/api/sds");
        assertContains(call("GET", "/service/scan", null), "\"basedir\":\"" + home.getPath() + "\"");
        assertContains(call("GET", "/", null), "<title>ProtoSD</title>", "/api/sds/form");
        assertEquals(200, status);
    }

    @Test
    public void equalServiceInfosHashAlike() throws Exception {
        // Two ServiceInfos with the same fields must be equal and hash alike for the set to hold
        // just one.
        assertEquals(1, new HashSet<ServiceInfo>(Arrays.asList(new ServiceInfo(protoSD, "Movie", "_web._tcp", "local"),
                new ServiceInfo(protoSD, "Movie", "_web._tcp", "local"))).size());
    }

    @Test
    public void testMainsPrintTheirJson() throws Exception {
        // Runs the main methods of TestJSTree and ServiceInfoEndpointMetadata in child processes,
        // each with a 30-second limit, and expects exit code 0.
        ProtoSDProcess tree = new ProtoSDProcess(home, mil.bravinix.nrl.protosd.web.ajax.payload.json.TestJSTree.class);
        assertEquals(0, tree.exitValue(30000));
        assertContains(tree.output(), "{\"json_data\":{\"data\":{\"data\":\"A Node\"");
        ProtoSDProcess metadata = new ProtoSDProcess(home, mil.bravinix.nrl.protosd.web.api.datatypes.ServiceInfoEndpointMetadata.class);
        assertEquals(0, metadata.exitValue(30000));
        assertContains(metadata.output(), "Serialised as: {\"events\":\"false\"");
        // the configuration's marshaller is its own: endpoints still serialise afterwards
        ServiceInfoEndpointMetadata clip = new ServiceInfoEndpointMetadata();
        clip.name = "Clip";
        clip.serializeSDSConfig();
        assertContains(clip.doSerializeJSON(), "\"name\":\"Clip\"");
    }
}
