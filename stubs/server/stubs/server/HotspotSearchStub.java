package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Stand-in for the hotspot finder's server, under /hotspots:
 * <ul>
 * <li>GET /hotspots/nearby?api_key&amp;lat&amp;lng&amp;miles&amp;limit[&amp;sitetype&amp;mediatype&amp;cid]: the hotspots
 * of its table within miles of the point, nearest first, as a bare JSON array (each with its distance in miles);</li>
 * <li>GET /hotspots/cluster?api_key&amp;nelat&amp;nelng&amp;swlat&amp;swlng[&amp;cid]: the hotspots inside the box as a
 * JSON object, of type HOTSPOT when there are few, else CLUSTER with the hotspots grouped on a 4x4 grid;</li>
 * <li>POST /hotspots/submituserhotspotreport (form userhotspotreport=JSON&amp;api_key): answers "Received" for a
 * report naming a known hotspot and a problem type, and keeps it;</li>
 * <li>GET /hotspots/getmapkey?maptype=google&amp;api_key: {"MapKey": ...};</li>
 * <li>/hotspots/place/...: the Places web-service replies (nearbysearch, details, photo) for the same hotspots, for a
 * Places base URL pointed here.</li>
 * </ul>
 * A request without an api_key is refused with 403; a malformed one gets 400.
 */
public class HotspotSearchStub implements Consumer<HttpServer> {

    /** Most hotspots a cluster reply lists one by one before it groups them. */
    static final int CLUSTER_THRESHOLD = 5;
    public static final String MAP_KEY = "stub-map-key";

    /** Reports received, newest last (JSON text of userhotspotreport). */
    public static final List<String> REPORTS = new CopyOnWriteArrayList<>();

    private static final class Hotspot {
        final String uid, siteName, ssid, address, siteType, city, state, country, media, provider, phone, website;
        final double lat, lng;

        Hotspot(String uid, String siteName, String ssid, String address, String siteType, String city, String state,
                String country, String media, String provider, double lat, double lng, String phone, String website) {
            this.uid = uid; this.siteName = siteName; this.ssid = ssid; this.address = address; this.siteType = siteType;
            this.city = city; this.state = state; this.country = country; this.media = media; this.provider = provider;
            this.lat = lat; this.lng = lng; this.phone = phone; this.website = website;
        }

        JSONObject toJson(Double distanceMiles) throws JSONException {
            JSONObject o = new JSONObject();
            o.put("UID", uid).put("SiteName", siteName).put("SSID", ssid).put("SiteAddress", address)
                    .put("SiteType", siteType).put("City", city).put("State", state).put("Region", state)
                    .put("Country", country).put("MediaAccessType", media).put("ProviderName", provider)
                    .put("MapSearchName", siteName + " " + city).put("Latitude", lat).put("Longitude", lng);
            if (distanceMiles != null) {
                o.put("distance", distanceMiles);
            }
            return o;
        }
    }

