/*
 * Loads terms-of-use and privacy-policy text, trying sources in a fixed order. The Partner origin
 * comes first. After that, a non-branded app tries the iPass origin. A branded app reads a file
 * from the private Custom folder, or falls back to iPass when that file is missing. The public
 * getters return the text, and the presence checks run the same lookup and test it for emptiness.
 */
package com.fendaTro.OpenMobile.a;

import android.content.Context;

import com.fendaTro.OpenMobile.App;
import com.fendaTro.OpenMobile.Ui.notification.Origin;
import com.fendaTro.OpenMobile.Ui.notification.NotificationsManager;
import com.lycadigital.lycawifi.R;
import com.sollevel.util.StringUtil2;
import com.sollevel.util.OmLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

public class LegalInfoUtil {

    private static final List<String> PRESET_FIRST_PARTNER_PACKAGES =
            Arrays.asList("com.example.partnerone", "com.example.partnerone.debug");

    private static final List<String> PRESET_SECOND_PARTNER_PACKAGES =
            Arrays.asList("com.example.partnertwo", "com.example.partnertwo.debug");

    private static final List<String> PRESET_THIRD_PARTNER_PACKAGES =
            Arrays.asList("com.example.partnerthree", "com.example.partnerthree.debug");

    private enum DocumentType {

        TERMS,
        PRIVACY;

    }

    private static boolean hasDocument(final DocumentType type) {

        return !StringUtil2.isNullOrEmpty(loadDocument(type));

    }

    private static String loadDocument(final DocumentType type) {

        String document = "";
        final String resourceKey = documentResourceKey(type);

        // first check resource file defined by partner
        document = NotificationsManager.getInstance()
        .getResourceValue(Origin.Partner, resourceKey);
        // The buffer collects the custom file's contents. Any path that does not return early ends
        // with the document set from it, so it decides the result when earlier sources are empty.
        final StringBuffer sb = new StringBuffer("");
        if (StringUtil2.isNullOrEmpty(document)) {

            // For a non-branded app an empty iPass value is not returned here; control reaches the
            // end, where the document becomes the still-empty buffer, giving "".
            if (!App.isBranded()) { // when it is not a partner app, load
                                    // resources from om client config
                // legal info file not found in config, try omclient config file
                document = NotificationsManager.getInstance().getResourceValue(
                        Origin.iPass, resourceKey);
                if (!StringUtil2.isNullOrEmpty(document))
                    return document;
            }
            else { // for branded app, first check legal info file from custom
                   // folder
                final String filepath = customFilePath(documentFileName(type));
                if (fileExists(filepath)) {
                    FileInputStream fis = null;
                    BufferedReader r = null;
                    try {

                        fis = new FileInputStream(new File(filepath));
                        r = new BufferedReader(new InputStreamReader(fis));
                        String line = "";
                        // Lines are appended without separators, so a file with lines "A" and "B"
                        // yields "AB".
                        while ((line = r.readLine()) != null) {
                            sb.append(line);
                        }

                    }
                    catch (final Exception e) {
                        // A read error is only logged; any lines read before it stay in the buffer
                        // and become the result.
                        OmLogger.e("OM.LegalInfoUtil", e);
                    }
                    finally {
                        // Both streams are closed in one try, so an IOException from closing fis
                        // skips closing r.
                        try {
                            if (fis != null)
                                fis.close();
                            if (r != null)
                                r.close();
                        }
                        catch (final IOException e) {
                            OmLogger.e("OM.LegalInfoUtil", e);
                        }
                    }

                }
                else { // legal info file not found in custom folder

                    // When the custom file is missing and this branch runs, the iPass value under
                    // the same key is returned if it is non-empty. Otherwise the result is the
                    // empty buffer.
                    if (PRESET_FIRST_PARTNER_PACKAGES
                            .contains("com.example.partnertwo")
                            || PRESET_SECOND_PARTNER_PACKAGES
                                    .contains("com.example.partnertwo")
                            || PRESET_THIRD_PARTNER_PACKAGES
                                    .contains("com.example.partnertwo")) {
                        // preset partner apps, check om client config file for legal
                        // info
                        final String key = documentResourceKey(type);
                        document = NotificationsManager.getInstance()
                                .getResourceValue(Origin.iPass, key);
                        if (!StringUtil2.isNullOrEmpty(document)) {
                            return document;
                        }
                    }
                }

            }

            // Reached only when the Partner value was empty and no fallback returned early. The
            // result is the custom file's contents, or "" when nothing was read.
            document = sb.toString();
        }

        return document;

    }

    private static boolean fileExists(final String filename) {
        return new File(filename).exists();
    }

    @SuppressWarnings("deprecation") private static String customFilePath(final String fn) {

        // The path is the app-private "Profile" directory from getDir, then "/Custom/", then the
        // file name taken from string resources.
        return App.getContext().getDir("Profile",
                Context.MODE_PRIVATE)
                + "/Custom/" + fn;

    }

    private static String documentFileName(final DocumentType type) {

        return type == DocumentType.TERMS ? App.getContext().getString(
                R.string.terms_of_use_file_name)
                : App.getContext().getString(R.string.privacy_policy_file_name);

    }

    private static String documentResourceKey(final DocumentType type) {

        // Only TERMS maps to the terms key; every other type gets the privacy key.
        return type == DocumentType.TERMS ? "EULA.TermsOfUseText"
                : "EULA.PrivacyPolicyText";

    }

    public static String getPrivacyFile() {

        return loadDocument(DocumentType.PRIVACY);

    }

    public static String getTermsFile() {

        return loadDocument(DocumentType.TERMS);

    }

    public static boolean isPrivacyFilePresent() {

        return hasDocument(DocumentType.PRIVACY);

    }

    public static boolean isTermsFilePresent() {

        return hasDocument(DocumentType.TERMS);

    }

}
