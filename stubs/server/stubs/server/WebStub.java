package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the internet-check ("AmIOn") web page of the connection engine.
 * <ul>
 * <li>GET /web/amion: while the network is "online", 200 with a page holding {@link #EXPECTED_TEXT} (the
 * app's response_sub_string); while a captive portal is "in the way", the portal intercepts the request the way
 * gateways do: 302 to {@link #portalLocation} with a small portal page that does not hold the text.</li>
 * <li>POST /web/mode with body "online" or "portal": switches the state (tests in this JVM may call
 * {@link #setOnline(boolean)} instead). A portal login stand-in calls setOnline(true) once the login succeeds.</li>
 * </ul>
 * Other methods get 405, other paths 404. Every AmIOn request is kept (path and User-Agent) so tests can read
 * what the app sent.
 */
public class WebStub implements java.util.function.Consumer<HttpServer> {

    /** The text the app expects in the page (res/values response_sub_string). */
    public static final String EXPECTED_TEXT = "AmIOn-Success";

    /** User agents of the AmIOn requests received, in order. */
    public static final List<String> REQUEST_USER_AGENTS = new CopyOnWriteArrayList<>();

    private static volatile boolean online = true;
    private static volatile String portalLocation = StubServer.BASE_URL + "/portal/";

    public static void setOnline(boolean isOnline) {
        online = isOnline;
    }

    public static boolean isOnline() {
        return online;
    }

    /** Where the portal redirects an intercepted request (the hotspot login page). */
    public static void setPortalLocation(String location) {
        portalLocation = location;
    }

    @Override
    public void accept(HttpServer server) {
        server.createContext("/web/", WebStub::handle);
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        if (path.equals("/web/mode")) {
            if (!"POST".equals(method)) {
                send(ex, 405, "POST only");
                return;
            }
            String mode = PortalStub.read(ex.getRequestBody()).trim();
            if (mode.equals("online") || mode.equals("portal")) {
                setOnline(mode.equals("online"));
                send(ex, 200, mode);
            } else {
                send(ex, 400, "mode is online or portal");
            }
        } else if (path.equals("/web/amion")) {
            if (!"GET".equals(method) && !"HEAD".equals(method)) {
                send(ex, 405, "GET only");
                return;
            }
            String userAgent = ex.getRequestHeaders().getFirst("User-Agent");
            REQUEST_USER_AGENTS.add(userAgent == null ? "" : userAgent);
            if (online) {
                send(ex, 200, "<html><head><title>AmIOn</title></head><body>" + EXPECTED_TEXT + "</body></html>");
            } else {
                ex.getResponseHeaders().add("Location", portalLocation);
                send(ex, 302, "<html><head><title>Hotspot login</title></head><body>"
                        + "<a href=\"" + portalLocation + "\">Log in to use the internet</a></body></html>");
            }
        } else {
            send(ex, 404, "not found");
        }
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        PortalStub.send(ex, code, "text/html", body);
    }
}