    private static final List<Hotspot> TABLE = Arrays.asList(
            new Hotspot("HS-1001", "Central Station Cafe", "CafeFree", "1 Station Sq, London", "RESTAURANT", "London", "England", "GB", "WIFI", "CityNet", 51.5308, -0.1238, "+44 20 7000 1001", "http://cafe.example/"),
            new Hotspot("HS-1002", "Riverside Hotel", "Riverside-Guest", "22 Bank Rd, London", "HOTEL", "London", "England", "GB", "WIFI", "CityNet", 51.5080, -0.1180, "+44 20 7000 1002", "http://riverside.example/"),
            new Hotspot("HS-1003", "Expo Hall", "ExpoWiFi", "5 Fair Way, London", "CONVENTION", "London", "England", "GB", "WIFI", "EventNet", 51.4960, -0.1440, "", ""),
            new Hotspot("HS-1004", "Park Kiosk", "ParkNet", "Hyde Park, London", "", "London", "England", "GB", "WIFI", "CityNet", 51.5073, -0.1657, "", ""),
            new Hotspot("HS-1005", "Library Lounge", "LibraryNet", "96 Euston Rd, London", "", "London", "England", "GB", "WIRED", "CityNet", 51.5299, -0.1270, "", ""),
            new Hotspot("HS-1006", "Tower Bistro", "Bistro-WiFi", "3 Tower Hill, London", "RESTAURANT", "London", "England", "GB", "WIFI", "CityNet", 51.5094, -0.0762, "", ""),
            new Hotspot("HS-2001", "Heathrow Terminal 5", "Airport-Free", "Wallis Rd, Hounslow", "AIRPORT", "Hounslow", "England", "GB", "WIFI", "AirNet", 51.4723, -0.4887, "", "http://airport.example/"),
            new Hotspot("HS-3001", "Gare du Nord Cafe", "CafeParis", "18 Rue de Dunkerque, Paris", "RESTAURANT", "Paris", "Ile-de-France", "FR", "WIFI", "ParisNet", 48.8809, 2.3553, "+33 1 0000 3001", ""),
            new Hotspot("HS-3002", "Hotel Lumiere", "Lumiere", "4 Rue Lafayette, Paris", "HOTEL", "Paris", "Ile-de-France", "FR", "WIFI", "ParisNet", 48.8760, 2.3590, "", ""));

    @Override
    public void accept(HttpServer server) {
        server.createContext("/hotspots/nearby", this::nearby);
        server.createContext("/hotspots/cluster", this::cluster);
        server.createContext("/hotspots/submituserhotspotreport", this::report);
        server.createContext("/hotspots/getmapkey", this::mapKey);
        server.createContext("/hotspots/place/", this::place);
    }

