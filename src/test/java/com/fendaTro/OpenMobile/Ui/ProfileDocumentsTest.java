package com.fendaTro.OpenMobile.Ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.lycadigital.lycawifi.R;
import com.sollevel.conn.ShadowNamedWifiLock;
import com.sollevel.provision.ProvisionTestSupport;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.StubServer;

/** After an update from the provisioning stand-in, the legal screen and the FAQ show the profile's documents; so does the drawer's data privacy page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNamedWifiLock.class)
public class ProfileDocumentsTest {

    @BeforeClass
    public static void server() {
        StubServer.start();
    }

    @Test
    public void afterAnUpdateTheLegalScreenAndTheFaqShowTheProfilesDocuments() throws Exception {
        Application app = ProvisionTestSupport.updatedFromAbout();
        NetworksActivity home = Robolectric.buildActivity(NetworksActivity.class).setup().get();
        Intent toAbout = Drawer.open(home, app.getString(R.string.option_about));

        // the About screen opened again offers the legal documents, and the legal screen shows the terms
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, toAbout).setup().get();
        assertEquals(View.VISIBLE, about.findViewById(R.id.btn_legal_information).getVisibility());
        about.findViewById(R.id.btn_legal_information).performClick();
        LegalActivity legal = Robolectric.buildActivity(LegalActivity.class, shadowOf(about).getNextStartedActivity()).setup().get();
        assertTrue(shadowOf((WebView) legal.findViewById(R.id.legal_webView)).getLastLoadData().data.contains("Terms of use"));

        // help offers the FAQ, which lists the help file's question
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class,
                Drawer.open(home, app.getString(R.string.option_help))).setup().get();
        FAQActivity faq = Robolectric.buildActivity(FAQActivity.class,
                AboutScreensTest.pickHelp(help, app.getString(R.string.help_faq))).setup().get();
        assertEquals(1, ((ListView) faq.findViewById(R.id.help)).getAdapter().getCount());

        // the drawer offers the profile's data privacy document, whose page shows its text
        ImprintDataPrivacyActivity privacy = Robolectric.buildActivity(ImprintDataPrivacyActivity.class,
                Drawer.open(home, app.getString(R.string.option_data_privacy))).setup().get();
        assertTrue(shadowOf((WebView) privacy.findViewById(R.id.imprint_webView)).getLastLoadData().data.contains("Data privacy"));
    }
}
