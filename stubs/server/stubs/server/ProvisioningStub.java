package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the provisioning and activation server, under /prov (the app's raw/serverconfig points its profile and
 * activation servers at http://127.0.0.1:18080/prov/):
 * <ul>
 * <li>GET  /prov/finder?targetplatform&amp;targetclass&amp;profileid&amp;cv - profile finder: the UpdateResponse of a
 * profile that needs no PIN, 403 for a PIN profile, 404 for an unknown one;</li>
 * <li>POST /prov/login (profileid=ID.V0&amp;pin=PIN) - PIN login: 200 with a session cookie, 401 on a wrong PIN;</li>
 * <li>GET  /prov/update?id&amp;profileid=ID.Vversion&amp;test - the UpdateResponse listing the Profile (zip),
 * Directory and Policy resources when the server holds a newer version, an empty one when the client is up to
 * date; a PIN profile's first download needs the login cookie; "server busy" (503) while failures are asked for
 * ({@link #failNextUpdates});</li>
 * <li>GET  /prov/resource/ID/NAME - the resources: Profile.zip is built from the profile folder (stubs/server/profile)
 * plus a ProfileInfo.xml for ID, the other names are files of that folder;</li>
 * <li>GET  /prov/authorize?profileid&amp;username&amp;targetplatform&amp;targetclass - authorization reply;</li>
 * <li>GET  /prov/clientid?guid&amp;... - the client (dialer) id of the device;</li>
 * <li>GET  /prov/aca/registration?guid&amp;username - ACA registration status as text;</li>
 * <li>POST /prov/aca/credentials, /prov/aca/migrate, /prov/aca/reissue - ACA JSON requests.</li>
 * </ul>
 * Requests other than update and authorize must carry the client's X-OM-ACA-Key. User names pick the ACA case: a user part starting with
 * "suspended", "unregistered", "unknown", "missing", "noemail", "later", "disabled" or "reject" gets that answer.
 * Every request is kept in {@link #REQUESTS} ("METHOD path") for tests to read what the app sent.
 */
public class ProvisioningStub implements Consumer<HttpServer> {

    /** The key the app sends (values/config_values.xml aca_key_value). */
    static final String ACA_KEY = "YOUR_ACA_KEY";

    public static final List<String> REQUESTS = new CopyOnWriteArrayList<>();

    /** Profiles the server knows: id, PIN (null: none needed) and the version it serves. */
    static final class Profile {
        final String id;
        final String pin;
        final int version;

        Profile(String id, String pin, int version) {
            this.id = id;
            this.pin = pin;
            this.version = version;
        }
    }

    static final Map<String, Profile> PROFILES = new LinkedHashMap<>();

    static {
        PROFILES.put("1000", new Profile("1000", null, 2));
        PROFILES.put("2000", new Profile("2000", "4321", 1));
        PROFILES.put("3000", new Profile("3000", null, 1));
    }

    /** Company domains the ACA e-mail verification accepts. */
    static final List<String> COMPANY_DOMAINS = Arrays.asList("stub.example", "partner.example");

    /**
     * ACA credentials issued, user name -> {secret, auth token, client id, password}: the gateways of PortalStub know
     * these accounts and check their password or dynamic password.
     */
    static final Map<String, String[]> ACA_ISSUED = new ConcurrentHashMap<>();

    /** Update requests still to be refused as "server busy". */
    private static final AtomicInteger updateFailures = new AtomicInteger();

    /** The next count update requests are answered 503 "server busy", as an overloaded server does. */
    public static void failNextUpdates(int count) {
        updateFailures.set(count);
    }

    /** Session cookie value -> profile id it was issued for. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    private final File profileDir = findProfileDir();

    @Override
    public void accept(HttpServer server) {
        server.createContext("/prov/", this::handle);
    }

    static File findProfileDir() {
        for (String candidate : new String[] {"stubs/server/profile", "../stubs/server/profile"}) {
            File dir = new File(candidate);
            if (dir.isDirectory()) {
                return dir;
            }
        }
        return new File("stubs/server/profile");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            REQUESTS.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath());
            String path = ex.getRequestURI().getPath().substring("/prov/".length());
            if (path.startsWith("resource/")) {
                resource(ex, path.substring("resource/".length()));
                return;
            }
            if (!ACA_KEY.equals(ex.getRequestHeaders().getFirst("X-OM-ACA-Key")) && !path.equals("authorize") && !path.equals("update")) {
                send(ex, 403, "text/plain", "missing or wrong X-OM-ACA-Key");
                return;
            }
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            switch (path) {
                case "finder": finder(ex, q); break;
                case "login": login(ex); break;
                case "update": update(ex, q); break;
                case "authorize": authorize(ex, q); break;
                case "clientid": clientId(ex, q); break;
                case "aca/registration": registration(ex, q); break;
                case "aca/credentials": credentials(ex); break;
                case "aca/migrate": migrate(ex, false); break;
                case "aca/reissue": migrate(ex, true); break;
                default: send(ex, 404, "text/plain", "no such service");
            }
        } catch (RuntimeException | JSONException e) {
            send(ex, 400, "text/plain", "bad request: " + e.getMessage());
        }
    }

    // ---------------------------------------------------------------- provisioning

    private void finder(HttpExchange ex, Map<String, String> q) throws IOException {
        if (!"Android".equals(q.get("targetplatform")) || isEmpty(q.get("targetclass"))) {
            send(ex, 400, "text/plain", "targetplatform/targetclass missing");
            return;
        }
        Profile p = PROFILES.get(trim(q.get("profileid")));
        if (p == null) {
            send(ex, 404, "text/plain", "unknown profile");
        } else if (p.pin != null) {
            send(ex, 403, "text/plain", "pin required");
        } else {
            send(ex, 200, "text/xml", updateResponse(p, true));
        }
    }

    private void login(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            send(ex, 405, "text/plain", "POST expected");
            return;
        }
        Map<String, String> form = query(PortalStub.read(ex.getRequestBody()));
        String[] idVersion = splitVersion(form.get("profileid"));
        Profile p = PROFILES.get(idVersion[0]);
        if (p == null) {
            send(ex, 404, "text/plain", "unknown profile");
            return;
        }
        if (p.pin != null && !p.pin.equals(form.get("pin"))) {
            send(ex, 401, "text/plain", "pin mismatch");
            return;
        }
        String session = UUID.randomUUID().toString().replace("-", "");
        sessions.put(session, p.id);
        ex.getResponseHeaders().add("Set-Cookie", "PROVSESSION=" + session + "; Path=/prov");
        send(ex, 200, "text/plain", "OK");
    }

    private void update(HttpExchange ex, Map<String, String> q) throws IOException {
        if (updateFailures.getAndUpdate(n -> n > 0 ? n - 1 : 0) > 0) {
            send(ex, 503, "text/plain", "server busy");
            return;
        }
        String[] idVersion = splitVersion(q.get("profileid"));
        Profile p = PROFILES.get(idVersion[0]);
        if (p == null) {
            send(ex, 404, "text/plain", "unknown profile");
            return;
        }
        int clientVersion = parseVersion(idVersion[1]);
        if (p.pin != null && clientVersion == 0 && !p.id.equals(sessionProfile(ex))) {
            send(ex, 403, "text/plain", "login required");
            return;
        }
        send(ex, 200, "text/xml", updateResponse(p, clientVersion < p.version));
    }

    private String sessionProfile(HttpExchange ex) {
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String header : cookies) {
                for (String cookie : header.split(";")) {
                    String c = cookie.trim();
                    if (c.startsWith("PROVSESSION=")) {
                        String profile = sessions.get(c.substring("PROVSESSION=".length()));
                        if (profile != null) {
                            return profile;
                        }
                    }
                }
            }
        }
        return null;
    }

    /** The UpdateResponse the client's UpdateResponseXml reads: UpdateResponse/Job/Resource(Name, Compressed)/URL. */
    static String updateResponse(Profile p, boolean withResources) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<UpdateResponse>\n  <Job>\n");
        if (withResources) {
            String base = StubServer.BASE_URL + "/prov/resource/" + p.id + "/";
            sb.append(resource("Profile", true, base + "Profile.zip"));
            sb.append(resource("Directory", false, base + "Directory1.xml"));
            sb.append(resource("Policy", false, base + "GlobalCMPolicy.XML"));
        }
        return sb.append("  </Job>\n</UpdateResponse>\n").toString();
    }

    private static String resource(String name, boolean compressed, String url) {
        return "    <Resource Name=\"" + name + "\" Compressed=\"" + compressed + "\"><URL>" + url + "</URL></Resource>\n";
    }

    private void resource(HttpExchange ex, String rest) throws IOException {
        int slash = rest.indexOf('/');
        Profile p = slash > 0 ? PROFILES.get(rest.substring(0, slash)) : null;
        String name = slash > 0 ? rest.substring(slash + 1) : "";
        if (p == null || name.contains("/") || name.contains("..")) {
            send(ex, 404, "text/plain", "no such resource");
            return;
        }
        if (name.equals("Profile.zip")) {
            sendBytes(ex, 200, "application/zip", profileZip(p));
            return;
        }
        File file = new File(profileDir, name);
        if (!file.isFile()) {
            send(ex, 404, "text/plain", "no such resource");
            return;
        }
        sendBytes(ex, 200, "text/xml", Files.readAllBytes(file.toPath()));
    }

    static String profileInfo(Profile p) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<ProfileInfo>\n    <ProfileID>" + p.id + "</ProfileID>\n"
                + "    <AccountID>100</AccountID>\n    <Platform>Android</Platform>\n    <Version>" + p.version
                + "</Version>\n    <TestProfile>no</TestProfile>\n    <ReplaceProfile>yes</ReplaceProfile>\n</ProfileInfo>\n";
    }

    private byte[] profileZip(Profile p) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("ProfileInfo.xml"));
            zip.write(profileInfo(p).getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            File[] files = profileDir.listFiles();
            if (files != null) {
                Arrays.sort(files);
                for (File f : files) {
                    // a folder (Custom: the CM policy, legal documents, CA certificates) goes in with its files under its name
                    File[] entries = f.isDirectory() ? f.listFiles() : new File[] {f};
                    Arrays.sort(entries);
                    for (File entry : entries) {
                        zip.putNextEntry(new ZipEntry(f.isDirectory() ? f.getName() + "/" + entry.getName() : entry.getName()));
                        zip.write(Files.readAllBytes(entry.toPath()));
                        zip.closeEntry();
                    }
                }
            }
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- authorization, client id

    private void authorize(HttpExchange ex, Map<String, String> q) throws IOException {
        if (!"Android".equals(q.get("targetplatform")) || isEmpty(q.get("targetclass")) || isEmpty(q.get("username"))) {
            send(ex, 400, "text/plain", "targetplatform/targetclass/username missing");
            return;
        }
        String user = q.get("username");
        Profile p = PROFILES.get(trim(q.get("profileid")));
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<AuthorizationResponse>\n");
        if (p == null || userPart(user).startsWith("reject")) {
            sb.append("  <Status>Rejected</Status>\n  <Action>disconnect</Action>\n");
        } else if (user.toLowerCase().endsWith("@partner.example") && !p.id.equals("3000")) {
            // partner users belong to profile 3000: switch to it
            sb.append("  <Status>Authorized</Status>\n  <Action>switch</Action>\n  <ProfileId>3000</ProfileId>\n  <Pin></Pin>\n");
        } else {
            sb.append("  <Status>Authorized</Status>\n");
        }
        send(ex, 200, "text/xml", sb.append("</AuthorizationResponse>\n").toString());
    }

    private void clientId(HttpExchange ex, Map<String, String> q) throws IOException {
        String guid = q.get("guid");
        if (isEmpty(guid) || !"Android".equals(q.get("targetplatform")) || isEmpty(q.get("targetclass"))) {
            send(ex, 400, "text/plain", "guid/targetplatform/targetclass missing");
            return;
        }
        send(ex, 200, "application/text", clientIdFor(guid));
    }

    /** The client id the server assigns to a device: derived from its guid, letters and digits only. */
    public static String clientIdFor(String guid) {
        return "CID_" + sha256(guid).substring(0, 16).toUpperCase();
    }

    // ---------------------------------------------------------------- ACA

    private void registration(HttpExchange ex, Map<String, String> q) throws IOException {
        String user = q.get("username");
        if (isEmpty(q.get("guid")) || isEmpty(user) || !user.contains("@")) {
            send(ex, 400, "text/plain", "guid/username missing");
            return;
        }
        send(ex, 200, "text/plain", registrationStatus(user));
    }

    static String registrationStatus(String user) {
        String u = userPart(user);
        if (u.startsWith("suspended")) return "SUSPENDED";
        if (u.startsWith("unregistered")) return "UN_REGISTERED";
        if (u.startsWith("unknown")) return "UNKNOWN";
        if (u.startsWith("missing")) return "DEVICE_NOT_FOUND";
        return "REGISTERED";
    }

    private void credentials(HttpExchange ex) throws IOException, JSONException {
        JSONObject req = new JSONObject(PortalStub.read(ex.getRequestBody()));
        for (String key : new String[] {"username", "password", "targetclass", "targetplatform", "prodname", "prodversion"}) {
            if (isEmpty(req.optString(key, null))) {
                send(ex, 400, "application/json", new JSONObject().put("error", key + " missing").toString());
                return;
            }
        }
        String status = userPart(req.getString("username")).startsWith("reject") ? "REJECTED" : "AUTHENTICATED";
        send(ex, 200, "application/json", new JSONObject().put("status", status).toString());
    }

    private void migrate(HttpExchange ex, boolean reissue) throws IOException, JSONException {
        JSONObject req = new JSONObject(PortalStub.read(ex.getRequestBody()));
        for (String key : new String[] {"targetclass", "targetplatform", "prodname", "prodversion", "guid"}) {
            if (isEmpty(req.optString(key, null))) {
                send(ex, 400, "application/json", new JSONObject().put("error", key + " missing").toString());
                return;
            }
        }
        send(ex, 200, "application/json", migrationReply(req, reissue).toString());
    }

    static JSONObject migrationReply(JSONObject req, boolean reissue) throws JSONException {
        JSONObject reply = new JSONObject();
        String email = req.optString("emailaddress", "");
        String username = req.optString("username", "");
        String u = userPart(username);
        if (!isEmpty(email) && !reissue) {
            String domain = email.contains("@") ? email.substring(email.indexOf('@') + 1).toLowerCase() : "";
            return reply.put("result", COMPANY_DOMAINS.contains(domain) ? "EmailSent" : "InvalidEmail_CompanyNotFound");
        }
        if (isEmpty(username) || isEmpty(req.optString("password", ""))) {
            return reply.put("result", "RS_AuthorizationFailed_Retry");
        }
        if (u.startsWith("suspended")) return reply.put("result", "Deactivate_UserSuspended");
        if (u.startsWith("disabled")) return reply.put("result", "ServiceNotEnabled");
        if (u.startsWith("later")) return reply.put("result", "AuthorizedRetryLater");
        if (u.startsWith("noemail")) {
            return reply.put("result", "emailRequired")
                    .put("emaildetails", new JSONObject().put("domainlist", new JSONArray(COMPANY_DOMAINS)));
        }
        String guid = req.getString("guid");
        String seed = guid + "|" + u + (reissue ? "|reissue" : "");
        JSONObject cred = new JSONObject()
                .put("prefix", "")
                .put("username", "aca_" + sha256(guid + "|" + u).substring(0, 10))
                .put("domain", "stub.example")
                .put("password", sha256("pwd|" + seed).substring(0, 12))
                .put("credtype", "ACAMigrated")
                .put("activationemail", u + "@stub.example")
                .put("secret", sha256("secret|" + seed).substring(0, 32))
                .put("authtoken", sha256("token|" + seed).substring(0, 32))
                .put("sessionIdentifierPrefix", "");
        ACA_ISSUED.put(cred.getString("username"),
                new String[] {cred.getString("secret"), cred.getString("authtoken"), clientIdFor(guid),
                        cred.getString("password")});
        return reply.put("result", "Success").put("status", registrationStatus(username))
                .put("credentials", cred).put("dialerId", clientIdFor(guid));
    }

    // ---------------------------------------------------------------- helpers

    static String userPart(String nai) {
        if (nai == null) {
            return "";
        }
        String u = nai;
        int at = u.indexOf('@');
        if (at >= 0) u = u.substring(0, at);
        int slash = u.lastIndexOf('/');
        if (slash >= 0) u = u.substring(slash + 1);
        return u.toLowerCase();
    }

    /** "1000.V2" -> {"1000", "2"}; "1000" -> {"1000", ""}. */
    static String[] splitVersion(String profileId) {
        String s = trim(profileId);
        int v = s.lastIndexOf(".V");
        return v < 0 ? new String[] {s, ""} : new String[] {s.substring(0, v), s.substring(v + 2)};
    }

    /** The leading number of a version ("2", "2.0" -> 2); 0 when there is none. */
    static int parseVersion(String v) {
        int n = 0;
        for (int i = 0; v != null && i < v.length() && Character.isDigit(v.charAt(i)); i++) {
            n = n * 10 + (v.charAt(i) - '0');
        }
        return n;
    }

    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    static String sha256(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        sendBytes(ex, code, type, text.getBytes(StandardCharsets.UTF_8));
    }

    static void sendBytes(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