    private void nearby(HttpExchange ex) throws IOException {
        Map<String, String> q = ProvisioningStub.query(ex.getRequestURI().getRawQuery());
        if (empty(q.get("api_key"))) { send(ex, 403, "text/plain", "api_key required"); return; }
        double lat, lng, miles; int limit;
        try {
            lat = Double.parseDouble(q.get("lat"));
            lng = Double.parseDouble(q.get("lng"));
            miles = Double.parseDouble(q.get("miles"));
            limit = Integer.parseInt(q.get("limit"));
        } catch (NullPointerException | NumberFormatException e) {
            send(ex, 400, "text/plain", "lat, lng, miles and limit are required numbers"); return;
        }
        String site = q.get("sitetype"), media = q.get("mediatype");
        List<Object[]> found = new ArrayList<>();
        for (Hotspot h : TABLE) {
            double d = miles(lat, lng, h.lat, h.lng);
            if (d <= miles && (empty(site) || site.equalsIgnoreCase(h.siteType))
                    && (empty(media) || media.equalsIgnoreCase(h.media))) {
                found.add(new Object[]{h, d});
            }
        }
        found.sort(Comparator.comparingDouble(o -> (Double) o[1]));
        JSONArray out = new JSONArray();
        try {
            for (int i = 0; i < found.size() && i < limit; i++) {
                out.put(((Hotspot) found.get(i)[0]).toJson((Double) found.get(i)[1]));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        send(ex, 200, "application/json", out.toString());
    }

    private void cluster(HttpExchange ex) throws IOException {
        Map<String, String> q = ProvisioningStub.query(ex.getRequestURI().getRawQuery());
        if (empty(q.get("api_key"))) { send(ex, 403, "text/plain", "api_key required"); return; }
        double nelat, nelng, swlat, swlng;
        try {
            nelat = Double.parseDouble(q.get("nelat"));
            nelng = Double.parseDouble(q.get("nelng"));
            swlat = Double.parseDouble(q.get("swlat"));
            swlng = Double.parseDouble(q.get("swlng"));
        } catch (NullPointerException | NumberFormatException e) {
            send(ex, 400, "text/plain", "nelat, nelng, swlat and swlng are required numbers"); return;
        }
        List<Hotspot> inside = new ArrayList<>();
        for (Hotspot h : TABLE) {
            if (h.lat <= nelat && h.lat >= swlat && h.lng <= nelng && h.lng >= swlng) {
                inside.add(h);
            }
        }
        try {
            JSONObject out = new JSONObject();
            if (inside.size() <= CLUSTER_THRESHOLD) {
                JSONArray list = new JSONArray();
                for (Hotspot h : inside) {
                    list.put(h.toJson(null));
                }
                out.put("Type", "HOTSPOT").put("Hotspots", list);
            } else {
                // group on a 4x4 grid over the box; each cell with hotspots is one cluster at their mean point
                Map<Integer, List<Hotspot>> cells = new LinkedHashMap<>();
                for (Hotspot h : inside) {
                    int row = cell(h.lat, swlat, nelat), col = cell(h.lng, swlng, nelng);
                    cells.computeIfAbsent(row * 4 + col, k -> new ArrayList<>()).add(h);
                }
                JSONArray clusters = new JSONArray();
                for (List<Hotspot> c : cells.values()) {
                    double sLat = 0, sLng = 0;
                    for (Hotspot h : c) { sLat += h.lat; sLng += h.lng; }
                    JSONObject cl = new JSONObject().put("Size", c.size())
                            .put("Centroid", new JSONObject().put("Latitude", sLat / c.size()).put("Longitude", sLng / c.size()));
                    if (c.size() == 1) {
                        cl.put("Hotspot", c.get(0).toJson(null));
                    }
                    clusters.put(cl);
                }
                out.put("Type", "CLUSTER").put("Clusters", clusters);
            }
            send(ex, 200, "application/json", out.toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static int cell(double v, double min, double max) {
        if (max <= min) return 0;
        return Math.min(3, Math.max(0, (int) ((v - min) / (max - min) * 4)));
    }

    private void report(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) { send(ex, 405, "text/plain", "POST only"); return; }
        Map<String, String> form = ProvisioningStub.query(PortalStub.read(ex.getRequestBody()));
        if (empty(form.get("api_key"))) { send(ex, 403, "text/plain", "api_key required"); return; }
        String text = form.get("userhotspotreport");
        try {
            JSONObject report = new JSONObject(text == null ? "" : text);
            String uid = report.optString("UID");
            Set<String> known = new HashSet<>();
            for (Hotspot h : TABLE) known.add(h.uid);
            if (!known.contains(uid) || empty(report.optString("ProblemType"))) {
                send(ex, 400, "text/plain", "unknown hotspot or no problem type"); return;
            }
            REPORTS.add(report.toString());
            send(ex, 200, "text/plain", "Received");
        } catch (JSONException e) {
            send(ex, 400, "text/plain", "userhotspotreport is not JSON");
        }
    }

    private void mapKey(HttpExchange ex) throws IOException {
        Map<String, String> q = ProvisioningStub.query(ex.getRequestURI().getRawQuery());
        if (empty(q.get("api_key"))) { send(ex, 403, "text/plain", "api_key required"); return; }
        if (!"google".equals(q.get("maptype"))) { send(ex, 400, "text/plain", "unknown maptype"); return; }
        send(ex, 200, "application/json", "{\"MapKey\":\"" + MAP_KEY + "\"}");
    }

    /** Places web service: nearbysearch/json, details/json, photo; the key must be given. */
    private void place(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/hotspots/place/".length());
        Map<String, String> q = ProvisioningStub.query(ex.getRequestURI().getRawQuery());
        try {
            if (empty(q.get("key")) || "null".equals(q.get("key"))) {
                send(ex, 200, "application/json", new JSONObject().put("status", "REQUEST_DENIED").toString());
                return;
            }
            if (path.equals("nearbysearch/json")) {
                String[] loc = String.valueOf(q.get("location")).split(",");
                double lat = Double.parseDouble(loc[0]), lng = Double.parseDouble(loc[1]);
                double radiusM = Double.parseDouble(q.get("radius"));
                String keyword = String.valueOf(q.get("keyword")).toLowerCase();
                JSONArray results = new JSONArray();
                for (Hotspot h : TABLE) {
                    String name = h.siteName.toLowerCase();
                    if (miles(lat, lng, h.lat, h.lng) * 1609.34 <= radiusM && (keyword.contains(name) || name.contains(keyword))) {
                        results.put(new JSONObject().put("name", h.siteName).put("reference", "ref-" + h.uid));
                    }
                }
                send(ex, 200, "application/json", new JSONObject()
                        .put("status", results.length() > 0 ? "OK" : "ZERO_RESULTS").put("results", results).toString());
            } else if (path.equals("details/json")) {
                Hotspot h = byRef(q.get("reference"), "ref-");
                if (h == null) {
                    send(ex, 200, "application/json", new JSONObject().put("status", "NOT_FOUND").toString());
                    return;
                }
                JSONArray photos = new JSONArray();
                for (int i = 1; i <= 2; i++) {
                    photos.put(new JSONObject().put("photo_reference", "photo-" + h.uid + "-" + i)
                            .put("html_attributions", new JSONArray()));
                }
                JSONObject result = new JSONObject().put("formatted_address", h.address)
                        .put("formatted_phone_number", h.phone).put("website", h.website).put("photos", photos)
                        .put("opening_hours", new JSONObject().put("open_now", true).put("periods", new JSONArray()
                                .put(new JSONObject().put("open", new JSONObject().put("day", 1).put("time", "0800"))
                                        .put("close", new JSONObject().put("day", 1).put("time", "1800")))));
                send(ex, 200, "application/json", new JSONObject().put("status", "OK").put("result", result).toString());
            } else if (path.equals("photo")) {
                String ref = String.valueOf(q.get("photoreference"));
                if (byRef(ref.replaceFirst("-\\d+$", ""), "photo-") == null) { send(ex, 404, "text/plain", "no photo"); return; }
                int w = Math.max(1, Math.min(64, Integer.parseInt(q.getOrDefault("maxwidth", "16"))));
                int hgt = Math.max(1, Math.min(64, Integer.parseInt(q.getOrDefault("maxheight", "16"))));
                ex.getResponseHeaders().set("Content-Type", "image/bmp");
                byte[] bmp = bmp(w, hgt, ref.hashCode());
                ex.sendResponseHeaders(200, bmp.length);
                try (OutputStream os = ex.getResponseBody()) { os.write(bmp); }
            } else {
                send(ex, 404, "text/plain", "unknown Places call");
            }
        } catch (JSONException | NumberFormatException | ArrayIndexOutOfBoundsException e) {
            send(ex, 400, "application/json", "{\"status\":\"INVALID_REQUEST\"}");
        }
    }

    private static Hotspot byRef(String ref, String prefix) {
        if (ref == null || !ref.startsWith(prefix)) return null;
        String uid = ref.substring(prefix.length());
        for (Hotspot h : TABLE) if (h.uid.equals(uid)) return h;
        return null;
    }

    /** A small 24-bit BMP of one colour taken from seed. */
    private static byte[] bmp(int w, int h, int seed) {
        int rowSize = (w * 3 + 3) & ~3, size = 54 + rowSize * h;
        byte[] b = new byte[size];
        b[0] = 'B'; b[1] = 'M'; le(b, 2, size); le(b, 10, 54); le(b, 14, 40); le(b, 18, w); le(b, 22, h);
        b[26] = 1; b[28] = 24; le(b, 34, rowSize * h);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            int p = 54 + y * rowSize + x * 3;
            b[p] = (byte) seed; b[p + 1] = (byte) (seed >> 8); b[p + 2] = (byte) (seed >> 16);
        }
        return b;
    }

    private static void le(byte[] b, int off, int v) {
        b[off] = (byte) v; b[off + 1] = (byte) (v >> 8); b[off + 2] = (byte) (v >> 16); b[off + 3] = (byte) (v >> 24);
    }

    /** Great-circle distance in statute miles. */
    static double miles(double lat1, double lng1, double lat2, double lng2) {
        double r = 3958.8, dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.asin(Math.sqrt(a));
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        PortalStub.send(ex, code, type, body);
    }
}
