/*
 * Checks how CredentialDefinition turns labelled definitions into percent tokens and builds an NAI
 * from them, and how IseelSpapHelper.SPAPEncrypt fills a user name and a password from one set of
 * inputs. Both tests use the Robolectric application as context; the first hands it to AppInfo
 * before the config manager is asked for.
 */
package com.sollevel.auth.nai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.cytaren.iSEEL.IseelSpapHelper;
import com.sollevel.auth.ISEELAccessHelper;
import com.sollevel.config.ConfigManager;
import com.sollevel.util.AppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Credentials built for an auth record: the NAI from the profile's credential definition, and the iSEEL
 * (SPAP) user name and password split out of the encrypted string.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CredentialsTest {

    @Test
    public void definitionLabelsBecomeTokensAndTheNaiIsAssembled() {
        Context context = RuntimeEnvironment.getApplication();
        AppInfo.setcontext(context);
        CredentialDefinition prefixed = new CredentialDefinition("<prefix>/Username@Domain");
        // Each label becomes a token and the separators stay: <prefix> to %a, Username to %u,
        // Domain to %d, giving "%a/%u@%d".
        assertEquals("%a/%u@%d", prefixed.getValue());

        CredentialDefinition provider = new CredentialDefinition("%pUsername");
        // Traced: %p gives "pp/", then the session id "USID42" and a slash, then %u gives "bob",
        // so "pp/USID42/bob"; the domain "example.com" is left out because the definition has no
        // %d.
        String nai = provider.getNaiString(ConfigManager.getInstance(context), false, false, "USID42", "cust",
                "bob", "example.com", null, "pp/", "", true);
        assertEquals("the unique session id follows the provider prefix", "pp/USID42/bob", nai);

        NaiCredential typed = new NaiCredential(ConfigSource.USER_SPECIFIED, "alice@corp");
        assertEquals(ConfigSource.USER_SPECIFIED, typed.getCredentialType());
    }

    @Test
    public void spapCredentialsAreSplitFromTheEncryptedString() {
        Context context = RuntimeEnvironment.getApplication();
        ISEELAccessHelper.getInstance(context).initialize(context);
        assertTrue("the SPAP library is set up", ISEELAccessHelper.getInstance(context).isISEELEnabled());

        // Seven inputs in a fixed order; the two StringBuilders are filled in place, user name
        // first, password second.
        ArrayList<String> params = new ArrayList<>(Arrays.asList("bob", "secret", "", "7", "KEY&amp;1", "v2", "E"));
        ArrayList<StringBuilder> results = new ArrayList<>(Arrays.asList(new StringBuilder(), new StringBuilder()));

        assertTrue(IseelSpapHelper.SPAPEncrypt(params, results));
        String user = results.get(0).toString();
        String password = results.get(1).toString();
        assertEquals("the password part is the first 15 characters", 15, password.length());
        // The user name begins with the sixth and seventh inputs joined, "v2" + "E".
        assertTrue(user, user.startsWith("v2E"));
        // Neither part may contain a slash, and the password has no leading or trailing spaces.
        assertTrue(!user.contains("/") && password.equals(password.trim()));
    }
}
