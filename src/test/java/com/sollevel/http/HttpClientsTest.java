/*
 * Runs the HTTP clients from HttpClientFactory against the stub server and against short-lived
 * local servers. The Apache-based OMHttpClient reports through one shared ResponseHandler that
 * appends to outcomes and responses. The send helpers note the list size before each request and
 * wait until it grows, so within a test the outcomes line up with the order of requests. The
 * URL-connection client and IpassHttpClient are called synchronously or with a callback per
 * request. The last two tests call IPassURLEncoder directly.
 */
package com.sollevel.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sollevel.conn.ConnTestSupport;
import com.sollevel.http2.HttpClient;
import com.sollevel.http2.HttpClientFactory;
import com.sollevel.http2.HttpHeaders;
import com.sollevel.http2.HttpResponse2;
import com.sollevel.http2.IpassHttpClient;
import com.sollevel.http2.ResponseHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.security.auth.x500.X500Principal;

import org.apache.http.message.BasicHeader;
import org.spongycastle.x509.X509V3CertificateGenerator;

import stubs.server.StubServer;

/**
 * The HTTP clients against the stand-in and the status mapping the logins rely on (redirects read as 302,
 * 4xx and transport errors go to onError with a negative code for the latter).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpClientsTest {

    /**
     * Both lists are filled by handler and grow together, so index i in one matches index i in the
     * other.
     */
    private final List<String> outcomes = new ArrayList<>();
    private final List<HttpResponse2> responses = new ArrayList<>();

    private final ResponseHandler handler = new ResponseHandler() {
        @Override
        public void onSuccess(HttpResponse2 res) {
            outcomes.add("success " + res.getResponseCode());
            responses.add(res);
        }

        @Override
        public void onError(HttpResponse2 res) {
            outcomes.add("error " + res.getResponseCode());
            responses.add(res);
        }
    };

    @Before
    public void setUp() {
        StubServer.start();
    }

    /** Sends one request on the client's own thread and waits for its handler call. */
    private void send(String url, int method, String body) throws Exception {
        // A new Apache client for each request sent through this overload, with a 5 s connect
        // timeout; the not-found test reuses one client instead.
        OMHttpClient client = new HttpClientFactory().getApacheInstance("HttpClientsTest");
        client.setConnectTimeout(5000);
        send(client, url, method, body);
    }

    private void send(OMHttpClient client, String url, int method, String body) throws Exception {
        // The size before the call is the baseline: the wait ends when the handler adds one
        // outcome or after 15 s. The return value is ignored, so a timeout shows up later as an
        // index error on outcomes.
        int before = outcomes.size();
        client.sendHttpRequest(url, method, body, handler);
        ConnTestSupport.await(() -> outcomes.size() != before, 15000);
    }

    private void get(String url) throws Exception {
        // Method 0 is used for GET here; the form POST test uses 1.
        send(url, 0, null);
    }

    @Test
    public void apacheClientMapsRedirectsErrorsAndTransportFailures() throws Exception {
        get(StubServer.BASE_URL + "/portal/");
        get(StubServer.BASE_URL + "/portal/gis/abort");
        get(StubServer.BASE_URL + "/portal/no-such-page");
        get("http://127.0.0.1:9/unreachable");

        // Four requests give four outcomes in order: the portal page, a redirect reported as
        // success 302, a 404 reported as error, and a loopback connection that fails at transport
        // level with a negative code.
        assertEquals("success 200", outcomes.get(0));
        assertTrue(responses.get(0).getResponseBody().contains("<WISPAccessGatewayParam"));
        assertEquals("a 307 is read as 302 and not followed", "success 302", outcomes.get(1));
        assertEquals("error 404", outcomes.get(2));
        assertTrue(outcomes.get(3), outcomes.get(3).startsWith("error -"));
    }

    @Test
    public void apacheClientRefusesAnHttpsServerWithAnUntrustedCertificate() throws Exception {
        // a self-signed certificate, which no trusted CA vouches for
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X509V3CertificateGenerator certificate = new X509V3CertificateGenerator();
        X500Principal name = new X500Principal("CN=127.0.0.1");
        certificate.setSerialNumber(BigInteger.ONE);
        certificate.setIssuerDN(name);
        certificate.setSubjectDN(name);
        certificate.setNotBefore(new Date(System.currentTimeMillis() - 60000));
        certificate.setNotAfter(new Date(System.currentTimeMillis() + 3600000));
        certificate.setPublicKey(keys.getPublic());
        certificate.setSignatureAlgorithm("SHA256withRSA");
        KeyStore store = KeyStore.getInstance("PKCS12");
        // Loading with a null stream creates an empty in-memory key store for the key entry.
        store.load(null, null);
        store.setKeyEntry("server", keys.getPrivate(), new char[0],
                new Certificate[] { certificate.generate(keys.getPrivate()) });
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, new char[0]);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, which is read back from getAddress to build the
        // URL.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            get("https://127.0.0.1:" + server.getAddress().getPort() + "/");
        } finally {
            // Stopped in finally so the port is released even if the request throws.
            server.stop(0);
        }

        // The failed TLS handshake is reported through onError with code -4.
        assertEquals("error -4", outcomes.get(0));
    }

    @Test
    public void postSendsTheFormBodyAndTheReplyIsParsedByTheCaller() throws Exception {
        // Method 1 posts the form body. The stub answers 200 with result code 100 inside the XML
        // body, and the client hands that body on for the caller to read.
        send(StubServer.BASE_URL + "/portal/gis/login", 1,
                "Password=x&FNAME=0&button=Login&OriginatingServer=o&UserName=nobody");

        assertEquals("success 200", outcomes.get(0));
        assertTrue(responses.get(0).getResponseBody().contains("<ResponseCode>100</ResponseCode>"));
    }

    @Test
    public void urlConnectionAndOkHttpClientsReachTheStandIn() {
        HttpHeaders headers = new HttpHeaders();
        headers.addHeader("user-agent", "HttpClientsTest");
        // The URL-connection client is synchronous and returns the response directly.
        HttpResponse2 viaUrlConnection = new HttpClientFactory().getURLConnectionInstance()
                .get(StubServer.BASE_URL + "/portal/flt1/state?device=http-test", headers);
        assertNotNull(viaUrlConnection);
        assertEquals(200, viaUrlConnection.getResponseCode());
        assertEquals("{\"activated\":false}", viaUrlConnection.getResponseBody().trim());

        HttpResponse2 viaOkHttp = HttpClientFactory.getIpassHttpClientBuilder().createIpassHttpClient()
                .postSync(1, StubServer.BASE_URL + "/portal/oaa/start", "{}", "application/json", "HttpClientsTest", null);
        // With this client an HTTP error status comes back as a normal response object carrying
        // the code.
        assertEquals("an HTTP error status comes back as a response", 401, viaOkHttp.getResponseCode());
    }

    @Test
    public void aNotFoundPageDoesNotCarryTheBodyOfTheClientsPreviousPage() throws Exception {
        // One client for both requests, so the 404 response must not reuse the body read for the
        // first page.
        OMHttpClient client = new HttpClientFactory().getApacheInstance("HttpClientsTest");
        client.setConnectTimeout(5000);
        send(client, StubServer.BASE_URL + "/portal/", 0, null);
        send(client, StubServer.BASE_URL + "/portal/no-such-page", 0, null);

        assertEquals("error 404", outcomes.get(1));
        String body = responses.get(1).getResponseBody();
        // A null body also passes; the only rule is that the previous page's marker is absent.
        assertFalse(body, body != null && body.contains("<WISPAccessGatewayParam"));
    }

    @Test
    public void urlConnectionHeadersConvertedForTheApacheClientHaveNoEmptySlot() {
        HttpClient client = new HttpClientFactory().getURLConnectionInstance();
        // With conversion on, the response also exposes its headers as Apache BasicHeader objects,
        // and no slot in that array may be null.
        client.setConvertToApacheHeaders(true);
        HttpHeaders headers = new HttpHeaders();
        headers.addHeader("user-agent", "HttpClientsTest");
        HttpResponse2 response = client.get(StubServer.BASE_URL + "/portal/flt1/state?device=http-test", headers);

        assertEquals(200, response.getResponseCode());
        for (BasicHeader header : response.getApacheHeaders()) {
            assertNotNull(header);
        }
    }

    @Test
    public void eachAsyncRequestIsAnsweredToItsOwnCallback() throws Exception {
        IpassHttpClient client = HttpClientFactory.getIpassHttpClientBuilder().createIpassHttpClient();
        List<HttpResponse2> first = new CopyOnWriteArrayList<>();
        List<HttpResponse2> second = new CopyOnWriteArrayList<>();
        // A server socket with backlog 1 that never accepts: the first request connects but gets
        // no reply while the socket is open.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // the first request waits on a server that does not answer until the second one is answered
            client.getAsync(1, "http://127.0.0.1:" + silent.getLocalPort() + "/", "HttpClientsTest", first::add);
            client.getAsync(2, StubServer.BASE_URL + "/portal/flt1/state?device=http-test", "HttpClientsTest",
                    second::add);
            // The socket closes only after the second request is answered. That ends the first
            // request, which must then call back once with its own id 1.
            ConnTestSupport.await(() -> !second.isEmpty(), 15000);
        }
        ConnTestSupport.await(() -> !first.isEmpty(), 15000);

        assertEquals(1, first.size());
        assertEquals(1, first.get(0).getRequestId());
        assertEquals(1, second.size());
        assertEquals(2, second.get(0).getRequestId());
    }

    @Test
    public void urlEncoderEncodesQueryValuesOnce() {
        IPassURLEncoder encoder = new IPassURLEncoder();
        // Spaces become %20 and a slash inside a value becomes %2F, while the path and query
        // separators stay. Input that is already encoded is not encoded again.
        assertEquals("http://h/p?a=b%20c&d=e%2Ff", encoder.encodeUrl("http://h/p?a=b c&d=e/f"));
        assertEquals("already encoded values stay as they are", "http://h/p?a=b%20c",
                encoder.encodeUrl("http://h/p?a=b%20c"));
    }

    @Test
    public void urlEncoderKeepsEqualsSignsInValuesAndQuestionMarksInFragments() {
        IPassURLEncoder encoder = new IPassURLEncoder();
        // An '=' inside a value is encoded as %3D, while the '=' between name and value is kept. A
        // '?' after '#' belongs to the fragment and becomes %3F.
        assertEquals("http://h/p?t=YWJj%3D%3D&u=1", encoder.encodeUrl("http://h/p?t=YWJj==&u=1"));
        assertEquals("http://h/p#top%3Fx", encoder.encodeUrl("http://h/p#top?x"));
    }
}
