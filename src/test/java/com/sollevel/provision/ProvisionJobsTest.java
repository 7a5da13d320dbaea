/*
 * Tests ProvisionManager and ConfigManager against the local provisioning stub. It covers
 * unpacking the bundled config, installing the bundled profile, PIN and profile-id activation,
 * activation from web-wizard data and credential-only provisioning, as well as forced, daily and
 * retried updates and deactivation. setUp registers a listener that collects every
 * OMProvisionEvent into a thread-safe list, and count and completed look only at
 * PROVISION_COMPLETED events with one result. The work finishes on other threads, so tests poll
 * with ProvisionTestSupport.await, and tests waiting for a later result clear the list first so
 * completions from installBundle are not counted.
 */
package com.sollevel.provision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.sollevel.R;
import com.sollevel.activation.ActivationMode;
import com.sollevel.bus.EventCenter;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.UserPreferences;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.events.OMScreenEvent;
import com.sollevel.listener.EventRegistry;
import com.sollevel.provision.ProvisionManager.ProvisionResult;
import com.sollevel.provision.ProvisionManager.ProvisionState;
import com.sollevel.provision.ProvisionManager.ProvisionStatus;
import com.sollevel.util.AmIOnEntry;
import com.sollevel.util.ZipUtil;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.server.ProvisioningStub;
import stubs.server.StubServer;

