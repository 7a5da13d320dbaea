package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.spongycastle.asn1.nist.NISTNamedCurves;
import org.spongycastle.asn1.x9.X9ECParameters;
import org.spongycastle.crypto.AsymmetricCipherKeyPair;
import org.spongycastle.crypto.agreement.ECDHBasicAgreement;
import org.spongycastle.crypto.digests.SHA256Digest;
import org.spongycastle.crypto.generators.ECKeyPairGenerator;
import org.spongycastle.crypto.params.ECDomainParameters;
import org.spongycastle.crypto.params.ECKeyGenerationParameters;
import org.spongycastle.crypto.params.ECPublicKeyParameters;
import org.spongycastle.math.ec.ECPoint;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the telemetry servers the app talks to: the SQM
 * collector that takes Demeter records and SQM connection, diagnostic and client records, the
 * Themis REST access-point query and the Themis ECDH P-521 key exchange.
 * <ul>
 * <li>POST /telemetry/demeter: {@code <sqmList><diag>..<payload payloadType="demeter">B64(gzip({type:record}))</payload></diag></sqmList>}</li>
 * <li>POST /telemetry/sqm/connection: {@code <connectionList><connection>..</connection></connectionList>}</li>
 * <li>POST /telemetry/sqm/diag: {@code <sqmList><diag>..<payload ..>..</payload></diag></sqmList>} (FHIS, false positive)</li>
 * <li>POST /telemetry/sqm/client: {@code <clientList><client><clientId>..</clientId>..</client></clientList>}</li>
 * <li>POST /telemetry/sqm/activation: {@code <activationList><activation><guid>..</guid>..</activation></activationList>}</li>
 * <li>POST /telemetry/themis/ap: the REST AP query (JSON), answered from {@link #HOTSPOTS} and the hotspots of the
 * profile's directories (stubs/server/profile/Directory*.xml, as the provisioning stand-in serves them), each with
 * its directory AuthenticationMethod as access type; an access point known to neither gets its SSID and BSSIDs
 * and no access types</li>
 * <li>POST /telemetry/themis/kx: the key exchange (JSON, Base64 P-521 coordinates), answered with no wait
 * (ttml 0) unless a test sets one with {@link #setKeyExchangeTtml(int)}</li>
 * </ul>
 * A record upload is answered 200 only when it is well formed, 400 otherwise. Accepted uploads are
 * kept in memory so tests can read what the app sent.
 */
public class TelemetryStub implements java.util.function.Consumer<HttpServer> {

    private static final String[] DEMETER_TYPES = {"active", "session", "inactive", "hb"};

    /** Known hotspots by SSID: access types ("t"), predicted success, probe flag and QoE. */
    static final Map<String, JSONObject> HOTSPOTS = new LinkedHashMap<>();

    static {
        try {
            HOTSPOTS.put("CityNet Free", new JSONObject()
                    .put("pr", 0).put("mss", -85).put("mob", false)
                    .put("as", new JSONArray().put(new JSONObject().put("t", "GI").put("ps", 90).put("pb", 0)
                            .put("rc", 0).put("net", "citynet")))
                    .put("qoe", new JSONObject().put("up", 5000).put("ds", 20000).put("l", 40).put("pl", 0)));
            HOTSPOTS.put("Harbour Cafe Guest", new JSONObject()
                    .put("pr", 0).put("mss", -80).put("mob", false)
                    .put("as", new JSONArray().put(new JSONObject().put("t", "GI").put("ps", 60).put("pb", 1)
                            .put("rc", 0).put("net", "harbour").put("b1", 1024).put("b2", 2048))));
            HOTSPOTS.put("Rail Onboard", new JSONObject()
                    .put("pr", 1).put("mss", -75).put("mob", true)
                    .put("as", new JSONArray().put(new JSONObject().put("t", "FH").put("ps", 40).put("pb", 0)
                            .put("rc", 0).put("net", "rail"))));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final List<JSONObject> demeterRecords = Collections.synchronizedList(new ArrayList<>());
    private static final List<String> sqmUploads = Collections.synchronizedList(new ArrayList<>());
    private static final List<JSONObject> apQueries = Collections.synchronizedList(new ArrayList<>());
    /** Derived Themis keys (upper-case hex) by server id (upper-case hex). */
    private static final Map<String, String> keys = new ConcurrentHashMap<>();

    /** The wait (ttml, minutes) the key exchange answers with; 0, no wait, unless a test sets one. */
    private static volatile int keyExchangeTtml = 0;

    private static final SecureRandom random = new SecureRandom();
    private static final X9ECParameters curve = NISTNamedCurves.getByName("P-521");
    private static final ECDomainParameters domain =
            new ECDomainParameters(curve.getCurve(), curve.getG(), curve.getN(), curve.getH(), curve.getSeed());

    /** Decoded Demeter records accepted so far, each {"type":..,"record":{..}}. */
    public static List<JSONObject> demeterRecords() {
        synchronized (demeterRecords) {
            return new ArrayList<>(demeterRecords);
        }
    }

    /** Bodies of the SQM connection, diagnostic, client and activation uploads accepted so far. */
    public static List<String> sqmUploads() {
        synchronized (sqmUploads) {
            return new ArrayList<>(sqmUploads);
        }
    }

    /** AP queries answered so far. */
    public static List<JSONObject> apQueries() {
        synchronized (apQueries) {
            return new ArrayList<>(apQueries);
        }
    }

    /** The key the server derived in the exchange that handed out this id (hex), or null. */
    public static String keyForServerId(String idHex) {
        return keys.get(idHex.toUpperCase(Locale.ROOT));
    }

    public static void setKeyExchangeTtml(int minutes) {
        keyExchangeTtml = minutes;
    }

    @Override
    public void accept(HttpServer server) {
        server.createContext("/telemetry/demeter", ex -> handle(ex, this::demeter));
        server.createContext("/telemetry/sqm/connection", ex -> handle(ex, body -> sqm(body, "connectionList")));
        server.createContext("/telemetry/sqm/diag", ex -> handle(ex, body -> sqm(body, "sqmList")));
        server.createContext("/telemetry/sqm/client", ex -> handle(ex, body -> sqm(body, "clientList")));
        server.createContext("/telemetry/sqm/activation", ex -> handle(ex, body -> sqm(body, "activationList")));
        server.createContext("/telemetry/themis/ap", ex -> handle(ex, this::apQuery));
        server.createContext("/telemetry/themis/kx", ex -> handle(ex, this::keyExchange));
    }

    /** Status and body of an answer. */
    private static final class Answer {
        final int status;
        final String body;
        final String type;

        Answer(int status, String body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }
    }

    private interface Handler {
        Answer answer(String body) throws Exception;
    }

    private static Answer bad(String why) {
        return new Answer(400, why, "text/plain");
    }

    private static void handle(HttpExchange ex, Handler handler) throws IOException {
        Answer answer;
        try {
            if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
                answer = new Answer(405, "POST only", "text/plain");
            } else {
                answer = handler.answer(PortalStub.read(ex.getRequestBody()));
            }
        } catch (Exception e) {
            answer = bad(String.valueOf(e.getMessage()));
        }
        ProvisioningStub.sendBytes(ex, answer.status, answer.type, answer.body.getBytes(StandardCharsets.UTF_8));
    }

    private static Document parseXml(String body) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setExpandEntityReferences(false);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
    }

    private static String text(Element parent, String name) {
        NodeList list = parent.getElementsByTagName(name);
        return list.getLength() == 0 ? null : list.item(0).getTextContent().trim();
    }

    /** Demeter upload: every diag carries a demeter payload that decodes to {type: record}. */
    private Answer demeter(String body) throws Exception {
        Element root = parseXml(body).getDocumentElement();
        if (!"sqmList".equals(root.getTagName())) {
            return bad("root must be sqmList");
        }
        NodeList diags = root.getElementsByTagName("diag");
        if (diags.getLength() == 0) {
            return bad("no diag");
        }
        List<JSONObject> accepted = new ArrayList<>();
        for (int i = 0; i < diags.getLength(); i++) {
            Element diag = (Element) diags.item(i);
            NodeList payloads = diag.getElementsByTagName("payload");
            if (payloads.getLength() != 1) {
                return bad("diag needs one payload");
            }
            Element payload = (Element) payloads.item(0);
            if (!"demeter".equals(payload.getAttribute("payloadType"))) {
                return bad("payloadType must be demeter");
            }
            Long.parseLong(payload.getAttribute("timestamp"));
            Integer.parseInt(payload.getAttribute("version"));
            byte[] zipped = Base64.getDecoder().decode(payload.getTextContent().trim());
            String json = PortalStub.read(new GZIPInputStream(new ByteArrayInputStream(zipped)));
            JSONObject wrapper = new JSONObject(json);
            if (wrapper.length() != 1) {
                return bad("payload must hold one record");
            }
            String type = wrapper.keys().next();
            if (!java.util.Arrays.asList(DEMETER_TYPES).contains(type) || wrapper.optJSONObject(type) == null) {
                return bad("unknown record type " + type);
            }
            accepted.add(new JSONObject().put("type", type).put("record", wrapper.getJSONObject(type))
                    .put("extAttr3", text(diag, "extAttr3")));
        }
        demeterRecords.addAll(accepted);
        return new Answer(200, "", "text/plain");
    }

    /** SQM upload: a document of the expected root with at least one record holding a client id. */
    private Answer sqm(String body, String rootName) throws Exception {
        Element root = parseXml(body).getDocumentElement();
        if (!rootName.equals(root.getTagName())) {
            return bad("root must be " + rootName);
        }
        String recordName = rootName.endsWith("List") && !"sqmList".equals(rootName)
                ? rootName.substring(0, rootName.length() - 4) : "diag";
        String idElement = "activation".equals(recordName) ? "guid" : "clientId";
        NodeList records = root.getElementsByTagName(recordName);
        if (records.getLength() == 0) {
            return bad("no " + recordName);
        }
        for (int i = 0; i < records.getLength(); i++) {
            Element rec = (Element) records.item(i);
            if ("diag".equals(recordName)) {
                if (rec.getElementsByTagName("payload").getLength() != 1) {
                    return bad("diag needs one payload");
                }
            } else if (text(rec, idElement) == null || text(rec, idElement).isEmpty()) {
                return bad(recordName + " without " + idElement);
            }
        }
        sqmUploads.add(body);
        return new Answer(200, "", "text/plain");
    }

    private static String hexToAscii(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd hex length");
        }
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return new String(b, StandardCharsets.UTF_8);
    }

    /**
     * REST AP query: one answer entry for every asked access point, carrying its SSID and the asked
     * BSSIDs as tags; one found in the hotspot table or the profile's directories gets its entry
     * there, others no access types.
     */
    private Answer apQuery(String body) throws Exception {
        JSONObject req = new JSONObject(body);
        if (req.optString("did").isEmpty() || !req.has("aps")) {
            return bad("did and aps are required");
        }
        JSONArray aps = req.getJSONArray("aps");
        JSONArray answers = new JSONArray();
        Map<String, JSONObject> directories = directoryHotspots();
        for (int i = 0; i < aps.length(); i++) {
            JSONObject ap = aps.getJSONObject(i);
            String ssidHex = ap.getString("s");
            String ssid = hexToAscii(ssidHex);
            JSONObject known = HOTSPOTS.containsKey(ssid) ? HOTSPOTS.get(ssid) : directories.get(ssid);
            JSONObject answer = known != null ? new JSONObject(known.toString()) : new JSONObject();
            answer.put("s", ssidHex);
            answer.put("b", ap.optJSONArray("b") != null ? ap.getJSONArray("b") : new JSONArray());
            answers.put(answer);
        }
        apQueries.add(req);
        JSONObject resp = new JSONObject().put("act", "accept").put("ttml", 0).put("aps", answers);
        if (req.has("lat") && req.has("lng")) {
            resp.put("lat", req.getDouble("lat")).put("lng", req.getDouble("lng"));
        }
        return new Answer(200, resp.toString(), "application/json");
    }

    /**
     * The hotspots of the profile's directories by SSID: the directory's AuthenticationMethod as the
     * access type ("t", read by the app as the directory's auth method is), likely to succeed, no probe.
     */
    private static Map<String, JSONObject> directoryHotspots() throws Exception {
        Map<String, JSONObject> found = new LinkedHashMap<>();
        File[] files = ProvisioningStub.findProfileDir().listFiles((dir, name) -> name.startsWith("Directory"));
        for (File file : files != null ? files : new File[0]) {
            NodeList entries = parseXml(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                    .getElementsByTagName("WifiEntryPoint");
            for (int i = 0; i < entries.getLength(); i++) {
                Element entry = (Element) entries.item(i);
                found.put(entry.getAttribute("ssid"), new JSONObject().put("pr", 0).put("mob", false)
                        .put("as", new JSONArray().put(new JSONObject().put("t", text(entry, "AuthenticationMethod"))
                                .put("ps", 90).put("pb", 0).put("rc", 0))));
            }
        }
        return found;
    }

    private static byte[] pad66(byte[] in) {
        byte[] out = new byte[66];
        System.arraycopy(in, 0, out, 66 - in.length, in.length);
        return out;
    }

    /**
     * ECDH P-521 key exchange: a fresh server key pair per exchange; the shared X is hashed with
     * SHA-256 (left-padded to 66 bytes first) as the client does, and kept under the server id.
     */
    private Answer keyExchange(String body) throws Exception {
        JSONObject req = new JSONObject(body);
        byte[] x = Base64.getDecoder().decode(req.getString("kx"));
        byte[] y = Base64.getDecoder().decode(req.getString("ky"));
        if (x.length != 66 || y.length != 66) {
            return bad("kx and ky must be 66 bytes");
        }
        ECPoint clientPoint = curve.getCurve().createPoint(new BigInteger(1, x), new BigInteger(1, y));
        if (!clientPoint.isValid()) {
            return bad("client key is not on P-521");
        }
        ECKeyPairGenerator gen = new ECKeyPairGenerator();
        gen.init(new ECKeyGenerationParameters(domain, random));
        AsymmetricCipherKeyPair pair = gen.generateKeyPair();
        ECDHBasicAgreement agreement = new ECDHBasicAgreement();
        agreement.init(pair.getPrivate());
        byte[] shared = agreement.calculateAgreement(new ECPublicKeyParameters(clientPoint, domain)).toByteArray();
        if (shared.length < 66) {
            shared = pad66(shared);
        }
        SHA256Digest digest = new SHA256Digest();
        byte[] key = new byte[digest.getDigestSize()];
        digest.update(shared, 0, shared.length);
        digest.doFinal(key, 0);

        byte[] id = new byte[5];
        random.nextBytes(id);
        keys.put(hex(id), hex(key));

        ECPoint q = ((ECPublicKeyParameters) pair.getPublic()).getQ().normalize();
        JSONObject resp = new JSONObject()
                .put("kx", Base64.getEncoder().encodeToString(pad66(q.getAffineXCoord().toBigInteger().toByteArray())))
                .put("ky", Base64.getEncoder().encodeToString(pad66(q.getAffineYCoord().toBigInteger().toByteArray())))
                .put("id", Base64.getEncoder().encodeToString(id))
                .put("cid", req.optString("cid"))
                .put("ttml", keyExchangeTtml);
        return new Answer(200, resp.toString(), "application/json");
    }

    private static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
