package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the hotspot gateways and auth servers the app's authentication code talks to, under /portal.
 * The accounts the gateways know are {@link #USER} and {@link #PROFILE_NAI}, both with {@link #PASSWORD}, and the ACA
 * accounts ProvisioningStub issued, with their password or their dynamic password ({@link #knownUser}).
 * <ul>
 * <li>Smart-client hotspot (GIS, also used by FLT2): GET /portal/ (where WebStub's AmIOn page redirects while the
 * portal is in the way) answers the WISPr Redirect 100/0 with LoginURL /portal/gis/login. POST /portal/gis/login
 * (form UserName, Password, OriginatingServer) answers AuthenticationReply 120/50 with a LogoffURL for a new
 * session and takes the portal out of the way (WebStub.setOnline(true)); an iSEEL login's SPAP credential for
 * {@link #PROFILE_NAI} and {@link #PASSWORD} is accepted too ({@link #spapAccepted}); a wrong password gives
 * 120/100; a user name ending in "+poll" gets 120/201 with a LoginResultsURL, which answers 140/50 on the next GET.
 * GET /portal/gis/logoff?session=S answers LogoffReply 130/150 for a live session (255 otherwise) and puts the
 * portal back in the way. GET /portal/gis/abort (the AbortLoginURL) redirects (307) to /portal/.</li>
 * <li>Plain web portal (FHIS): GET /portal/fhis/ is its landing page (terms of use and a link to accept them);
 * GET /portal/fhis/accept?terms=yes opens the network (200 "... connected. OK"), without terms=yes it answers
 * 403.</li>
 * <li>Captcha before login (CG): GET /portal/cg/ answers a PreLogin 200/201 with a captcha page and a results URL
 * for a new captcha id while that captcha is unsolved; the page's form posts its id (hidden) and the answer to
 * POST /portal/cg/captcha (form id, answer), where the answer
 * "human" solves it. GET /portal/cg/status?id=N answers PreLoginStatusReply 201/201 while unsolved, 201/50 once
 * solved (after which GET /portal/cg/ answers the plain GIS Redirect).</li>
 * <li>Captcha inside login (GC): GET /portal/gc/ answers a Redirect with LoginURL /portal/gc/login; the login
 * POST with the right credentials answers 120/201 with the captcha page (RedirectionURL) and
 * LoginResultsURL /portal/gc/poll?id=N; the poll answers 140/201 with CaptchaPollReply 140/201 until the captcha
 * is solved (POST /portal/gc/captcha, form id, answer "human"), then CaptchaPollReply 140/50 once, then 140/50
 * with a LogoffURL.</li>
 * <li>Open access (OAA): POST /portal/oaa/start and /portal/oaa/stop take JSON (header authkey
 * {@link #OAA_AUTH_KEY}, else 401); a start needs sessionid, ssid, bssid, authtype, localtime, username and password
 * ("accept" for a known account and its password, else "reject"); a stop needs a sessionid ("accept"). Bodies that
 * are not JSON get 400. {@link #failNextOaa(int)} makes the next requests answer 500.</li>
 * <li>DS registration: POST /portal/ds/register, JSON with dsRegType, dsRegUuid, dsRegKey or dsRegEncKey,
 * dsRegEmail and dsRegPassword, header X-OM-ACA-Key {@link #ACA_KEY}; the dsRegisterResponse XML says OK or
 * FAIL with an error code.</li>
 * <li>In-flight activation (FLT1), per device=D query parameter: GET /portal/flt1/state answers
 * {"activated":bool}; POST /portal/flt1/activate (form username, password) answers {"status":"activated"} for the
 * known account, else {"status":"rejected"}.</li>
 * </ul>
 * Every request is kept in {@link #REQUESTS} ("METHOD path") for tests to read what the app sent.
 */
public class PortalStub implements java.util.function.Consumer<HttpServer> {

    public static final String USER = "alice@portal.test";
    public static final String PASSWORD = "wonderland";
    /**
     * the bundled profile's NAI (AuthFormat %p%a%u@%d without the session id %p puts before it), known to the gateways
     * like {@link #USER}
     */
    public static final String PROFILE_NAI = "STUB/alice@stub.example";
    public static final String OAA_AUTH_KEY = "YOUR_OAA_AUTH_KEY";
    public static final String ACA_KEY = "YOUR_ACA_KEY";
    public static final String CAPTCHA_ANSWER = "human";

    public static final List<String> REQUESTS = new CopyOnWriteArrayList<>();
    /** OAA JSON bodies received, in order */
    public static final List<String> OAA_BODIES = new CopyOnWriteArrayList<>();

    private static final String BASE = StubServer.BASE_URL + "/portal";
    private static final AtomicInteger ids = new AtomicInteger(1);
    private static final Set<String> sessions = ConcurrentHashMap.newKeySet();
    /** GIS sessions whose login result is still to be fetched */
    private static final Set<String> pendingResults = ConcurrentHashMap.newKeySet();
    /** captcha id -> state: 0 unsolved, 1 solved (not yet reported), 2 reported */
    private static final Map<String, Integer> captchas = new ConcurrentHashMap<>();
    private static volatile String cgCaptcha;
    private static final Set<String> activatedDevices = ConcurrentHashMap.newKeySet();
    private static final AtomicInteger oaaFailures = new AtomicInteger();

    public static void failNextOaa(int count) {
        oaaFailures.set(count);
    }

    @Override
    public void accept(HttpServer server) {
        server.createContext("/portal/", PortalStub::handle);
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        REQUESTS.add(method + " " + path);
        Map<String, String> query = ProvisioningStub.query(ex.getRequestURI().getRawQuery());
        try {
            if (path.equals("/portal/") || path.equals("/portal/gis/")) {
                requireGet(ex, method);
                sendXml(ex, page(wispr("Redirect", fields("MessageType", "100", "ResponseCode", "0",
                        "AccessLocation", "stub-1", "LocationName", "Portal stand-in",
                        "LoginURL", BASE + "/gis/login", "AbortLoginURL", BASE + "/gis/abort"))));
            } else if (path.equals("/portal/gis/login")) {
                gisLogin(ex, method, readForm(ex, method), false);
            } else if (path.equals("/portal/gis/abort")) {
                // an aborted login goes back to the gateway's start page
                requireGet(ex, method);
                ex.getResponseHeaders().set("Location", BASE + "/");
                send(ex, 307, "text/plain", "login aborted");
            } else if (path.equals("/portal/fhis/")) {
                fhisLanding(ex, method);
            } else if (path.equals("/portal/fhis/accept")) {
                // a plain web portal (FHIS): accepting the terms opens the network
                requireGet(ex, method);
                if ("yes".equals(query.get("terms"))) {
                    WebStub.setOnline(true);
                    send(ex, 200, "text/html", "<html><body>Welcome, you are connected. OK</body></html>");
                } else {
                    send(ex, 403, "text/html", "<html><body>Please accept the terms</body></html>");
                }
            } else if (path.equals("/portal/gis/result")) {
                requireGet(ex, method);
                String session = query.get("session");
                if (session != null && pendingResults.remove(session)) {
                    sendXml(ex, wispr("AuthenticationPollReply", fields("MessageType", "140", "ResponseCode", "50",
                            "LogoffURL", BASE + "/gis/logoff?session=" + session)));
                } else {
                    sendXml(ex, wispr("AuthenticationPollReply", fields("MessageType", "140", "ResponseCode", "255")));
                }
            } else if (path.equals("/portal/gis/logoff")) {
                requireGet(ex, method);
                String session = query.get("session");
                boolean live = session != null && sessions.remove(session);
                if (live) {
                    WebStub.setOnline(false);
                }
                sendXml(ex, wispr("LogoffReply", fields("MessageType", "130", "ResponseCode", live ? "150" : "255")));
            } else if (path.equals("/portal/cg/")) {
                requireGet(ex, method);
                cgLookup(ex);
            } else if (path.equals("/portal/cg/captcha") || path.equals("/portal/gc/captcha")) {
                captchaPage(ex, method, query.get("id"));
            } else if (path.equals("/portal/cg/status")) {
                requireGet(ex, method);
                Integer state = captchas.get(String.valueOf(query.get("id")));
                String code = state == null ? "100" : state == 0 ? "201" : "50";
                sendXml(ex, wispr("PreLoginStatusReply", fields("MessageType", "201", "ResponseCode", code,
                        "RetryCount", "0")));
            } else if (path.equals("/portal/gc/")) {
                requireGet(ex, method);
                sendXml(ex, page(wispr("Redirect", fields("MessageType", "100", "ResponseCode", "0",
                        "LoginURL", BASE + "/gc/login", "AbortLoginURL", BASE + "/gis/abort"))));
            } else if (path.equals("/portal/gc/login")) {
                gisLogin(ex, method, readForm(ex, method), true);
            } else if (path.equals("/portal/gc/poll")) {
                requireGet(ex, method);
                gcPoll(ex, query.get("id"));
            } else if (path.equals("/portal/oaa/start") || path.equals("/portal/oaa/stop")) {
                oaa(ex, method, path.endsWith("start"));
            } else if (path.equals("/portal/ds/register")) {
                dsRegister(ex, method);
            } else if (path.equals("/portal/flt1/state")) {
                requireGet(ex, method);
                send(ex, 200, "application/json", "{\"activated\":" + activatedDevices.contains(device(query)) + "}");
            } else if (path.equals("/portal/flt1/activate")) {
                Map<String, String> form = readForm(ex, method);
                boolean ok = knownUser(form.get("username"), form.get("password"));
                if (ok) {
                    activatedDevices.add(device(query));
                }
                send(ex, 200, "application/json", "{\"status\":\"" + (ok ? "activated" : "rejected") + "\"}");
            } else {
                send(ex, 404, "text/plain", "no such page");
            }
        } catch (BadRequest e) {
            send(ex, e.code, "text/plain", e.getMessage());
        }
    }

    private static String device(Map<String, String> query) {
        String d = query.get("device");
        return d == null ? "" : d;
    }

    private static void gisLogin(HttpExchange ex, String method, Map<String, String> form, boolean captcha) throws IOException {
        String user = form.get("UserName");
        String password = form.get("Password");
        if (user == null || password == null || form.get("OriginatingServer") == null) {
            throw new BadRequest(400, "UserName, Password and OriginatingServer are needed");
        }
        boolean poll = user.endsWith("+poll");
        String account = poll ? user.substring(0, user.length() - 5) : user;
        if (!knownUser(account, password) && !spapAccepted(account, password)) {
            sendXml(ex, wispr("AuthenticationReply", fields("MessageType", "120", "ResponseCode", "100",
                    "ReplyMessage", "Invalid user name or password")));
            return;
        }
        String session = String.valueOf(ids.getAndIncrement());
        sessions.add(session);
        if (captcha) {
            captchas.put(session, 0);
            sendXml(ex, wispr("AuthenticationReply", fields("MessageType", "120", "ResponseCode", "201",
                    "RedirectionURL", BASE + "/gc/captcha?id=" + session, "Delay", "1",
                    "LoginResultsURL", BASE + "/gc/poll?id=" + session)));
        } else if (poll) {
            pendingResults.add(session);
            WebStub.setOnline(true);
            sendXml(ex, wispr("AuthenticationReply", fields("MessageType", "120", "ResponseCode", "201", "Delay", "1",
                    "LoginResultsURL", BASE + "/gis/result?session=" + session)));
        } else {
            WebStub.setOnline(true);
            sendXml(ex, wispr("AuthenticationReply", fields("MessageType", "120", "ResponseCode", "50",
                    "LogoffURL", BASE + "/gis/logoff?session=" + session,
                    "RedirectionURL", BASE + "/gis/welcome")));
        }
    }

    private static void cgLookup(HttpExchange ex) throws IOException {
        String id = cgCaptcha;
        Integer state = id == null ? null : captchas.get(id);
        if (state != null && state != 0) {
            // solved: the gateway now lets the smart client log in
            cgCaptcha = null;
            sendXml(ex, page(wispr("Redirect", fields("MessageType", "100", "ResponseCode", "0",
                    "LoginURL", BASE + "/gis/login", "AbortLoginURL", BASE + "/gis/abort"))));
            return;
        }
        if (id == null) {
            id = String.valueOf(ids.getAndIncrement());
            captchas.put(id, 0);
            cgCaptcha = id;
        }
        sendXml(ex, page(wispr("PreLogin", fields("MessageType", "200", "ResponseCode", "201",
                "PreLoginURL", BASE + "/cg/captcha?id=" + id, "PreLoginMethod", "captcha", "RetryLimit", "3",
                "PreLoginResultsURL", BASE + "/cg/status?id=" + id))));
    }

    private static void captchaPage(HttpExchange ex, String method, String captchaId) throws IOException {
        if ("GET".equals(method)) {
            send(ex, 200, "text/html", "<html><body><form method=\"post\"><img src=\"captcha.png\"/>"
                    + "<input type=\"hidden\" name=\"id\" value=\"" + captchaId + "\"/>"
                    + "<input name=\"answer\"/></form></body></html>");
            return;
        }
        Map<String, String> form = readForm(ex, method);
        String id = form.get("id");
        if (id == null || !captchas.containsKey(id)) {
            throw new BadRequest(404, "no such captcha");
        }
        boolean right = CAPTCHA_ANSWER.equals(form.get("answer"));
        if (right) {
            captchas.put(id, 1);
        }
        send(ex, 200, "text/plain", right ? "solved" : "wrong answer");
    }

    private static void gcPoll(HttpExchange ex, String id) throws IOException {
        Integer state = id == null ? null : captchas.get(id);
        String next = BASE + "/gc/poll?id=" + id;
        if (state == null) {
            sendXml(ex, wispr("AuthenticationPollReply", fields("MessageType", "140", "ResponseCode", "255")));
        } else if (state == 0 || state == 1) {
            String captchaCode = state == 0 ? "201" : "50";
            if (state == 1) {
                captchas.put(id, 2);
            }
            sendXml(ex, wispr("AuthenticationPollReply", fields("MessageType", "140", "ResponseCode", "201",
                    "Delay", "1", "LoginResultsURL", next))
                    + "<CaptchaPollReply><MessageType>140</MessageType><ResponseCode>" + captchaCode
                    + "</ResponseCode></CaptchaPollReply>");
        } else {
            captchas.remove(id);
            WebStub.setOnline(true);
            sendXml(ex, wispr("AuthenticationPollReply", fields("MessageType", "140", "ResponseCode", "50",
                    "LogoffURL", BASE + "/gis/logoff?session=" + id)));
        }
    }

    private static void oaa(HttpExchange ex, String method, boolean start) throws IOException {
        if (!"POST".equals(method)) {
            throw new BadRequest(405, "POST only");
        }
        if (!OAA_AUTH_KEY.equals(ex.getRequestHeaders().getFirst("authkey"))) {
            throw new BadRequest(401, "bad authkey");
        }
        String body = read(ex.getRequestBody());
        OAA_BODIES.add(body);
        if (oaaFailures.getAndUpdate(n -> n > 0 ? n - 1 : 0) > 0) {
            send(ex, 500, "application/json", "{\"status\":\"error\",\"message\":\"server busy\"}");
            return;
        }
        Map<String, String> json = flatJson(body);
        if (json == null) {
            throw new BadRequest(400, "not JSON");
        }
        String[] needed = start
                ? new String[] {"sessionid", "ssid", "bssid", "authtype", "localtime", "username", "password"}
                : new String[] {"sessionid"};
        for (String name : needed) {
            if (json.get(name) == null || json.get(name).isEmpty()) {
                sendJson(ex, "reject", "missing " + name);
                return;
            }
        }
        if (start && !knownUser(json.get("username"), json.get("password"))) {
            sendJson(ex, "reject", "unknown credentials");
            return;
        }
        sendJson(ex, "accept", start ? "session started" : "session stopped");
    }

    private static void dsRegister(HttpExchange ex, String method) throws IOException {
        if (!"POST".equals(method)) {
            throw new BadRequest(405, "POST only");
        }
        Map<String, String> json = flatJson(read(ex.getRequestBody()));
        String errCode = "0";
        String errMsg = "";
        if (!ACA_KEY.equals(ex.getRequestHeaders().getFirst("X-OM-ACA-Key"))) {
            errCode = "401";
            errMsg = "bad key";
        } else if (json == null) {
            errCode = "400";
            errMsg = "not JSON";
        } else {
            for (String name : new String[] {"dsRegType", "dsRegUuid", "dsRegEmail", "dsRegPassword"}) {
                if (json.get(name) == null || json.get(name).isEmpty()) {
                    errCode = "402";
                    errMsg = "missing " + name;
                }
            }
            if (errCode.equals("0") && json.get("dsRegKey") == null && json.get("dsRegEncKey") == null) {
                errCode = "402";
                errMsg = "missing key";
            }
        }
        sendXml(ex, "<dsRegisterResponse><status>" + (errCode.equals("0") ? "OK" : "FAIL") + "</status><errMsg>"
                + errMsg + "</errMsg><errCode>" + errCode + "</errCode></dsRegisterResponse>");
    }

    /** The FHIS portal's landing page: the terms and the link that accepts them. */
    private static void fhisLanding(HttpExchange ex, String method) throws IOException {
        requireGet(ex, method);
        send(ex, 200, "text/html", "<html><head><title>Free Wi-Fi</title></head><body>Accept the terms of use to go "
                + "online: <a href=\"" + BASE + "/fhis/accept?terms=yes\">I accept</a></body></html>");
    }

    /** The iSEEL key version and algorithm of the stand-in's profile (Engine.xml Authentication/ISEEL). */
    static final String SPAP_KEY_VERSION = "1";
    static final String SPAP_ALGORITHM = "E";

    /**
     * An iSEEL (SPAP) login: the app splits the ECC string libspap-jni gives into the password (its first part) and
     * a user-name part (key version, algorithm, the rest) that the profile's AuthFormat puts before the NAI with a
     * '/'. Accepted when the NAI is {@link #PROFILE_NAI} and the ECC string is the one libspap-jni builds from
     * {@link #PASSWORD} and the counter it carries.
     */
    static boolean spapAccepted(String nai, String password) {
        String head = SPAP_KEY_VERSION + SPAP_ALGORITHM;
        int slash = nai.indexOf('/');
        if (slash < head.length() || !nai.startsWith(head) || !PROFILE_NAI.equals(nai.substring(slash + 1))) {
            return false;
        }
        String ecc = password + nai.substring(head.length(), slash);
        String hexPassword = spapHex(PASSWORD);
        // the counter's hex follows the password's, then the padding: try each length it may have
        for (int end = hexPassword.length(); ecc.startsWith(hexPassword) && end <= ecc.length(); end += 2) {
            try {
                byte[] counter = java.util.HexFormat.of().parseHex(ecc, hexPassword.length(), end);
                if (ecc.equals(spapEcc(PASSWORD, new String(counter, StandardCharsets.UTF_8)))) {
                    return true;
                }
            } catch (IllegalArgumentException notHex) {
                return false;
            }
        }
        return false;
    }

    /** libspap-jni's ECC string (stubs/native/libspap-jni.c): hex of password and counter, '0'-padded to 40. */
    static String spapEcc(String password, String counter) {
        StringBuilder ecc = new StringBuilder(spapHex(password + counter));
        while (ecc.length() < 40) {
            ecc.append('0');
        }
        return ecc.toString();
    }

    private static String spapHex(String s) {
        return java.util.HexFormat.of().formatHex(s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A dynamic-password login with ACA credentials that ProvisioningStub issued: the profile's AuthFormat puts the
     * session id ("0D", client id, dialer counter) and a '/' before the account's NAI, and the password
     * is the one libdyncred-jni gives for the credentials' auth token and secret, the dialer counter and client id.
     */
    static boolean dynamicPasswordAccepted(String nai, String password) {
        int slash = nai.indexOf('/');
        String[] issued = ProvisioningStub.ACA_ISSUED.get(ProvisioningStub.userPart(nai));
        if (slash < 0 || issued == null || !nai.startsWith("0D" + issued[2])) {
            return false;
        }
        String counter = nai.substring(2 + issued[2].length(), slash);
        return dynamicPassword(issued[1], issued[0], 0, counter, issued[2]).equals(password);
    }

    /** libdyncred-jni's dynamic password (stubs/native/libdyncred-jni.c): FNV-1a 64 of its inputs, in hex. */
    static String dynamicPassword(String challenge, String secret, int platform, String mmid, String pin) {
        long h = 0xcbf29ce484222325L;
        String inputs = challenge + "|" + secret + "|" + platform + "|" + mmid + "|" + pin;
        for (byte b : inputs.getBytes(StandardCharsets.UTF_8)) {
            h = (h ^ (b & 0xff)) * 0x100000001b3L;
        }
        return String.format("%016x", h);
    }

    // ---- helpers

    private static final class BadRequest extends IOException {
        final int code;

        BadRequest(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static void requireGet(HttpExchange ex, String method) throws BadRequest {
        if (!"GET".equals(method)) {
            throw new BadRequest(405, "GET only");
        }
    }

    private static Map<String, String> readForm(HttpExchange ex, String method) throws IOException {
        if (!"POST".equals(method)) {
            throw new BadRequest(405, "POST only");
        }
        return ProvisioningStub.query(read(ex.getRequestBody()));
    }

    private static final Pattern JSON_PAIR =
            Pattern.compile("\"([^\"]+)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|-?[0-9.]+|true|false|null)");

    /** The top-level string, number and boolean members of a flat JSON object; null when it is no object. */
    private static Map<String, String> flatJson(String body) {
        if (body == null || !body.trim().startsWith("{") || !body.trim().endsWith("}")) {
            return null;
        }
        Map<String, String> map = new LinkedHashMap<>();
        Matcher m = JSON_PAIR.matcher(body);
        while (m.find()) {
            String value = m.group(3) != null ? m.group(3) : m.group(2);
            map.put(m.group(1), "null".equals(value) ? null : value);
        }
        return map;
    }

    private static String[] fields(String... nameValues) {
        return nameValues;
    }

    private static String wispr(String block, String[] nameValues) {
        StringBuilder sb = new StringBuilder("<WISPAccessGatewayParam xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
        sb.append('<').append(block).append('>');
        for (int i = 0; i + 1 < nameValues.length; i += 2) {
            sb.append('<').append(nameValues[i]).append('>').append(nameValues[i + 1])
                    .append("</").append(nameValues[i]).append('>');
        }
        sb.append("</").append(block).append("></WISPAccessGatewayParam>");
        return sb.toString();
    }

    private static String page(String wispr) {
        return "<html><head><title>Hotspot</title></head><body>Please log in.<!--\n" + wispr + "\n--></body></html>";
    }

    private static void sendJson(HttpExchange ex, String status, String message) throws IOException {
        send(ex, 200, "application/json", "{\"status\":\"" + status + "\",\"message\":\"" + message + "\"}");
    }

    private static void sendXml(HttpExchange ex, String body) throws IOException {
        send(ex, 200, "text/html", body);
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        ProvisioningStub.sendBytes(ex, code, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    /** The session id ("0U", client id, dialer counter, '/') the AuthFormat's %p puts before a static login's NAI. */
    private static final Pattern STATIC_SESSION_ID = Pattern.compile("^0U[^/@]*/");

    /**
     * The accounts the gateways know: {@link #USER} and {@link #PROFILE_NAI} with {@link #PASSWORD}, and the ACA
     * accounts ProvisioningStub issued, with the password issued or the dynamic password
     * ({@link #dynamicPasswordAccepted}); a session id may come before the NAI.
     */
    private static boolean knownUser(String user, String password) {
        if (user == null) {
            return false;
        }
        String nai = STATIC_SESSION_ID.matcher(user).replaceFirst("");
        String[] issued = ProvisioningStub.ACA_ISSUED.get(ProvisioningStub.userPart(user));
        return (USER.equals(nai) || PROFILE_NAI.equals(nai)) && PASSWORD.equals(password)
                || issued != null && issued[3].equals(password) || dynamicPasswordAccepted(user, password);
    }
}
