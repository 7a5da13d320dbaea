package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Log service stand-in, under /logs:
 * <ul>
 * <li>POST /logs/tickets: a diagnostic-log ticket. Needs an x-api-key header (else 401) and a JSON report with
 * installId, logDump and issue.flow (else 400). Answers 201 with ticketId, createdAt and fileUpload (url of the zip
 * upload on this server, maxFileSize, expires, config.method PUT, config.headers.content-type application/zip).</li>
 * <li>PUT or POST /logs/upload/{ticketId}: the log zip of a ticket. 404 for an unknown ticket, 409 when already
 * uploaded, 413 over maxFileSize, 400 when the body is not a zip; 200 when stored.</li>
 * <li>POST /logs/aid: the advertising-id feed. Needs a JSON record with ty "adid", ver, id, t and cid (else 400);
 * answers 200.</li>
 * </ul>
 * What it accepted can be read back through {@link #tickets()}, {@link #uploads()} and {@link #aidRecords()}.
 */
public class LogServiceStub implements Consumer<HttpServer> {

    public static final long MAX_FILE_SIZE = 4L * 1024 * 1024;

    private static final Map<String, String> TICKETS = Collections.synchronizedMap(new LinkedHashMap<>());
    private static final Map<String, byte[]> UPLOADS = Collections.synchronizedMap(new LinkedHashMap<>());
    private static final List<String> AID_RECORDS = Collections.synchronizedList(new ArrayList<>());
    private static final AtomicInteger NEXT_TICKET = new AtomicInteger(1000);

    /** ticketId -> report JSON of the tickets issued, in order. */
    public static Map<String, String> tickets() {
        synchronized (TICKETS) {
            return new LinkedHashMap<>(TICKETS);
        }
    }

    /** ticketId -> zip bytes uploaded for it. */
    public static Map<String, byte[]> uploads() {
        synchronized (UPLOADS) {
            return new LinkedHashMap<>(UPLOADS);
        }
    }

    /** The AID records accepted, as posted. */
    public static List<String> aidRecords() {
        synchronized (AID_RECORDS) {
            return new ArrayList<>(AID_RECORDS);
        }
    }

    public static void reset() {
        TICKETS.clear();
        UPLOADS.clear();
        AID_RECORDS.clear();
    }

    @Override
    public void accept(HttpServer server) {
        server.createContext("/logs/tickets", this::ticket);
        server.createContext("/logs/upload/", this::upload);
        server.createContext("/logs/aid", this::aid);
    }

    private void ticket(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            error(ex, 405, "METHOD", "POST only");
            return;
        }
        String key = ex.getRequestHeaders().getFirst("x-api-key");
        String body = PortalStub.read(ex.getRequestBody());
        if (key == null || key.trim().isEmpty()) {
            error(ex, 401, "UNAUTHORIZED", "x-api-key missing");
            return;
        }
        String installId = stringField(body, "installId");
        String flow = stringField(body, "flow");
        if (installId == null || flow == null || !body.contains("\"logDump\"")) {
            error(ex, 400, "INVALID_INPUT", "installId, logDump and issue.flow are required");
            return;
        }
        String ticketId = "T" + NEXT_TICKET.incrementAndGet();
        TICKETS.put(ticketId, body);
        long now = System.currentTimeMillis();
        String json = "{\"ticketId\":\"" + ticketId + "\",\"createdAt\":\"" + now + "\","
                + "\"fileUpload\":{\"scheme\":\"http\",\"url\":\"" + StubServer.BASE_URL + "/logs/upload/" + ticketId
                + "\",\"maxFileSize\":" + MAX_FILE_SIZE + ",\"expires\":" + (now / 1000 + 3600) + ","
                + "\"config\":{\"method\":\"PUT\",\"headers\":{\"content-type\":\"application/zip\"}}}}";
        send(ex, 201, json);
    }

    private void upload(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        if (!"PUT".equals(method) && !"POST".equals(method)) {
            error(ex, 405, "METHOD", "PUT or POST only");
            return;
        }
        String ticketId = ex.getRequestURI().getPath().substring("/logs/upload/".length());
        byte[] zip = ex.getRequestBody().readAllBytes();
        if (!TICKETS.containsKey(ticketId)) {
            error(ex, 404, "NOT_FOUND", "unknown ticket " + ticketId);
        } else if (UPLOADS.containsKey(ticketId)) {
            error(ex, 409, "CONFLICT", "already uploaded");
        } else if (zip.length > MAX_FILE_SIZE) {
            error(ex, 413, "TOO_LARGE", "over " + MAX_FILE_SIZE + " bytes");
        } else if (zip.length < 4 || zip[0] != 'P' || zip[1] != 'K') {
            error(ex, 400, "INVALID_INPUT", "not a zip file");
        } else {
            UPLOADS.put(ticketId, zip);
            send(ex, 200, "{\"ticketId\":\"" + ticketId + "\",\"size\":" + zip.length + "}");
        }
    }

    private void aid(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            error(ex, 405, "METHOD", "POST only");
            return;
        }
        String body = PortalStub.read(ex.getRequestBody());
        if (!"adid".equals(stringField(body, "ty")) || stringField(body, "ver") == null
                || stringField(body, "id") == null || stringField(body, "cid") == null
                || !Pattern.compile("\"t\"\\s*:\\s*\\d+").matcher(body).find()) {
            error(ex, 400, "INVALID_INPUT", "ty=adid, ver, id, t and cid are required");
            return;
        }
        AID_RECORDS.add(body);
        send(ex, 200, "{\"status\":\"accepted\"}");
    }

    private static String stringField(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static void error(HttpExchange ex, int status, String code, String message) throws IOException {
        send(ex, status, "{\"errorCode\":\"" + code + "\",\"message\":\"" + message + "\",\"timestamp\":\""
                + System.currentTimeMillis() + "\",\"status\":\"" + status + "\"}");
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        PortalStub.send(ex, status, "application/json", json);
    }
}
