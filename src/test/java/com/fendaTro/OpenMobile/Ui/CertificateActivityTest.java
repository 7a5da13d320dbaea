/*
 * Drives the certificate-install flow end to end under Robolectric. A profile update through the
 * about route registers a CA, and the networks screen built afterwards starts the certificate
 * prompt for a result. The prompt's OK button starts the system certificate installer with the
 * certificate's DER bytes and its name. Feeding an OK result back closes the prompt, and building
 * the prompt again, with nothing left pending, closes it during setup.
 */
package com.fendaTro.OpenMobile.Ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.lycadigital.lycawifi.R;
import com.sollevel.cert.CertificateManager;
import com.sollevel.conn.ShadowNamedWifiLock;
import com.sollevel.provision.ProvisionTestSupport;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;

import stubs.server.StubServer;

/**
 * Certificate install prompt: a CA the update registers makes any screen open the
 * prompt, which hands it to the installer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNamedWifiLock.class)
public class CertificateActivityTest {

    @BeforeClass
    public static void server() {
        // Started once for the class, before the update below runs.
        StubServer.start();
    }

    @Test
    public void registeredCertificateIsOfferedToTheInstallerAndTheScreenClosesOnceInstalled() throws Exception {
        // the stand-in's profile ships a CA certificate (Custom)
        Application app = ProvisionTestSupport.updatedFromAbout();
        // Polls for up to 15000 ms until CertificateManager reports a pending certificate, before
        // any screen is built, so the home screen has something to route to the prompt.
        assertTrue(ProvisionTestSupport.await(CertificateManager::needToInstallCerts, 15000));

        NetworksActivity home = Robolectric.buildActivity(NetworksActivity.class).setup().get();
        // The home screen starts the prompt for a result, so it shows up here and not in
        // getNextStartedActivity.
        Intent toCert = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(CertificateActivity.class.getName(), toCert.getComponent().getClassName());
        // The prompt is built from the exact intent home produced, so any extras home put on it
        // reach the prompt.
        CertificateActivity screen = Robolectric.buildActivity(CertificateActivity.class, toCert).setup().get();

        assertFalse(screen.isFinishing());
        TextView message = (TextView) screen.findViewById(R.id.certificate_message);
        // The message must contain the entity_name string from the shared UI resources.
        assertTrue(message.getText().toString().contains(app.getString(com.bramevel.ui.R.string.entity_name)));

        // The name is read before the OK click, while the certificate is still the next one
        // pending.
        String uname = new CertificateManager(app).getNextCertToInstall().getUname();
        screen.findViewById(R.id.btnOk).performClick();
        Intent install = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The installer is addressed both by the credentials-install action and by an explicit
        // component.
        assertEquals("android.credentials.INSTALL", install.getAction());
        assertEquals("com.android.certinstaller.CertInstallerMain", install.getComponent().getClassName());
        // Parses the profile's CA file with the X.509 CertificateFactory and re-encodes it, so the
        // comparison is on DER bytes whatever encoding the file uses.
        byte[] der = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(
                Files.readAllBytes(new File("stubs/server/profile/Custom/StandInProfileCA.crt").toPath()))).getEncoded();
        assertArrayEquals(der, install.getByteArrayExtra("CERT"));
        assertEquals(uname, install.getStringExtra("name"));

        // Delivers RESULT_OK to the prompt's result handler, as the installer would on success.
        shadowOf(screen).receiveResult(install, Activity.RESULT_OK, null);
        assertTrue("the last cert installed closes the prompt", screen.isFinishing());
        // The prompt passes RESULT_OK on to the screen that started it for a result.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Reuses toCert; with the certificate already installed, the fresh prompt must finish
        // during setup.
        ActivityController<CertificateActivity> again = Robolectric.buildActivity(CertificateActivity.class, toCert).setup();
        assertTrue("nothing left to install closes the prompt", again.get().isFinishing());
    }
}
