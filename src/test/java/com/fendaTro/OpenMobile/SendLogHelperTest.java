/*
 * Starts the send-log flow from a bare FragmentActivity and checks its output on both sides. On
 * the sending side there must be a chooser around an ACTION_SEND of a zip, whose stream URI comes
 * from the app's file provider authority with read permission granted. On disk there must be a
 * Logs.zip with at least one entry. The chooser may appear only after sendLog has returned, so the
 * test polls for it, idling the main looper between checks.
 */
package com.fendaTro.OpenMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import com.sollevel.util.StorageUtil;

import com.sollevel.conn.ShadowNamedWifiLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.zip.ZipFile;

/** Send logs: the logs are zipped and offered to a mail app through the file provider. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNamedWifiLock.class)
public class SendLogHelperTest {

    @Test
    public void logsAreZippedAndTheShareChooserGetsTheProviderUri() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();

        new SendLogHelper().sendLog(activity);

        Intent chooser = null;
        // Up to 200 rounds of idling and then a 25 ms sleep give about 5 seconds. If nothing
        // starts in that time, chooser stays null and the assertNotNull fails.
        for (int i = 0; i < 200 && chooser == null; i++) {
            ShadowLooper.idleMainLooper();
            chooser = shadowOf(activity).getNextStartedActivity();
            if (chooser == null) {
                Thread.sleep(25);
            }
        }
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The real send intent is nested inside the chooser as EXTRA_INTENT, so the type and
        // stream are read from it, not from the chooser.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/zip", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.lycadigital.lycawifi.provider", stream.getAuthority());
        // Without this flag the receiving app could not open the provider URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // The zip is looked for by name under StorageUtil's default external files directory.
        File zip = new File(StorageUtil.getDefaultExternalFilesDir(activity), "Logs.zip");
        assertTrue(zip.isFile());
        try (ZipFile entries = new ZipFile(zip)) {
            // A zero-entry archive would still be a file, so the entry count is checked
            // separately.
            assertTrue(entries.size() > 0);
        }
    }
}
