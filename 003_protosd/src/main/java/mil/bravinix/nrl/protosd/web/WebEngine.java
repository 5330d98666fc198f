/*
 * Serves the web interface on the JDK HTTP server with a single handler at "/". That handler first
 * looks for a static file under /web on the class path and otherwise passes the exchange to a
 * Jersey container built over the listed resource classes. The constructor starts the server
 * itself, so an instance from getHTTPWebServer is already listening until stop is called. Requests
 * run on a cached thread pool.
 */
package mil.bravinix.nrl.protosd.web;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import com.sun.jersey.api.container.ContainerFactory;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import mil.bravinix.nrl.protosd.web.ajax.JsTreeResource;
import mil.bravinix.nrl.protosd.web.ajax.PlayListResource;
import mil.bravinix.nrl.protosd.web.ajax.ProtoSDStateResource;
import mil.bravinix.nrl.protosd.web.ajax.ScanForServices;
import mil.bravinix.nrl.protosd.web.api.PlayNextResource;
import mil.bravinix.nrl.protosd.web.api.ProtoSDResource;
import mil.bravinix.nrl.protosd.web.api.ServiceResource;
import mil.bravinix.nrl.protosd.web.api.SubscriptionServices;
import mil.bravinix.nrl.protosd.web.wadl.WadlHtmlResource;
import mil.bravinix.nrl.protosd.web.wadl.WadlResource;

/**
 * The web interface: the REST and ajax resources, and the pages under /web on the class path,
 * served from one root on the JDK's HTTP server.
 */
public class WebEngine {

    /** The port used when none is given. */
    public static int port = 8585;

    private final HttpServer server;

    private WebEngine(String address, int port) throws IOException {
        DefaultResourceConfig resources = new DefaultResourceConfig(ProtoSDResource.class,
                ServiceResource.class, PlayNextResource.class, SubscriptionServices.class,
                JsTreeResource.class, ProtoSDStateResource.class, PlayListResource.class,
                ScanForServices.class, WadlHtmlResource.class, WadlResource.class);
        final HttpHandler jersey = ContainerFactory.createContainer(HttpHandler.class, resources);
        // A backlog of 0 means the system default. A port of 0 binds an ephemeral port, which the
        // startup message and getPort report through getAddress.
        server = HttpServer.create(new InetSocketAddress(address, port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (!servePage(exchange)) {
                    // Anything servePage declines, whether a non-GET request, a path containing
                    // "..", or a missing resource, goes to Jersey.
                    jersey.handle(exchange);
                }
            }
        });
        // Long-polling requests must not hold up the others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Web interface at http://" + address + ":" + server.getAddress().getPort() + "/");
    }

    public static WebEngine getHTTPWebServer(String address) throws Exception {
        // Reads the static port at call time, so changes to it affect only servers created
        // afterwards.
        return getHTTPWebServer(address, port);
    }

    public static WebEngine getHTTPWebServer(String address, int port) throws Exception {
        return new WebEngine(address, port);
    }

    /**
     * @return the port the server listens on
     */
    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        // A delay of 0 closes the listener and ends exchanges without waiting for them.
        server.stop(0);
    }

    private static boolean servePage(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // The root path is served as index.html.
        if (path.equals("/")) {
            path = "/index.html";
        }
        // Only GET is answered from the class path. A path containing ".." is never looked up here
        // and falls through to Jersey.
        if (!"GET".equals(exchange.getRequestMethod()) || path.contains("..")) {
            return false;
        }
        // The leading slash of the request path makes this an absolute lookup under /web.
        InputStream page = WebEngine.class.getResourceAsStream("/web" + path);
        if (page == null) {
            return false;
        }
        byte[] body;
        try (InputStream in = page) {
            // The whole body is read first so its length can be sent as Content-Length.
            body = in.readAllBytes();
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(path));
        // With the JDK server a length of 0 selects chunked encoding, so an empty file is sent
        // chunked with no body.
        exchange.sendResponseHeaders(200, body.length);
        // Closing the response body completes the exchange.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        return true;
    }

    private static String contentType(String path) {
        // Chosen by file suffix only; any other suffix, images included, is sent as
        // application/octet-stream.
        if (path.endsWith(".html")) return "text/html; charset=utf-8";
        if (path.endsWith(".js")) return "application/javascript";
        if (path.endsWith(".css")) return "text/css";
        if (path.endsWith(".xsl")) return "text/xsl";
        return "application/octet-stream";
    }
}
