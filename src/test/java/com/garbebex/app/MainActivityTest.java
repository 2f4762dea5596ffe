/*
 * Checks what MainActivity sets up when started from the launcher, and that it finishes itself
 * when a deep link's path is blocked, whether the link arrives at create or later as a new intent.
 */
package com.garbebex.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.Bridge;
import com.rollbar.android.Rollbar;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppHarness {

    @Test
    public void startsFromLauncherWithPluginsChannelAndRollbar() {
        Bridge bridge = activity.getBridge();
        String[] plugins = {"AppClipContactsPlugin", "VoipPlugin", "CalendarFilePlugin", "SaveContactPlugin"};
        for (String plugin : plugins) {
            assertNotNull(plugin, bridge.getPlugin(plugin));
        }
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel("voip"));
        assertTrue(Rollbar.isInit());
        assertFalse(activity.isFinishing());
        // Prints what was found, for reading in the test log; nothing on this line is asserted.
        System.out.println("Started " + activity.getLocalClassName() + ": plugins " + String.join(", ", plugins)
                + " on the bridge; notification channel "
                + notifications.getNotificationChannel("voip").getId()
                + "; Rollbar initialised; page " + shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void blockedLinksFinishAtCreateAndAsNewIntent() {
        // Uses a separate instance, since a link handled at create must finish the activity it
        // starts.
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, link("/s/abc")).setup().get();
        assertTrue(opened.isFinishing());

        // An allowed path leaves the running activity open; a blocked path then finishes it.
        controller.newIntent(link("/profile"));
        assertFalse(activity.isFinishing());
        controller.newIntent(link("/imessage-automation"));
        assertTrue(activity.isFinishing());
    }

    private static Intent link(String path) {
        // Builds a VIEW intent on the app's own scheme with the given path.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("com.garbebex.app://host" + path));
    }
}
