package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app's push server (gcm.GcmRegistrar, Ui.GcmActivity).
 * <ul>
 * <li>POST /push/register: JSON {regToken, prevToken?, pushApiKey, targetPlatform, profileId, ...}: keeps the device
 * under its token (a prevToken is replaced); 200 {"status":"registered"}.</li>
 * <li>POST /push/ack: JSON {pushApiKey, jobs:[..], regToken}: the jobs of a push the user has seen; 200
 * {"status":"acknowledged","count":n} for a registered token, 404 for an unknown one.</li>
 * </ul>
 * A request that is not a POST gets 405, a body that is not JSON or lacks a field 400, one without pushApiKey
 * 403. Registrations and acknowledged jobs stay in memory so tests can read what the app sent.
 */
public class PushStub implements java.util.function.Consumer<HttpServer> {

    /** Registered devices by registration token. */
    public static final Map<String, JSONObject> REGISTRATIONS = new ConcurrentHashMap<>();

    /** Acknowledged jobs by registration token, in the order received. */
    public static final Map<String, List<String>> ACKNOWLEDGED = new ConcurrentHashMap<>();

    @Override
    public void accept(HttpServer server) {
        server.createContext("/push/register", ex -> handle(ex, true));
        server.createContext("/push/ack", ex -> handle(ex, false));
    }

    private static void handle(HttpExchange ex, boolean register) throws IOException {
        try {
            if (!"POST".equals(ex.getRequestMethod())) {
                send(ex, 405, new JSONObject().put("error", "POST only"));
                return;
            }
            JSONObject body;
            try {
                body = new JSONObject(PortalStub.read(ex.getRequestBody()));
            } catch (JSONException e) {
                send(ex, 400, new JSONObject().put("error", "body is not JSON"));
                return;
            }
            if (body.optString("pushApiKey").isEmpty()) {
                send(ex, 403, new JSONObject().put("error", "pushApiKey required"));
                return;
            }
            String token = body.optString("regToken");
            if (token.isEmpty()) {
                send(ex, 400, new JSONObject().put("error", "regToken required"));
                return;
            }
            if (register) {
                for (String field : new String[] {"targetPlatform", "profileId"}) {
                    if (!body.has(field)) {
                        send(ex, 400, new JSONObject().put("error", field + " required"));
                        return;
                    }
                }
                String previous = body.optString("prevToken");
                if (!previous.isEmpty() && !previous.equals(token)) {
                    REGISTRATIONS.remove(previous);
                    ACKNOWLEDGED.remove(previous);
                }
                REGISTRATIONS.put(token, body);
                send(ex, 200, new JSONObject().put("status", "registered"));
            } else {
                JSONArray jobs = body.optJSONArray("jobs");
                if (jobs == null) {
                    send(ex, 400, new JSONObject().put("error", "jobs required"));
                    return;
                }
                if (!REGISTRATIONS.containsKey(token)) {
                    send(ex, 404, new JSONObject().put("error", "unknown regToken"));
                    return;
                }
                List<String> acked = ACKNOWLEDGED.computeIfAbsent(token, k -> Collections.synchronizedList(new ArrayList<>()));
                for (int i = 0; i < jobs.length(); i++) {
                    acked.add(jobs.optString(i));
                }
                send(ex, 200, new JSONObject().put("status", "acknowledged").put("count", jobs.length()));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static void send(HttpExchange ex, int status, JSONObject body) throws IOException {
        PortalStub.send(ex, status, "application/json", body.toString());
    }
}
