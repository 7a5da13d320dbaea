/*
 * Checks whether any of the given certificate authority names is installed in the device's CA key
 * store. It walks every alias, reads each certificate's subject name, tries a substring test for
 * each requested name, then requires an exact CN match. It returns true on the first match. It
 * returns false when nothing matches, the array is null or empty, or any exception is thrown;
 * errors are logged, not rethrown.
 */
package com.sollevel.auth.nai;

import com.sollevel.util.OmLogger;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

public class CertificateChecker {
    private static String TAG = "SMC.CertificateInfo";

    public static boolean isCertExist(String []caName) {
        if (caName == null) {
            OmLogger.error(TAG, "no ca specified");
            return false;
        }

        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidCAStore");
            if (keyStore != null) {
                keyStore.load(null, null); // Load from device standard location.

                for (Enumeration<String> e = keyStore.aliases(); e.hasMoreElements();) {
                    final String alias = e.nextElement();
                    // Get certificate; we can read X509 certificate details.
                    X509Certificate xCert = (X509Certificate) keyStore.getCertificate(alias);
                    String dn = xCert.getSubjectDN().getName();

                    for (String ca : caName) {
                        // The substring test only filters. "Root" passes for a subject holding
                        // "CN=Example Root CA", but the exact comparison below then rejects it, so
                        // a requested name must equal the whole CN value.
                        if (dn.contains(ca)) {
                            String [] nodes = dn.split(",");

                            for (String node : nodes) {
                                if (node.contains("CN=")) {
                                    String [] values = node.split("=");
                                    String commonName = null;

                                    // A CN value containing "=" splits into more than two parts
                                    // and is skipped. For " CN=Example Root CA" the parts are "
                                    // CN" and "Example Root CA", and the second one is compared.
                                    if (values.length == 2)
                                        commonName = values[1];

                                    if (commonName != null) {
                                        if (commonName.equals(ca)) {
                                            OmLogger.info(TAG, commonName, "is installed");
                                            return true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch(IOException ioex) {
            OmLogger.error(TAG, "IOException:", ioex.getMessage());
        } catch(KeyStoreException keyStoreEx) { // For getInstance()
            OmLogger.error(TAG, "KeyStoreException:", keyStoreEx.getMessage());
        } catch(NoSuchAlgorithmException noSuchAlgorithmEx) { // For keyStore.load()
            OmLogger.error(TAG, "NoSuchAlgorithmException:", noSuchAlgorithmEx.getMessage());
        } catch(CertificateException certEx) { // For keyStore.load()
            OmLogger.error(TAG, "CertificateException:", certEx.getMessage());
        } catch(Exception ex) {
            OmLogger.error(TAG, "Exception:", ex.getMessage());
        }

        // Reached when the store yields no match or any of the handlers above ran.
        return false;
    }
}
