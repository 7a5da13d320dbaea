/*
 * Walks PRP1Authenticator through its two activity launches by broadcasting on the EventCenter the
 * events its login activity would send. The first launch is a lookup carrying the regex patterns;
 * a LookupResultEvent naming the matched pattern leads to a login launch carrying the network
 * name, the user name and that entry's parsed script. Display and status events then end in a
 * PRPAuthNotification. With no pattern matched and no wildcard entry, the login fails with its own
 * code.
 */
package com.sollevel.auth.prp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.sollevel.accumulator.GroupAccumulator;
import com.sollevel.activation.AuthMethod;
import com.sollevel.auth.AuthController;
import com.sollevel.auth.AuthTestSupport;
import com.sollevel.auth.fhis2.FHISConfig;
import com.sollevel.bus.EventCenter;
import com.sollevel.config.WifiNetworkRecord;
import com.sollevel.conn.AuthenticatorFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/**
 * PRP1: the partner-portal login's state machine, driven by the events PRP1LoginActivity sends: the lookup
 * page reports which regex matched, the login page is opened with that entry's script and the user's credentials,
 * and the page's display and status events end in the PRP notification.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PRP1AuthenticatorTest {

    /**
     * One page with a single login() action; unlike the FHIS2 action sets it has no completion
     * flag.
     */
    private static final String SCRIPT = "[{\"actions\":[{\"pg\":1,\"pgActions\":[{\"action\":\"login()\"}]}]}]";

    /**
     * Waits up to 5 seconds for a launch and takes it, so each call returns the next activity
     * started.
     */
    private static Intent startedPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AuthTestSupport.await(() -> shadowOf(app).peekNextStartedActivity() != null, 5000);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void regexLookupThenScriptedLoginIsReported() throws Exception {
        Context context = AuthTestSupport.start();
        AuthTestSupport.Notifications notes = AuthTestSupport.listen();
        AuthController auth = AuthenticatorFactory.getAuthenticator(AuthMethod.PRP1, context);
        auth.setAccumulator(new GroupAccumulator("Authentication"));
        auth.setUserCreds("alice", "wonderland", false);
        // Two entries: a wildcard "*" with an empty script, and a regex "Welcome aboard" with
        // SCRIPT. The assertions below show only the regex pattern goes into the lookup's
        // "regexes" extra.
        auth.login(new PRPLoginInfo("SkyNet", Arrays.asList(
                new WifiNetworkRecord.PrpAuthConfig("[]", "wildcard", "*", true),
                new WifiNetworkRecord.PrpAuthConfig(SCRIPT, "regex", "Welcome aboard", false))));

        Intent lookup = startedPage();
        assertNotNull(lookup);
        assertEquals("lookup", lookup.getStringExtra("action"));
        assertEquals(Arrays.asList("Welcome aboard"), lookup.getStringArrayListExtra("regexes"));

        // The matched pattern text picks the entry whose script the login launch carries.
        EventCenter.getInstance().broadcast(new PRP1Authenticator.LookupResultEvent("Welcome aboard"));
        Intent login = startedPage();
        assertNotNull(login);
        assertEquals("login", login.getStringExtra("action"));
        assertEquals("SkyNet", login.getStringExtra("ssid"));
        assertEquals("alice", login.getStringExtra("un"));
        // The script arrives parsed: the first action of the first page is login().
        assertEquals("login()", ((FHISConfig) login.getParcelableExtra("config")).actions.get(0).actionList.get(0).action);

        EventCenter.getInstance().broadcast(new PRP1Authenticator.WebviewDisplayEvent(1));
        // A display event for page 1, then a status event with success, code 28050 and no third
        // value, which the test expects as the notification code.
        EventCenter.getInstance().broadcast(new PRP1Authenticator.WebviewStatusEvent(true, 28050, null));

        assertTrue(AuthTestSupport.await(() -> notes.has(PRPAuthNotification.class, 28050), 5000));
    }

    @Test
    public void noMatchingEntryAndNoWildcardFailsTheLogin() throws Exception {
        Context context = AuthTestSupport.start();
        AuthTestSupport.Notifications notes = AuthTestSupport.listen();
        // Built directly, so initialize and uninitialize are paired in try/finally here.
        PRP1Authenticator auth = new PRP1Authenticator(context);
        auth.setAccumulator(new GroupAccumulator("Authentication"));
        auth.initialize();
        try {
            auth.login(new PRPLoginInfo("SkyNet", Arrays.asList(
                    new WifiNetworkRecord.PrpAuthConfig(SCRIPT, "regex", "Welcome aboard", false))));
            assertNotNull(startedPage());

            // the portal's first page matches no regex
            EventCenter.getInstance().broadcast(new PRP1Authenticator.LookupResultEvent(null));

            // A null lookup result with only a regex entry and no wildcard ends the login with
            // 28001.
            assertTrue(AuthTestSupport.await(() -> notes.has(PRPAuthNotification.class, 28001), 5000));
        } finally {
            auth.uninitialize();
        }
    }
}
