package com.sollevel.auth;

import android.content.Context;

import com.sollevel.accumulator.GroupAccumulator;
import com.sollevel.bus.EventCenter;
import com.sollevel.conn.ConnTestSupport;
import com.sollevel.events.OMAuthenticatorEvent;
import com.sollevel.subscriber.EventSubscriber;
import com.sollevel.util.AppInfo;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.server.StubServer;

/**
 * Shared set-up of the authentication tests: the stand-in servers, the bus bound to this test's application, and
 * a recorder of the notifications the authenticators send.
 */
public final class AuthTestSupport {

    public static final String AMION_URL = StubServer.BASE_URL + "/web/amion";

    private AuthTestSupport() {
    }

    /** Collects every AuthNotification broadcast in an OMAuthenticatorEvent. */
    public static final class Notifications extends EventSubscriber<OMAuthenticatorEvent> {
        public final List<AuthNotification> received = new CopyOnWriteArrayList<>();

        @Override
        public void onEvent(OMAuthenticatorEvent event) {
            received.add(event.getAuthNotification());
        }

        public <T extends AuthNotification> T first(Class<T> type, int code) {
            for (AuthNotification n : received) {
                if (type.isInstance(n) && n.getResponseCode() == code) {
                    return type.cast(n);
                }
            }
            return null;
        }

        public boolean has(Class<? extends AuthNotification> type, int code) {
            return first(type, code) != null;
        }
    }

    public static Context start() {
        StubServer.start();
        Context context = RuntimeEnvironment.getApplication();
        AppInfo.setcontext(context);
        EventCenter.getInstance().initialize(context);
        return context;
    }

    public static Notifications listen() {
        Notifications n = new Notifications();
        EventCenter.getInstance().subscribe(OMAuthenticatorEvent.class, n);
        return n;
    }

    /** An authenticator set up for a login with the given credentials; allowHttp lets it log in over plain http. */
    public static void prepare(AuthController auth, String user, String password, boolean allowHttp) {
        auth.setAccumulator(new GroupAccumulator("Authentication"));
        auth.setAllowedInSecureLogin(allowHttp);
        auth.setAuthRetryEnabled(false);
        auth.setUserCreds(user, password, false);
    }

    /** Runs the main looper (bus deliveries) until the condition holds or the time is up. */
    public static boolean await(Callable<Boolean> condition, long timeoutMs) throws Exception {
        return ConnTestSupport.await(condition, timeoutMs);
    }

    /** A started local server whose page, at pageUrl, has a meta refresh back to itself; stop it after use. */
    public static HttpServer selfRefreshingPage() throws IOException {
        HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        page.createContext("/", ex -> {
            byte[] body = ("<html><head><meta http-equiv=\"refresh\" content=\"0;url=" + pageUrl(page)
                    + "\"></head></html>").getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        page.start();
        return page;
    }

    public static String pageUrl(HttpServer page) {
        return "http://127.0.0.1:" + page.getAddress().getPort() + "/";
    }
}
