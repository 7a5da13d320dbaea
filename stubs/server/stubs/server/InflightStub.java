package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;

/**
 * Stand-in for the in-flight service APIs the connection engine checks before its internet check
 * (conn.util.inflight). The service is "up" or "down" ({@link #setServiceUp(boolean)}, or POST /inflight/mode with
 * body "up" or "down").
 * <p>FLT1 style (InflightStatusChecker; each request must carry the X-IPASS-APPLICATION-ID header, else 403):
 * <ul>
 * <li>GET /inflight/flt1/portalstatus: {"PortalStatus":"available"} when up, "unavailable" when down.</li>
 * <li>GET /inflight/flt1/servicestatus: {"ConnectionState":"available"|"unavailable","RetryAfterSeconds":"n"}.</li>
 * <li>GET /inflight/flt1/flightinfo: the flight record (FlightGUID, FlightNumber, NoseNumber, OriginIATA,
 * ArrivalIATA, ScheduledDepartureTimeLocal, IsSynthetic).</li>
 * <li>GET /inflight/flt1/falsepositive: 200 while up (the portal only looked down), 404 while down.</li>
 * </ul>
 * FLT2/GC style (GogoInflightService):
 * <ul>
 * <li>GET /inflight/gogo/servicestatus: {"Response":{"serviceStatus":{"serviceStatus":true|false},"statusCode":200}}.</li>
 * <li>GET /inflight/gogo/archcheck: {"statusMsg":"success","statusCode":200}.</li>
 * <li>GET /inflight/gogo/flightinfo: {"Response":{"serviceInfo":{"service":"..."},"flightInfo":{...}}}.</li>
 * </ul>
 * Other methods get 405, other paths 404.
 */
public class InflightStub implements java.util.function.Consumer<HttpServer> {

    /** Seconds the FLT1 service check tells the app to wait before the next check. */
    public static final int RETRY_AFTER_SECONDS = 30;

    private static volatile boolean serviceUp = true;

    public static void setServiceUp(boolean up) {
        serviceUp = up;
    }

    @Override
    public void accept(HttpServer server) {
        server.createContext("/inflight/", InflightStub::handle);
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        if (path.equals("/inflight/mode")) {
            if (!"POST".equals(method)) {
                send(ex, 405, "{\"error\":\"POST only\"}");
                return;
            }
            String mode = PortalStub.read(ex.getRequestBody()).trim();
            if (mode.equals("up") || mode.equals("down")) {
                setServiceUp(mode.equals("up"));
                send(ex, 200, "{\"mode\":\"" + mode + "\"}");
            } else {
                send(ex, 400, "{\"error\":\"mode is up or down\"}");
            }
            return;
        }
        if (!"GET".equals(method)) {
            send(ex, 405, "{\"error\":\"GET only\"}");
            return;
        }
        boolean up = serviceUp;
        if (path.startsWith("/inflight/flt1/")) {
            if (ex.getRequestHeaders().getFirst("X-IPASS-APPLICATION-ID") == null) {
                send(ex, 403, "{\"error\":\"application id required\"}");
                return;
            }
            switch (path.substring("/inflight/flt1/".length())) {
                case "portalstatus":
                    send(ex, 200, "{\"PortalStatus\":\"" + (up ? "available" : "unavailable") + "\"}");
                    break;
                case "servicestatus":
                    send(ex, 200, "{\"ConnectionState\":\"" + (up ? "available" : "unavailable")
                            + "\",\"RetryAfterSeconds\":\"" + RETRY_AFTER_SECONDS + "\"}");
                    break;
                case "flightinfo":
                    send(ex, 200, "{\"FlightGUID\":\"F-0001\",\"FlightNumber\":\"UA100\",\"NoseNumber\":\"N100\","
                            + "\"OriginIATA\":\"SFO\",\"ArrivalIATA\":\"EWR\","
                            + "\"ScheduledDepartureTimeLocal\":\"2026-01-01T08:00:00\",\"IsSynthetic\":false}");
                    break;
                case "falsepositive":
                    send(ex, up ? 200 : 404, up ? "{\"status\":\"reachable\"}" : "{\"status\":\"unreachable\"}");
                    break;
                default:
                    send(ex, 404, "{\"error\":\"not found\"}");
            }
        } else if (path.startsWith("/inflight/gogo/")) {
            switch (path.substring("/inflight/gogo/".length())) {
                case "servicestatus":
                    send(ex, 200, "{\"Response\":{\"serviceStatus\":{\"serviceStatus\":" + up + "},\"statusCode\":200}}");
                    break;
                case "archcheck":
                    send(ex, 200, "{\"statusMsg\":\"success\",\"statusCode\":200}");
                    break;
                case "flightinfo":
                    send(ex, 200, "{\"Response\":{\"serviceInfo\":{\"service\":\"" + (up ? "active" : "inactive")
                            + "\"},\"flightInfo\":{\"abpVersion\":\"1\",\"airlineName\":\"Stand-in Air\","
                            + "\"airlineCode\":\"SIA\",\"airlineCodeIata\":\"SI\",\"tailNumber\":\"N100\","
                            + "\"flightNumberInfo\":\"SI100\"}}}");
                    break;
                default:
                    send(ex, 404, "{\"error\":\"not found\"}");
            }
        } else {
            send(ex, 404, "{\"error\":\"not found\"}");
        }
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        PortalStub.send(ex, code, "application/json", body);
    }
}
