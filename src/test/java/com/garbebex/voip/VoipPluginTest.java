/*
 * Tests VoipPlugin end to end through the harness: calls from the page go over the bridge, and the
 * results are checked on the plugin's private activeCall, notification id 1, the services the app
 * started, the static VoiceConnectionService connection and the events delivered to page
 * listeners. A call needs a registered access token and the call permissions first. Hangup and
 * incoming invites are then traced through the same places.
 */
package com.garbebex.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.telecom.Connection;
import android.telecom.TelecomManager;

import com.garbebex.app.AppHarness;
import com.garbebex.app.MainActivity;
import com.twilio.voice.Call;
import com.twilio.voice.CallInvite;

import org.junit.Test;
import org.robolectric.shadows.ShadowTelecomManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class VoipPluginTest extends AppHarness {

    /**
     * Options for an outgoing call; the name shows up in the notification text and in
     * getActiveCall, the contact id in getActiveCall.
     */
    private static final String CALL = "{\"phoneNumber\":\"+15550100\",\"fullName\":\"Ada Lovelace\","
            + "\"userContactId\":\"u-7\",\"imageUrl\":\"https://example.com/ada.png\"}";

    /**
     * Grants the permissions the call path uses and lets the shadow telecom service accept call
     * requests.
     */
    private void grantCallPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.MANAGE_OWN_CALLS,
                Manifest.permission.USE_FULL_SCREEN_INTENT, Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(app.getSystemService(TelecomManager.class))
                .setCallRequestMode(ShadowTelecomManager.CallRequestMode.ALLOW_ALL);
    }

    /**
     * activeCall is private on the plugin, so it is read from the instance registered on the
     * bridge; null means there is no call.
     */
    private Call activeCall() throws ReflectiveOperationException {
        Field field = VoipPlugin.class.getDeclaredField("activeCall");
        field.setAccessible(true);
        return (Call) field.get(activity.getBridge().getPlugin("VoipPlugin").getInstance());
    }

    /**
     * Notification id 1 is the one the plugin posts for a call; this returns null once it is
     * cancelled.
     */
    private Notification notification() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
    }

    /**
     * Lists, in start order, the actions of the intents that started the given service class.
     */
    private List<String> actionsStarted(Class<?> service) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : serviceStarts) {
            if (intent.getComponent().getClassName().equals(service.getName())) actions.add(intent.getAction());
        }
        return actions;
    }

    @Test
    public void registerUpdateAndUnregisterThePushToken() {
        // Listening first means the token event raised by register is recorded.
        listen("VoipPlugin", "onVoipPushTokenReceived");
        assertTrue(call("VoipPlugin", "register", "{\"token\":\"access-1\"}").contains("\"success\":true"));
        String event = answers("onVoipPushTokenReceived").get(0);
        // Pulls the token out of the event script; for a script containing "data":{"token":"abc"}
        // the result is abc.
        String token = event.replaceAll(".*\"data\":\\{\"token\":\"([^\"]+)\".*", "$1");
        // getDeviceToken must report the same token the event carried.
        assertTrue(call("VoipPlugin", "getDeviceToken", "{}").contains("\"data\":{\"token\":\"" + token + "\"}"));

        assertTrue(call("VoipPlugin", "updateToken", "{\"token\":\"access-2\"}").contains("\"success\":true"));
        assertTrue(call("VoipPlugin", "unregister", "{}").contains("\"success\":true"));
        // After unregister the token is gone and data comes back empty.
        assertTrue(call("VoipPlugin", "getDeviceToken", "{}").contains("\"data\":{}"));

        // updateToken with no token is rejected with a message.
        assertTrue(call("VoipPlugin", "updateToken", "{}").contains("\"message\":\"No token provided\""));
    }

    @Test
    public void outgoingCallConnectsNotifiesStartsTheServicesAndEmits() throws Exception {
        grantCallPermissions();
        listen("VoipPlugin", "onVoipCallStarted");
        call("VoipPlugin", "register", "{\"token\":\"access-1\"}");
        // register must come first so the call has an access token.
        assertTrue(call("VoipPlugin", "call", CALL).contains("\"success\":true"));

        assertEquals("+15550100", activeCall().getTo());
        assertEquals("voip", notification().getChannelId());
        assertEquals("Calling Ada Lovelace", notification().extras.getString(Notification.EXTRA_TEXT));
        // Each of the two services gets exactly one start, with the outgoing action.
        assertEquals(List.of("ACTION_OUTGOING_CALL"), actionsStarted(IncomingCallNotificationService.class));
        assertEquals(List.of("ACTION_OUTGOING_CALL"), actionsStarted(CallInProgressNotificationService.class));
        assertEquals("+15550100", VoiceConnectionService.getConnection().getAddress().getSchemeSpecificPart());
        // The plugin also brings MainActivity up with the outgoing action.
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("ACTION_OUTGOING_CALL", main.getAction());
        assertEquals(1, answers("onVoipCallStarted").size());
    }

    @Test
    public void missingPermissionRejectsAndStartsNoCall() throws Exception {
        call("VoipPlugin", "register", "{\"token\":\"access-1\"}");
        // With no permission granted, call and provisionPermissions both reject.
        assertTrue(call("VoipPlugin", "call", CALL).contains("\"message\":\"Permission denied\""));
        assertTrue(call("VoipPlugin", "provisionPermissions", "{}").contains("\"message\":\"Permission denied\""));
        assertNull(activeCall());
        // Nothing may be started: no call object and no service start.
        assertTrue(serviceStarts.isEmpty());

        grantCallPermissions();
        assertTrue(call("VoipPlugin", "provisionPermissions", "{}").contains("\"success\":true"));
    }

    @Test
    public void inCallControlsReachTheCallAndAudio() throws Exception {
        grantCallPermissions();
        listen("VoipPlugin", "onVoipMicMuted");
        listen("VoipPlugin", "onVoipMicUnmuted");
        listen("VoipPlugin", "onVoipSpeakerOn");
        call("VoipPlugin", "register", "{\"token\":\"access-1\"}");
        call("VoipPlugin", "call", CALL);

        // Every digit in the key string reaches the call, in order.
        call("VoipPlugin", "pressKey", "{\"key\":\"12#\"}");
        assertEquals("12#", activeCall().getDigitsSent());

        call("VoipPlugin", "setIsMicMuted", "{\"muted\":true}");
        assertTrue(activeCall().isMuted());
        call("VoipPlugin", "setIsSpeakerOn", "{\"speaker\":true}");
        // Speaker mode is checked both on the platform AudioManager and through isSpeakerOn.
        assertTrue(app.getSystemService(AudioManager.class).isSpeakerphoneOn());
        assertTrue(call("VoipPlugin", "isSpeakerOn", "{}").contains("\"isSpeakerOn\":true"));
        String active = call("VoipPlugin", "getActiveCall", "{}");
        for (String field : new String[] {"\"isCallInProgress\":true", "\"fullName\":\"Ada Lovelace\"",
                "\"userContactId\":\"u-7\"", "\"phoneNumber\":\"+15550100\"", "\"isMicMuted\":true"}) {
            assertTrue(active, active.contains(field));
        }
        call("VoipPlugin", "setIsMicMuted", "{\"muted\":false}");
        assertFalse(activeCall().isMuted());
        // Each state change raises its event once: one mute, one unmute and one speaker-on.
        assertEquals(1, answers("onVoipMicMuted").size());
        assertEquals(1, answers("onVoipMicUnmuted").size());
        assertEquals(1, answers("onVoipSpeakerOn").size());
    }

    @Test
    public void hangupEndsTheCallEverywhere() throws Exception {
        grantCallPermissions();
        listen("VoipPlugin", "onVoipCallEnded");
        listen("VoipPlugin", "onVoipSpeakerOff");
        call("VoipPlugin", "register", "{\"token\":\"access-1\"}");
        call("VoipPlugin", "call", CALL);
        // Kept before hangup, since activeCall is null afterwards and the ended event must carry
        // this sid.
        String callSid = activeCall().getSid();
        Connection connection = VoiceConnectionService.getConnection();

        assertTrue(call("VoipPlugin", "hangup", "{}").contains("\"success\":true"));
        assertNull(activeCall());
        // Hangup cancels the call notification, disconnects and releases the connection, and sends
        // ACTION_HANGUP_CALL to the in-progress service, which then stops itself.
        assertNull(notification());
        assertEquals(Connection.STATE_DISCONNECTED, connection.getState());
        assertNull(VoiceConnectionService.getConnection());
        assertEquals(List.of("ACTION_OUTGOING_CALL", "ACTION_HANGUP_CALL"), actionsStarted(CallInProgressNotificationService.class));
        assertTrue(shadowOf(services.get(CallInProgressNotificationService.class.getName()).get()).isStoppedBySelf());
        assertTrue(answers("onVoipCallEnded").get(0).contains("\"callSid\":\"" + callSid + "\""));
        // Hangup turns the speaker off, so one speaker-off event is raised even though the speaker
        // was never turned on.
        assertEquals(1, answers("onVoipSpeakerOff").size());
    }

    @Test
    public void callWithoutAccessTokenFailsToConnectAndEnds() {
        grantCallPermissions();
        listen("VoipPlugin", "onVoipCallEnded");
        // There is no register call, so no access token; the call fails to connect and ends.
        call("VoipPlugin", "call", CALL);
        assertEquals(1, answers("onVoipCallEnded").size());
        // After the failure, no call is reported in progress.
        assertTrue(call("VoipPlugin", "getActiveCall", "{}").contains("\"isCallInProgress\":false"));
    }

    @Test
    public void incomingInviteIsAnsweredFromTheIntent() throws Exception {
        grantCallPermissions();
        CallInvite invite = new CallInvite("+15550199", Map.of("phone_number", "+15550199",
                "image_url", "https://example.com/b.png", "user_contact_id", "u-9"));
        // The invite reaches MainActivity as a new intent with ACTION_INCOMING_CALL, and settle
        // lets the plugin answer it.
        controller.newIntent(new Intent("ACTION_INCOMING_CALL").putExtra("INCOMING_CALL_INVITE", invite));
        settle();
        // The listener is added only after the answer, so the test relies on the event reaching a
        // listener that arrives later.
        listen("VoipPlugin", "onVoipIncomingCallAnswered");

        String answered = answers("onVoipIncomingCallAnswered").get(0);
        // The contact id can only come from the invite's parameters.
        assertTrue(answered, answered.contains("\"phoneNumber\":\"+15550199\"") && answered.contains("\"userContactId\":\"u-9\""));
        assertNotNull(activeCall());
        assertTrue(call("VoipPlugin", "getActiveCall", "{}").contains("\"isCallInProgress\":true"));
        assertEquals("Incoming call from +15550199", notification().extras.getString(Notification.EXTRA_TEXT));
        // The incoming-call service is started exactly once for the answered invite.
        assertEquals(1, actionsStarted(IncomingCallNotificationService.class).size());
    }
}
