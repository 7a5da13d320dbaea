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
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.conn.ShadowNamedWifiLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;

/** Certificate install prompt (issue 10, job 7): a registered CA makes any screen open the prompt, which hands it to the installer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNamedWifiLock.class)
public class CertificateActivityTest {

    /** a self-signed test CA (the one of CertificateManagerTest) */
    private static final String CA_PEM = ""
            + "-----BEGIN CERTIFICATE-----\n"
            + "MIIBrDCCAVOgAwIBAgIUZkDi3Cml7Rr7fBsRpQozyvpKokcwCgYIKoZIzj0EAwIw\n"
            + "LDEXMBUGA1UEAwwOUG9ydGFsIFRlc3QgQ0ExETAPBgNVBAoMCFN0YW5kLWluMB4X\n"
            + "DTI2MTIxNzA0MzQyNloXDTM2MTIxNDA0MzQyNlowLDEXMBUGA1UEAwwOUG9ydGFs\n"
            + "IFRlc3QgQ0ExETAPBgNVBAoMCFN0YW5kLWluMFkwEwYHKoZIzj0CAQYIKoZIzj0D\n"
            + "AQcDQgAE84zUGST4oFBqBteAKO+ZOCVvdr3nI0LaHGQ6i+Y2OVnVSf2g15PfbLJp\n"
            + "jNFDY8yBpQ8zFGvDYUb/sRXfmRNTuaNTMFEwHQYDVR0OBBYEFFgj5DJ2DdxpDEEn\n"
            + "RCYlVfGZi0gyMB8GA1UdIwQYMBaAFFgj5DJ2DdxpDEEnRCYlVfGZi0gyMA8GA1Ud\n"
            + "EwEB/wQFMAMBAf8wCgYIKoZIzj0EAwIDRwAwRAIgQhfOTBSbpw6znEl/ZEqzbaEO\n"
            + "MJOS3W9FSOl+x6W3X+8CID8+ox2qXAAvSZPL1Q8jtBIWoITyndcVozf87c2GFnoU\n"
            + "-----END CERTIFICATE-----\n";

    @Test
    public void registeredCertificateIsOfferedToTheInstallerAndTheScreenClosesOnceInstalled() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationPrefs.getInstance(app).setActivatedState(2);
        File dir = new File(app.getFilesDir(), "certs");
        dir.mkdirs();
        Files.write(new File(dir, "ca.crt").toPath(), CA_PEM.getBytes(StandardCharsets.US_ASCII));
        assertTrue(new CertificateManager(app).registerCertDirForInstall(dir));

        NetworksActivity home = Robolectric.buildActivity(NetworksActivity.class).setup().get();
        Intent toCert = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(CertificateActivity.class.getName(), toCert.getComponent().getClassName());
        CertificateActivity screen = Robolectric.buildActivity(CertificateActivity.class, toCert).setup().get();

        assertFalse(screen.isFinishing());
        TextView message = (TextView) screen.findViewById(R.id.certificate_message);
        assertTrue(message.getText().toString().contains(app.getString(com.bramevel.ui.R.string.entity_name)));

        String uname = new CertificateManager(app).getNextCertToInstall().getUname();
        screen.findViewById(R.id.btnOk).performClick();
        Intent install = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.credentials.INSTALL", install.getAction());
        assertEquals("com.android.certinstaller.CertInstallerMain", install.getComponent().getClassName());
        byte[] der = CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(CA_PEM.getBytes(StandardCharsets.US_ASCII))).getEncoded();
        assertArrayEquals(der, install.getByteArrayExtra("CERT"));
        assertEquals(uname, install.getStringExtra("name"));

        shadowOf(screen).receiveResult(install, Activity.RESULT_OK, null);
        assertTrue("the last cert installed closes the prompt", screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        ActivityController<CertificateActivity> again = Robolectric.buildActivity(CertificateActivity.class, toCert).setup();
        assertTrue("nothing left to install closes the prompt", again.get().isFinishing());
    }
}
