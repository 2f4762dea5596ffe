/*
 * Drives the contact and calendar plugins through the harness. Both contact plugins must queue the
 * same vCard download and show the same toast, and the calendar plugin must start an insert-event
 * screen, answer only once that screen returns a result, and reject a badly formatted time before
 * starting anything.
 */
package com.garbebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.provider.CalendarContract;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

public class ContactAndCalendarTest extends AppHarness {

    @Test
    public void bothContactPluginsQueueTheVCardDownload() {
        ShadowDownloadManager downloads = shadowOf(app.getSystemService(DownloadManager.class));
        String[] plugins = {"AppClipContactsPlugin", "SaveContactPlugin"};
        for (int i = 0; i < plugins.length; i++) {
            String url = "https://example.com/contact/" + i + ".vcf";
            assertTrue(call(plugins[i], "createContact", "{\"contactUrl\":\"" + url + "\"}").contains("\"success\":true"));
            // Requests are kept in the order they were queued, so request i belongs to plugin i.
            ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(i));
            assertEquals(url, request.getUri().toString());
            assertEquals("Acme: Contact Import", request.getTitle());
            assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_ONLY_COMPLETION, request.getNotificationVisibility());
            assertTrue(request.getVisibleInDownloadsUi());
            assertTrue(request.getDestination().getPath().endsWith("/Download/acme-contact.vcf"));
            assertEquals("Tap on the Download Manager notification to finish contact import.", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void calendarEventIntentResolvesWhenTheCalendarReturns() {
        // Sent with post rather than call because no reply exists until the calendar activity
        // returns.
        post("c1", "CalendarFilePlugin", "createCalendarFile", "{\"title\":\"Demo\",\"description\":\"Talk\","
                + "\"startTime\":\"20250102T030405Z\",\"endTime\":\"20250102T040405Z\","
                + "\"videoConferenceUrl\":\"https://meet.example.com/1\"}");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(927, started.requestCode);
        Intent event = started.intent;
        // The flag must be absent, because an activity started in a new task does not deliver its
        // result back to the caller.
        assertEquals(0, event.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertEquals(Intent.ACTION_INSERT, event.getAction());
        assertEquals("Demo", event.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Talk", event.getStringExtra(CalendarContract.Events.DESCRIPTION));
        // The start time read as UTC, in milliseconds since the epoch; the end time is one hour
        // later, 3600000 ms more.
        assertEquals(1735787045000L, event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(1735790645000L, event.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        assertEquals("Zoom Meeting: https://meet.example.com/1", event.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        // No answer yet: the plugin call stays pending while the calendar screen is open.
        assertTrue(answers("c1").isEmpty());

        // Returns RESULT_OK for the started intent; settle then lets the plugin resolve the
        // pending call.
        shadowOf(activity).receiveResult(event, Activity.RESULT_OK, null);
        settle();
        assertTrue(answers("c1").get(0).contains("\"data\":{\"saved\":true}"));
    }

    @Test
    public void badCalendarTimeRejectsAndStartsNothing() {
        // A start time that lacks the compact form with T and Z is rejected before any activity is
        // started.
        String answer = call("CalendarFilePlugin", "createCalendarFile", "{\"startTime\":\"2025-01-02\",\"endTime\":\"20250102T040405Z\"}");
        assertTrue(answer.contains("\"message\":\"Invalid date format\""));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
