/*
 * Exercises CertificateManager on certificate files written into a JUnit temporary folder. In the
 * first test a folder is registered for install, the pending certificate is taken with
 * getNextCertToInstall and marked installed. After that, the static needToInstallCerts reports
 * nothing pending and the key read from the file finds a valid certificate. The other tests check
 * that a CA whose organisation name holds a comma can be registered, and that only .cer and .crt
 * file names are read as certificates.
 */
package com.sollevel.cert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * CA certificates registered for install from the profile's folder and installed one by one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CertificateManagerTest {

    /** a self-signed test CA made for this test */
    public static final String CA_PEM = ""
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

    /** a self-signed test CA whose organisation name holds a comma: O="Example, Inc." */
    private static final String COMMA_CA_PEM = ""
            + "-----BEGIN CERTIFICATE-----\n"
            + "MIIBtjCCAVugAwIBAgIUIi0V2DiIzEsYgDZAgwjuZgPcDHAwCgYIKoZIzj0EAwIw\n"
            + "MDEWMBQGA1UEAwwNQ29tbWEgVGVzdCBDQTEWMBQGA1UECgwNRXhhbXBsZSwgSW5j\n"
            + "LjAeFw0yNjEyMTgxNDEzMzdaFw0zNjEyMTUxNDEzMzdaMDAxFjAUBgNVBAMMDUNv\n"
            + "bW1hIFRlc3QgQ0ExFjAUBgNVBAoMDUV4YW1wbGUsIEluYy4wWTATBgcqhkjOPQIB\n"
            + "BggqhkjOPQMBBwNCAAQ3LvcKzzLQ+pR6w4hLMklKzsDAZN9PYxBjj2E4lKhjUz8A\n"
            + "xixYCAGhVdVhkGcNmL+3Bfk3kKX9sQh9san6sUWxo1MwUTAdBgNVHQ4EFgQUgzMA\n"
            + "u67kOyDRkBfJBJYJFnaxyf8wHwYDVR0jBBgwFoAUgzMAu67kOyDRkBfJBJYJFnax\n"
            + "yf8wDwYDVR0TAQH/BAUwAwEB/zAKBggqhkjOPQQDAgNJADBGAiEA/fsJcdWdzuYC\n"
            + "qp4pb3Om/McOugYMuaehUQxkkvEzVRICIQCVWXH9e4opx0PES5z6kerE+XNr5O88\n"
            + "Mzg7/uiLp/DcBQ==\n"
            + "-----END CERTIFICATE-----\n";

    /**
     * The rule gives each test a new folder and deletes it afterwards, so one test's files are
     * never seen by another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes the text as US-ASCII bytes into a new file with this name in the temporary folder.
     * newFile throws IOException if that name already exists there.
     */
    private File write(String name, String text) throws IOException {
        File f = folder.newFile(name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.US_ASCII));
        return f;
    }

    @Test
    public void registeredCertificateIsInstalledOnceAndThenKnown() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CertificateManager manager = new CertificateManager(context);
        File dir = folder.newFolder("certs");
        // The file is named ca.crt because, as the last test shows, a .pem name is refused.
        Files.write(new File(dir, "ca.crt").toPath(), CA_PEM.getBytes(StandardCharsets.US_ASCII));

        // Registration returns true and leaves one certificate pending, which needToInstallCerts
        // then reports.
        assertTrue(manager.registerCertDirForInstall(dir));
        assertTrue(CertificateManager.needToInstallCerts());
        Certificate2 next = manager.getNextCertToInstall();
        assertNotNull(next);
        // Once addInstalledCert succeeds, the test expects nothing to be pending any more.
        assertTrue(manager.addInstalledCert(next));

        assertFalse(CertificateManager.needToInstallCerts());
        // The key is computed from the file itself, so the same file yields the key under which
        // getValidCert finds the installed certificate.
        CertKey key = CertificateManager.getKey(new File(dir, "ca.crt"));
        assertNotNull(manager.getValidCert(key));
        // Registering an already installed file again still returns true, and the check below
        // expects it not to become pending.
        assertTrue("registering it again finds it installed", manager.registerCertFileForInstall(new File(dir, "ca.crt")));
        assertFalse(CertificateManager.needToInstallCerts());
    }

    @Test
    public void aCaWhoseIssuerNameHoldsACommaIsRegisteredForInstall() throws Exception {
        File dir = folder.newFolder("comma");
        Files.write(new File(dir, "comma.crt").toPath(), COMMA_CA_PEM.getBytes(StandardCharsets.US_ASCII));
        // Only the return value is checked: true means the comma in the organisation name did not
        // stop registration.
        assertTrue(new CertificateManager(RuntimeEnvironment.getApplication()).registerCertDirForInstall(dir));
    }

    @Test
    public void onlyCerAndCrtFilesAreCertificates() throws Exception {
        File pem = write("ca.pem", CA_PEM);
        try {
            // The file holds the same valid PEM as ca.crt above, so only the .pem suffix can cause
            // the refusal.
            CertificateManager.getCert(pem);
            // This line is reached only if no exception was thrown. An AssertionError is not an
            // IOException, so the catch below does not swallow it.
            throw new AssertionError("a .pem name must be refused");
        } catch (IOException expected) {
            // The exact message text is compared, so changing the wording in CertificateManager
            // breaks this test.
            assertEquals("Invalid cert filename suffix", expected.getMessage());
        }
        // Content that is no certificate under an accepted suffix gives null from getKey rather
        // than an exception.
        assertNull("a file that is no certificate gives no key", CertificateManager.getKey(write("junk.cer", "not a cert")));
    }
}