/**
 * The configuration part: bundled configuration, installing the bundled profile,
 * activation with profile id and PIN against the provisioning stand-in, web-wizard data and
 * credentials-only provisioning, the profile update with its retry back-off, and deactivation.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProvisionJobsTest {

    private Context context;
    /**
     * CopyOnWriteArrayList, because events are added from the threads that finish provisioning
     * while count iterates over them on the test thread.
     */
    private final List<OMProvisionEvent> events = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void server() {
        StubServer.start();
    }

    @Before
    public void setUp() throws Exception {
        context = ProvisionTestSupport.start();
        // The list is an instance field and JUnit makes a new instance per test, so each test
        // starts with an empty one.
        new EventRegistry().register(events::add);
    }

    /**
     * Only completion events with this result count, so a test can wait for, say, a second failure
     * with count == 2 while in-progress events are ignored.
     */
    private int count(ProvisionResult result) {
        int n = 0;
        for (OMProvisionEvent e : events) {
            if (e.getOperationState() == ProvisionState.PROVISION_COMPLETED && e.getResult() == result) {
                n++;
            }
        }
        return n;
    }

    private boolean completed(ProvisionResult result) {
        return count(result) > 0;
    }

    @Test
    public void bundledConfigIsUnpackedAndEveryServerUrlPointsAtTheStandIn() {
        ConfigManager cm = ConfigManager.getInstance(context);
        // The URL getters below read from this unpacked configuration, since no profile is
        // installed yet.
        ZipUtil.extractZipResource(context, R.raw.omclientconfig, cm.makeConfigPath(
                ConfigManager.ConfigLocation.Bundle, ConfigManager.ConfigSubdir.OmClientConfig, "omclientconfig"));

        // The file under the bundle directory shows the extraction landed where the Bundle
        // location points.
        assertTrue(new File(context.getDir("bundle", 0), "omclientconfig/ConnectionsProfiler.xml").isFile());
        assertEquals("http://127.0.0.1:18080/prov/finder", cm.getProfileFinderURL());
        assertEquals("http://127.0.0.1:18080/prov/login", cm.getActivationLoginURL());
        assertEquals("http://127.0.0.1:18080/prov/authorize", cm.getAuthorizationUrl());
        assertEquals("http://127.0.0.1:18080/prov/aca/registration", cm.getCfcRegistrationCheckURL());
        assertEquals("http://127.0.0.1:18080/telemetry/themis/ap", cm.getKronosRestAPQueryApi());
        // Without a profile the AmIOn list holds the built-in default entry.
        assertEquals(1, cm.getAmIOnList().size());
    }

    @Test
    public void bundledProfileIsInstalledActivatedAndAnnounced() throws Exception {
        ProvisionTestSupport.installBundle(context);

        assertTrue(new File(context.getDir("Profile", 0), "ProfileInfo.xml").isFile());
        ConfigManager cm = ConfigManager.getInstance(context);
        assertEquals("1000", cm.getProfileID());
        assertEquals("Directory1.xml", cm.getDirectoryList().get(0).getDirFileName());
        AmIOnEntry amIOn = cm.getAmIOnList().get(0);
        assertEquals("http://127.0.0.1:18080/web/amion", amIOn.getUrl());
        // The SUCCESS completion can arrive after installBundle returns, so it is polled.
        assertTrue(ProvisionTestSupport.await(() -> completed(ProvisionResult.SUCCESS), 5000));
    }

    @Test
    public void aMalformedDirectoryFileLeavesTheOtherDirectoriesOnAReloadFromTheInstalledProfile() throws Exception {
        ProvisionTestSupport.installBundle(context);
        // The file is cut off inside a tag, so it cannot parse.
        File directory1 = new File(context.getDir("Profile", 0), "Directory1.xml");
        java.nio.file.Files.write(directory1.toPath(),
                "<NetworkDirectory id=\"1\" vers".getBytes(StandardCharsets.UTF_8));

        // The next start on the installed profile reloads without parsing the directory files itself.
        context = ProvisionTestSupport.start();
        ConfigManager cm = ConfigManager.getInstance(context);
        cm.loadConfig(false, false);
        // Only the second directory is left: the broken file is dropped without taking the valid
        // one with it.
        assertEquals(1, cm.getDirectoryXmlList().size());
        assertEquals("2", cm.getDirectoryXmlList().get(0).getId());
    }

    @Test
    public void reloadingTheProfileFileKeepsTheServiceInterfaceUrls() throws Exception {
        ProvisionTestSupport.installBundle(context);
        ConfigManager cm = ConfigManager.getInstance(context);

        // Reloading only the profile file must keep the SQM URLs from the profile's service
        // interfaces; version 2 shows the updated profile is the one read.
        cm.loadProfileFile();
        assertEquals("2", cm.getProfileVersion());
        assertEquals("http://127.0.0.1:18080/telemetry/sqm/client", cm.getSqmClientUrl());
        assertEquals("http://127.0.0.1:18080/telemetry/sqm/connection", cm.getSqmConnectionUrl());
        assertEquals("http://127.0.0.1:18080/telemetry/sqm/diag", cm.getSqmFhisUrl());
    }

    @Test
    public void profileIdAndPinActivationInstallsTheServersProfile() throws Exception {
        ProvisionManager pm = ProvisionManager.getInstance(context);
        // The device is marked online first, as the activation requests go to the stub server.
        ProvisionTestSupport.online();

        // doProvision only starts the work and returns the in-progress status; activated state 2
        // is polled for afterwards, and the deactivation test waits for 0.
        assertEquals(ProvisionStatus.STATUS_PROVISION_IN_PROGRESS,
                pm.doProvision("2000", "4321", null, false, null, false, ActivationMode.PIN_PROFILEID));
        assertTrue("activated", ProvisionTestSupport.await(
                () -> ApplicationPrefs.getInstance(context).getAppActivatedState() == 2, 15000));
        assertEquals("2000", ConfigManager.getInstance(context).getProfileID());
        assertTrue(ProvisionTestSupport.await(() -> completed(ProvisionResult.SUCCESS), 5000));
    }

    @Test
    public void wrongPinIsRefusedAndNothingIsInstalled() throws Exception {
        ProvisionManager pm = ProvisionManager.getInstance(context);
        ProvisionTestSupport.online();

        // The stub refuses PIN 0000; the INVALID_PIN completion is awaited before checking that
        // nothing was activated or installed.
        pm.doProvision("2000", "0000", null, false, null, false, ActivationMode.PIN_PROFILEID);
        assertTrue(ProvisionTestSupport.await(() -> completed(ProvisionResult.INVALID_PIN), 10000));
        assertEquals(0, ApplicationPrefs.getInstance(context).getAppActivatedState());
        assertFalse(new File(context.getDir("Profile", 0), "ProfileInfo.xml").exists());
    }

    @Test
    public void webWizardDataActivatesAndStoresTheCredentials() throws Exception {
        ProvisionManager pm = ProvisionManager.getInstance(context);
        ProvisionTestSupport.online();
        // The response carries the profile id, a job naming the compressed Profile resource, the
        // principal and a dialer id; the job data sits in CDATA so its XML stays one text value
        // inside the outer document.
        String wizard = "<ActivationResponse><status>OK</status><profile><profileId>3000</profileId><pin></pin>"
                + "<jobData><![CDATA[<UpdateResponse><Job>"
                + "<Resource Name=\"Profile\" Compressed=\"true\"><URL>http://127.0.0.1:18080/prov/resource/3000/Profile.zip</URL></Resource>"
                + "</Job></UpdateResponse>]]></jobData></profile>"
                + "<principal><userName>wizard.user</userName><password>secret1</password><domain>stub.example</domain></principal>"
                + "<clientInfo><dialerId>CID_WIZARD1</dialerId></clientInfo></ActivationResponse>";

        // Like doProvision, loadActivationData returns the in-progress status at once and
        // activates later.
        assertEquals(ProvisionStatus.STATUS_PROVISION_IN_PROGRESS, pm.loadActivationData(
                new ByteArrayInputStream(wizard.getBytes(StandardCharsets.UTF_8)), "token-1"));
        assertTrue("activated", ProvisionTestSupport.await(
                () -> ApplicationPrefs.getInstance(context).getAppActivatedState() == 2, 15000));
        assertEquals("3000", ConfigManager.getInstance(context).getProfileID());
        assertEquals("wizard.user", UserPreferences.getInstance(context).getUserName());
        // The dialer id from clientInfo becomes the stored client id.
        assertEquals("CID_WIZARD1", ApplicationPrefs.getInstance(context).getClientID());
    }

    @Test
    public void credentialsOnlyProvisioningFollowsTheAccountRules() throws Exception {
        // Credentials are checked against the profile's account rules, so the profile must be
        // installed first.
        ProvisionManager pm = ProvisionTestSupport.installBundle(context);
        UserPreferences prefs = UserPreferences.getInstance(context);

        // The profile allows the domains stub.example and partner.example and the prefix STUB/ only.
        pm.doProvision(null, null, null, false, new Configuration2(null, "bob", "other.example", "pw", false, false),
                false, ActivationMode.USER_DRIVEN);
        // A refused account leaves the stored user name empty.
        assertEquals("", prefs.getUserName());
        // An allowed domain with a prefix the profile does not allow is refused too.
        pm.doProvision(null, null, null, false, new Configuration2("OTHER/", "bob", "stub.example", "pw", false, false),
                false, ActivationMode.USER_DRIVEN);
        assertEquals("", prefs.getUserName());

        // No prefix and an allowed domain pass, and user name, domain and password are all stored.
        pm.doProvision(null, null, null, false, new Configuration2(null, "bob", "partner.example", "pw", false, false),
                false, ActivationMode.USER_DRIVEN);
        assertEquals("bob", prefs.getUserName());
        assertEquals("partner.example", prefs.getDomain());
        assertEquals("pw", prefs.getPassword());
        // The restart the real app does after new credentials stays queued: the test ends before it runs.
    }

    @Test
    public void forcedUpdateFindsTheProfileUpToDateAndDeactivationClearsIt() throws Exception {
        // installBundle has already fetched the server's newer version 2 through the update flow.
        ProvisionManager pm = ProvisionTestSupport.installBundle(context);
        assertEquals("2", ConfigManager.getInstance(context).getProfileVersion());
        // Clearing drops the completions from installBundle, so only this update's result is
        // counted.
        events.clear();

        assertEquals(ProvisionStatus.STATUS_UPDATE_IN_PROGRESS, pm.doUpdateImmediate());
        assertTrue(ProvisionTestSupport.await(() -> completed(ProvisionResult.PROFILE_UP_TO_DATE), 10000));

        // Deactivation sets the activated state to 0 and removes the installed ProfileInfo.xml.
        pm.deactivate(true, false, null);
        assertTrue("deactivated", ProvisionTestSupport.await(
                () -> ApplicationPrefs.getInstance(context).getAppActivatedState() == 0, 5000));
        assertFalse(new File(context.getDir("Profile", 0), "ProfileInfo.xml").exists());
    }

    @Test
    public void dailyCheckRunsFromThePeriodicTimerOnceADayHasPassed() throws Exception {
        ProvisionTestSupport.installBundle(context);
        events.clear();

        // The last update is long past: the next five-minute tick starts a check, which finds the
        // profile up to date.
        ApplicationPrefs.getInstance(context).setLastUpdate(0);
        // Advancing the main looper by five minutes fires the periodic timer, and a last update of
        // 0 makes more than a day appear to have passed.
        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);
        assertTrue(ProvisionTestSupport.await(() -> completed(ProvisionResult.PROFILE_UP_TO_DATE), 10000));
        // The check stores a new last-update time in place of 0.
        assertTrue(ApplicationPrefs.getInstance(context).getLastUpdate() > 0);
    }

    /** Moves the time of the last failed update back by the given minutes, as if they had passed. */
    private static void minutesSinceFailure(ProvisionManager pm, long minutes) throws Exception {
        // lastRetryTime is private, so reflection reads and writes it; for example, 115 minutes
        // moves the stored time back by 6,900,000 ms.
        Field last = ProvisionManager.class.getDeclaredField("lastRetryTime");
        last.setAccessible(true);
        // Subtracting pushes the recorded failure into the past, so calls add up: 115 and then 10
        // give 125 minutes in all.
        last.setLong(pm, last.getLong(pm) - minutes * 60_000L);
    }

    /** The screen coming on runs the update check of the periodic timer. */
    private static void screenOn() {
        // Screen-on starts the periodic update check, and idle then runs the queued work.
        EventCenter.getInstance().broadcast(new OMScreenEvent(true));
        ProvisionTestSupport.idle();
    }

    @Test
    public void failedUpdateIsRetriedAfterABackOffThatDoubles() throws Exception {
        ProvisionManager pm = ProvisionTestSupport.installBundle(context);
        events.clear();
        // The stub fails the next two update requests, so the first update and the first retry
        // fail and the second retry succeeds.
        ProvisioningStub.failNextUpdates(2);

        pm.doUpdate();
        assertTrue(ProvisionTestSupport.await(() -> count(ProvisionResult.ACTIVATION_ERROR) == 1, 10000));
        // Two hours to the first retry, which the server refuses again; four to the next, which gets through.
        minutesSinceFailure(pm, 115);
        // At 115 minutes the two-hour back-off has not run out, so no retry is made; the false
        // await shows no second error within a second.
        screenOn();
        assertFalse(ProvisionTestSupport.await(() -> count(ProvisionResult.ACTIVATION_ERROR) > 1, 1000));
        // Ten more minutes make 125, past two hours, so this check retries and the stub fails it
        // again.
        minutesSinceFailure(pm, 10);
        screenOn();
        assertTrue(ProvisionTestSupport.await(() -> count(ProvisionResult.ACTIVATION_ERROR) == 2, 10000));
        // After the second failure the wait doubles to four hours, and 235 minutes is still short
        // of 240.
        minutesSinceFailure(pm, 235);
        screenOn();
        assertFalse(ProvisionTestSupport.await(() -> completed(ProvisionResult.PROFILE_UP_TO_DATE), 1000));
        // 245 minutes passes four hours; the stub now answers normally and the profile is found up
        // to date.
        minutesSinceFailure(pm, 10);
        screenOn();
        assertTrue(ProvisionTestSupport.await(() -> completed(ProvisionResult.PROFILE_UP_TO_DATE), 10000));
    }
}
