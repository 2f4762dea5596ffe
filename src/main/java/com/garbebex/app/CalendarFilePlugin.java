/*
 * Opens the device calendar's new-event screen, prefilled from a web-layer call, and resolves that
 * call when the screen returns. createCalendarFile stores the call. createAndPresentEvent then
 * reads the title, description, UTC start and end strings and an optional meeting URL, parses the
 * times with parseICSDate and launches an insert intent for a result. handleOnActivityResult
 * resolves the stored call on the matching request code, and handleOnDestroy drops it.
 */
package com.garbebex.app;

import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

@CapacitorPlugin(name = "CalendarFilePlugin", requestCodes = 927)
public class CalendarFilePlugin extends Plugin {

    private static final String TAG = "CalendarFilePlugin";
    /**
     * This must equal the value in the annotation's requestCodes so that the started activity's
     * result is routed back to handleOnActivityResult.
     */
    private static final int CREATE_EVENT_REQUEST_CODE = 927; // Request code for starting the activity
    private PluginCall savedCall; // Store the plugin call for later use

    @PluginMethod
    public void createCalendarFile(PluginCall call) {
        Log.d(TAG, "Creating calendar event");
        savedCall = call; // Resolved once the calendar activity returns

        this.createAndPresentEvent(call);
    }

    private void createAndPresentEvent(PluginCall call) {
        try {
            String title = call.getString("title", "");
            String description = call.getString("description", "");
            String startTime = call.getString("startTime", "");
            String endTime = call.getString("endTime", "");
            String videoConferenceUrl = call.getString("videoConferenceUrl", "");

            Date startDate = parseICSDate(startTime);
            Date endDate = parseICSDate(endTime);

            // Missing times fall back to the empty string, which fails to parse, so an absent
            // startTime or endTime ends here with this rejection.
            if (startDate == null || endDate == null) {
                call.reject("Invalid date format");
                return;
            }

            long startMillis = startDate.getTime();
            long endMillis = endDate.getTime();

            Intent calendarIntent = new Intent(Intent.ACTION_INSERT);
            calendarIntent.setType("vnd.android.cursor.item/event");
            calendarIntent.putExtra(CalendarContract.Events.TITLE, title);
            calendarIntent.putExtra(CalendarContract.Events.DESCRIPTION, description);

            // Begin and end go in as epoch milliseconds, already fixed to UTC by parseICSDate, so
            // no zone conversion happens here.
            calendarIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startMillis);
            calendarIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endMillis);

            // Use the conference URL as location and check whether an app can open it
            if (videoConferenceUrl != null && !videoConferenceUrl.isEmpty()) {
                calendarIntent.putExtra(CalendarContract.Events.EVENT_LOCATION, "Zoom Meeting: " + videoConferenceUrl);
                // Any failure while checking whether an app can open the URL is only logged, so a
                // malformed URL does not stop the event screen from opening.
                try {
                    Intent zoomIntent = new Intent(Intent.ACTION_VIEW);
                    zoomIntent.setData(Uri.parse(videoConferenceUrl));
                    if (zoomIntent.resolveActivity(getBridge().getActivity().getPackageManager()) != null) {
                        Log.d(TAG, "Zoom app is available");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error checking Zoom app", e);
                }
            }

            calendarIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Launch failures are rejected here with their own message. The outer catch covers
            // errors from reading the inputs and building the intent.
            try {
                getBridge().getActivity().startActivityForResult(calendarIntent, CREATE_EVENT_REQUEST_CODE);
            } catch (Exception e) {
                Log.e(TAG, "Failed to start calendar activity", e);
                call.reject("Failed to open calendar: " + e.getMessage());
            }
        } catch (Exception e) {
            Log.e(TAG, "Error creating calendar event", e);
            call.reject("Error creating calendar event: " + e.getMessage());
        }
    }

    @Override
    protected void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        super.handleOnActivityResult(requestCode, resultCode, data);

        // The stored call is resolved with saved set to true whatever the resultCode is. It is
        // then cleared so that a later result cannot resolve it a second time.
        if (requestCode == CREATE_EVENT_REQUEST_CODE && savedCall != null) {
            JSObject ret = new JSObject();
            ret.put("saved", true);
            savedCall.resolve(ret);
            savedCall = null;
        }
    }

    private Date parseICSDate(String dateString) {
        try {
            // Only the compact UTC form is accepted: four-digit year, month, day, a literal T,
            // hours, minutes, seconds and a literal Z. The Z is matched as text, so the zone comes
            // from setTimeZone and not from the string.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            return sdf.parse(dateString);
        } catch (ParseException e) {
            Log.e(TAG, "Error parsing date", e);
            return null;
        }
    }

    @Override
    protected void handleOnDestroy() {
        // Clear references to avoid leaks
        savedCall = null;
        super.handleOnDestroy();
    }
}
