/*
 * Bridges a Capacitor web layer to the Twilio Voice SDK on Android. Plugin methods called from
 * JavaScript register the device for push, place and end calls, send digits, and toggle mute and
 * speaker, while results flow back as notifyListeners events named by the EventNames enum.
 * accessToken, deviceToken, activeCall and the contact fields are shared state. register or
 * updateToken must set accessToken before call can connect, and the registration listener stores
 * the device token that updateToken and unregister reuse. Placing or answering a call posts an
 * ongoing notification and starts companion services, and hangup tears these down again.
 */
package com.garbebex.voip;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.firebase.messaging.FirebaseMessaging;
import com.garbebex.app.MainActivity;
import com.garbebex.app.R;
import com.twilio.voice.Call;
import com.twilio.voice.CallException;
import com.twilio.voice.CallInvite;
import com.twilio.voice.ConnectOptions;
import com.twilio.voice.RegistrationException;
import com.twilio.voice.RegistrationListener;
import com.twilio.voice.UnregistrationListener;
import com.twilio.voice.Voice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

@CapacitorPlugin(name = "VoipPlugin")
public class VoipPlugin extends Plugin {

    private static final String TAG = "VoipPlugin";

    private static final int PERMISSION_REQUEST_CODE = 1;
    /**
     * Request code sent with the single batched permission request made by checkPermissions.
     */
    private static final int ALL_PERMISSIONS_REQUEST_CODE = 100;

    
    /**
     * Parameters sent with each outgoing connect; the map is reused across calls, so each call
     * overwrites its "to" entry rather than starting from an empty map.
     */
    HashMap<String, String> params = new HashMap<>();
    
    /**
     * Details of the party on the current or most recent call, filled from call arguments for
     * outgoing calls or from invite custom parameters for accepted ones; nothing here clears them
     * when a call ends, so getActiveCall may return an earlier call's details.
     */
    private String contactFullName;
    private String contactImageUrl;
    private String contactPhoneNumber;
    private String contactUserContactId;
    /**
     * One notification id serves both outgoing and accepted calls, so posting one replaces the
     * other and hangup cancels whichever is showing.
     */
    private int outgoingCallNotificationId = 1;
    /**
     * FCM token confirmed by a successful registration; null until then and set back to null by
     * unregister, and updateToken and unregister skip Twilio when it is null or empty.
     */
    private String deviceToken;

    /**
     * Twilio access token set by register or updateToken; used to connect outgoing calls and to
     * re-register or unregister the device.
     */
    public String accessToken;

    private VoiceActivity voiceActivity;
    /**
     * The single call this plugin tracks: set by call or handleAcceptCallIntent and cleared by
     * hangup, disconnect or connect failure; isMicMuted and getActiveCall treat null as no call in
     * progress.
     */
    private Call activeCall;

    /**
     * Built once when the plugin is constructed and shared by every register call, so its success
     * handler is where deviceToken is stored.
     */
    RegistrationListener registrationListener = registrationListener();


    /**
     * Routes audio through AudioManager and also, when a telecom Connection exists, through that
     * connection, so the system call state and the real output agree; then emits SPEAKER_ON or
     * SPEAKER_OFF so the web layer can update its controls.
     */
    private void toggleSpeaker(boolean isSpeakerOn) {
        Log.d(TAG, "Setting speaker to " + isSpeakerOn);

        // set the audio manager 
        AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(isSpeakerOn);

        // set the connection audio route
        Connection connection = VoiceConnectionService.getConnection();
        // Connection.setAudioRoute needs API 26, and the connection is null whenever the
        // connection service holds no call.
        if (connection != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            connection.setAudioRoute(isSpeakerOn ? CallAudioState.ROUTE_SPEAKER : CallAudioState.ROUTE_EARPIECE);
        }

        if (isSpeakerOn) {
            notifyListeners(EventNames.SPEAKER_ON.getEventName(), new JSObject());
        } else {
            notifyListeners(EventNames.SPEAKER_OFF.getEventName(), new JSObject());
        }

    }

    
    /**
     * Collects every missing runtime permission, adding full-screen-intent and notification
     * permissions only on API levels that have them, and asks for all of them in one dialog. It
     * returns false whenever anything was missing, even if the user grants it a moment later, so
     * callers reject this invocation and JavaScript must call again after the user answers.
     */
    private boolean checkPermissions() {
        Context context = getContext(); // Get the context
        AppCompatActivity activity = getActivity(); // Get the activity (if available)
    
        List<String> permissionsNeeded = new ArrayList<>();
    
        // Check RECORD_AUDIO permission
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.RECORD_AUDIO);
        }
    
        // Check MANAGE_OWN_CALLS permission
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.MANAGE_OWN_CALLS) != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.MANAGE_OWN_CALLS);
        }
    
        // Check USE_FULL_SCREEN_INTENT permission for Android 10 (API level 29) and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FULL_SCREEN_INTENT) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.USE_FULL_SCREEN_INTENT);
            }
        }
    
        // Check POST_NOTIFICATIONS permission for Android 13 (API level 33) and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
    
        // If there are permissions to request, ask the user
        if (!permissionsNeeded.isEmpty()) {
            // The request is asynchronous; its outcome is delivered later under
            // ALL_PERMISSIONS_REQUEST_CODE and is not awaited here.
            ActivityCompat.requestPermissions(activity, permissionsNeeded.toArray(new String[0]), ALL_PERMISSIONS_REQUEST_CODE);
            return false; // Indicate that permissions are not yet granted
        }
    
        // All permissions granted
        return true;
    }
    

    /**
     * Shared by outgoing connects and accepted invites; only the disconnect and connect-failure
     * callbacks change state, the others just log.
     */
    private Call.Listener callListener = new Call.Listener() {
        @Override
        public void onRinging(Call call) {
            Log.d(TAG, "Call ringing");
        }

        @Override
        public void onConnected(Call call) {
            Log.d(TAG, "Call connected");
        }

        @Override
        public void onReconnecting(Call call, CallException error) {
            Log.d(TAG, "Reconnecting call");
        }

        @Override
        public void onReconnected(Call call) {
            Log.d(TAG, "Call reconnected");
        }

        @Override
        public void onDisconnected(Call call, CallException error) {
            Log.d(TAG, "Call disconnected");
            // CALL_ENDED carries the SID and is sent before activeCall is cleared; the telecom
            // connection is then marked as ended by the remote side so the system stops treating
            // the call as live.
            String callSid = call.getSid();
            notifyListeners(EventNames.CALL_ENDED.getEventName(), new JSObject().put("callSid", callSid));
            activeCall = null;
            Connection connection = VoiceConnectionService.getConnection();
            // Resets routing to the earpiece and emits SPEAKER_OFF, so the next call starts off
            // speaker, then returns the audio mode to normal now that the call has ended.
            toggleSpeaker(false);
            ((AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);
            if (connection != null) {
                connection.setDisconnected(new DisconnectCause(DisconnectCause.REMOTE));    
            }
        }

        @Override
        public void onConnectFailure(Call call, CallException error) {
            // A failed connect only clears activeCall and emits CALL_ENDED; unlike onDisconnected
            // it leaves the audio mode, speaker route and telecom connection as they were.
            Log.e(TAG, "Failed to connect call: " + error.getMessage());
            String callSid = call.getSid();
            notifyListeners(EventNames.CALL_ENDED.getEventName(), new JSObject().put("callSid", callSid));
            activeCall = null;
        }
    };

    @PluginMethod
    public void getDeviceToken (PluginCall call) {
        // Resolves with the FCM token stored on successful registration, which is null before
        // registration completes or after unregister.
        call.resolve(new JSObject().put("token", deviceToken));    
    }

    @PluginMethod
    public void call(PluginCall call) {
        // initiate a call, given a phone number
        String to = call.getString("phoneNumber");
        Log.e(TAG, "Calling " + to);

        // Places an outgoing call. Permissions are checked first, so nothing is started while a
        // prompt is showing. Then Voice.connect starts the call, the contact details are recorded,
        // the notification, services and main activity are started with ACTION_OUTGOING_CALL, and
        // CALL_STARTED is emitted. Resolving means the call was started, not that it connected.
        if (!checkPermissions()) {
            call.reject("Permission denied");
            return;
        }

        params.put("to", to);
        // accessToken must already have been set by register or updateToken.
        ConnectOptions connectOptions = new ConnectOptions.Builder(accessToken).params(params).build();
        Context context = getContext();

        activeCall = Voice.connect(context, connectOptions, callListener);

        contactFullName = call.getString("fullName");
        contactUserContactId = call.getString("userContactId");
        contactImageUrl = call.getString("imageUrl");
        contactPhoneNumber = call.getString("phoneNumber");

        // With fullName absent the notification falls back to the number, e.g. "Calling
        // +15550100"; when fullName is given it replaces the number.
        String contactNameOrPhone = contactPhoneNumber;

        if (contactFullName != null) {
            contactNameOrPhone = contactFullName;
        }

        // The channel-based Notification.Builder constructor used by buildNotification exists only
        // from API 26, so older devices get no call notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            buildNotification("Calling " + contactNameOrPhone, outgoingCallNotificationId, "voip");
        }
        // Start the IncomingCallNotificationService
        Intent incomingCallServiceIntent = new Intent(getContext(), IncomingCallNotificationService.class);
        incomingCallServiceIntent.setAction("ACTION_OUTGOING_CALL");
        // The recipient travels as a tel: URI under the same extra name that
        // handleOutgoingCallIntent reads back.
        incomingCallServiceIntent.putExtra(
            "OUTGOING_CALL_RECIPIENT",
            Uri.fromParts("tel", to, null));
        context.startService(incomingCallServiceIntent);


        // Start the CallInProgressNotificationService
        Intent serviceIntent = new Intent(getContext(), CallInProgressNotificationService.class);
        serviceIntent.setAction("ACTION_OUTGOING_CALL");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 a service started while the app may be in the background must be started
            // as a foreground service, which obliges it to call startForeground promptly.
            ContextCompat.startForegroundService(getContext(), serviceIntent);
        } else {
            getContext().startService(serviceIntent);
        }


        // Start the MainActivity
        Intent intent = new Intent(getContext(), MainActivity.class);
        intent.setAction("ACTION_OUTGOING_CALL");
        context.startActivity(intent);

        // isMicMuted reads activeCall, which was just set by connect, so the event reports the new
        // call's mute state.
        notifyListeners(EventNames.CALL_STARTED.getEventName(), new JSObject().put("isSpeakerOn", isSpeakerOn()).put("isMicMuted", isMicMuted()));

        call.resolve();
    }

    @PluginMethod()
    public void register(PluginCall call) {
        // Stores the access token, then asks Firebase for the FCM token and registers it through
        // the shared registrationListener. The plugin call resolves at once, before either step
        // finishes; success surfaces later as PUSH_TOKEN_RECEIVED, and a failed token fetch
        // returns without registering or reporting anything.
        accessToken = call.getString("token");
        Log.e(TAG, "xxxRegistering with access token");

        // fetch the FCM token and register it with Twilio Voice
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) return;

            if (task.getResult() != null) {
                String fcmToken = Objects.requireNonNull(task.getResult());
                Log.i(TAG, "xxxRegistering with FCM");
                Voice.register(accessToken, Voice.RegistrationChannel.FCM, fcmToken, registrationListener);
            }
        });
        call.resolve();
    }
    


    @PluginMethod()
    public void hangup(PluginCall call) {
        // Tears the call down on every layer whether or not a call is tracked: the Twilio call,
        // the shared notification, the telecom connection (as a local disconnect), and both
        // companion services. Clearing activeCall here makes isMicMuted and getActiveCall report
        // no call at once.
        if (activeCall != null) {
            activeCall.disconnect();
            activeCall = null;
        }

        clearNotification(outgoingCallNotificationId);

        Connection connection = VoiceConnectionService.getConnection();
        if (connection != null) {
            connection.setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
        }

        Intent serviceIntent = new Intent(getContext(), VoiceConnectionService.class);
        serviceIntent.setAction("ACTION_DISCONNECT_CALL");
        getContext().startService(serviceIntent);


        Intent inProgressServiceIntent = new Intent(getContext(), CallInProgressNotificationService.class);
        inProgressServiceIntent.setAction("ACTION_HANGUP_CALL");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(getContext(), inProgressServiceIntent);
        } else {
            getContext().startService(inProgressServiceIntent);
        }

        call.resolve();
    }

    @PluginMethod()
    public void pressKey(PluginCall call) {
        // Sends the key argument as DTMF digits to the active call; without a call the request
        // still resolves and the key is ignored.
        String key = call.getString("key");
        if (activeCall != null) {
            activeCall.sendDigits(key);
        }
        call.resolve();
    }

    @PluginMethod()
    public void setIsMicMuted(PluginCall call) {
        // The mute event is emitted from the requested value even with no call, but the mute
        // itself lives on the Call, so isMicMuted still reports false when there is none.
        Boolean isMuted = call.getBoolean("muted");

        if (activeCall != null) {
            activeCall.mute(isMuted);
        }

        if (isMuted) {
            notifyListeners(EventNames.MIC_MUTED.getEventName(), new JSObject());
        } else {
            notifyListeners(EventNames.MIC_UNMUTED.getEventName(), new JSObject());
        }
        
        call.resolve();
    }

    private boolean isSpeakerOn() {
        // Reads the system speakerphone flag directly, so it also reflects changes made outside
        // this plugin.
        AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        return audioManager.isSpeakerphoneOn();
    }

    private boolean isMicMuted() {
        // False whenever no call is active, since mute state is held only by the Call object.
        return activeCall != null && activeCall.isMuted();
    }

    @PluginMethod()
    public void isSpeakerOn(PluginCall call) {
        call.resolve(new JSObject().put("isSpeakerOn", isSpeakerOn()));
    }

    @PluginMethod()
    public void setIsSpeakerOn(PluginCall call) {
        // toggleSpeaker both switches the route and emits the speaker event, so the caller gets
        // the event as well as the resolve.
        Boolean speaker = call.getBoolean("speaker");
        toggleSpeaker(speaker);
        call.resolve();
    }

    @PluginMethod()
    public void getActiveCall(PluginCall call) {
        // isCallInProgress is what tells whether a call exists; the contact fields may still hold
        // an earlier call's details.
        Log.d(TAG, "Checking active call with " + contactFullName);
        call.resolve(new JSObject()
                .put("isCallInProgress", activeCall != null)
                .put("fullName", contactFullName)
                .put("userContactId", contactUserContactId)
                .put("imageUrl", contactImageUrl)
                .put("phoneNumber", contactPhoneNumber)
                .put("isSpeakerOn", isSpeakerOn())
                .put("isMicMuted", isMicMuted()));
    }


    @PluginMethod
    public void provisionPermissions(PluginCall call) {
        // Runs the same check as call; a reject means a prompt was shown, and the caller must ask
        // again to learn whether permission was granted.
        if (!checkPermissions()) {
            call.reject("Permission denied");
            return;
        }

        call.resolve();
    }
    

    @Override
    public void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        // Dispatches on the intent action: incoming and outgoing actions reach handlers that only
        // log, while accept, reject and cancel have no effect here.
        if (intent != null) {
            String action = intent.getAction();
            Log.d(TAG, "New intent received with action: " + action + " and data: " + intent.getData());
            if ("ACTION_INCOMING_CALL".equals(action)) {
                // Handle incoming call if needed
                handleIncomingCallIntent(intent);
            } else if ("ACTION_OUTGOING_CALL".equals(action)) {
                // Handle outgoing call if needed
                handleOutgoingCallIntent(intent);
            } else if ("ACTION_ACCEPT".equals(action)) {
                // Nothing to do for accept
            } else if ("ACTION_REJECT".equals(action)) {
                // Nothing to do for reject
            } else if ("ACTION_CANCEL_CALL".equals(action)) {
                // Nothing to do for cancel
            }
        }
    }


    // -------------------------------------------------------------------------------------
    // FROM THE INCOMING CALL SERVICE
    // -------------------------------------------------------------------------------------

    public void handleAcceptCallIntent(CallInvite callInvite) {
        // Answers an incoming invite, ignoring a null one. Missing custom parameters become empty
        // strings so the isEmpty check below never meets null. INCOMING_CALL_ANSWERED is sent with
        // retention, so a listener added later still receives it. Because it goes out before
        // accept, its isMicMuted value comes from whatever activeCall held before.
        Log.d(TAG, "Accept call intent handled");
        if(callInvite == null) {
            return;
        }

        // Access the custom parameters passed with the invite
        final Map<String, String> customParameters = callInvite.getCustomParameters();

        // Access individual parameters
        contactFullName = customParameters.get("full_name") != null ? customParameters.get("full_name") : "";
        contactPhoneNumber = customParameters.get("phone_number") != null ? customParameters.get("phone_number") : "";
        contactImageUrl = customParameters.get("image_url") != null ? customParameters.get("image_url") : "";
        contactUserContactId = customParameters.get("user_contact_id") != null ? customParameters.get("user_contact_id") : "";

        Log.d(TAG, "Incoming call from: " + contactFullName);

        notifyListeners(EventNames.INCOMING_CALL_ANSWERED.getEventName(), new JSObject()
                .put("isSpeakerOn", isSpeakerOn())
                .put("isMicMuted", isMicMuted())
                .put("fullName", contactFullName)
                .put("userContactId", contactUserContactId)
                .put("imageUrl", contactImageUrl)
                .put("phoneNumber", contactPhoneNumber), true);

        Context context = getContext();
        // The accepted invite's Call becomes activeCall and reports through the same callListener
        // as outgoing calls.
        activeCall = callInvite.accept(context, callListener);
        // Example: with no full_name parameter contactFullName is "", so callerName falls back to
        // phone_number, which is itself "" if that parameter was also missing.
        String callerName = !contactFullName.isEmpty() ? contactFullName : contactPhoneNumber;


        // Uses the outgoing-call notification id, so this replaces any outgoing-call notification
        // still showing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            buildNotification("Incoming call from " + callerName, outgoingCallNotificationId, "voip");
        }
    }


    private void handleIncomingCallIntent(Intent intent) {
        Log.d(TAG, "Incoming call intent handled");
    }

    private void handleOutgoingCallIntent(Intent intent) {
        // Reads back the tel: URI that call stored under OUTGOING_CALL_RECIPIENT, only to log it.
        Uri recipient = intent.getParcelableExtra("OUTGOING_CALL_RECIPIENT");
        if (recipient != null) {
            Log.d(TAG, "Outgoing call to: " + recipient.toString());
        }
    }


    /**
     * Maps each event to the string name that JavaScript listeners subscribe to through the
     * plugin.
     */
    public enum EventNames {
        CALL_ENDED("onVoipCallEnded"),
        CALL_STARTED("onVoipCallStarted"),
        CALL_CONNECTED("onVoipCallConnected"),
        INCOMING_CALL_ANSWERED("onVoipIncomingCallAnswered"),
        MIC_MUTED("onVoipMicMuted"),
        MIC_UNMUTED("onVoipMicUnmuted"),
        SPEAKER_ON("onVoipSpeakerOn"),
        SPEAKER_OFF("onVoipSpeakerOff"),
        PUSH_TOKEN_RECEIVED("onVoipPushTokenReceived");

        private final String eventName;

        EventNames(String eventName) {
            this.eventName = eventName;
        }

        public String getEventName() {
            return eventName;
        }
    }


    private Notification buildNotification(String text, int notificationId, String channelId) {
        // Posts an ongoing call notification under the given id and channel; the channel must
        // already exist, since nothing here creates it. Tapping it opens MainActivity in a fresh
        // task. The title is fixed and only the text varies.
        Context context = this.getContext();
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Recent Android versions require an explicit mutability flag on PendingIntents;
        // FLAG_UPDATE_CURRENT refreshes the extras of a matching existing intent.
        int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, pendingIntentFlags);

        Notification.Builder notificationBuilder = new Notification.Builder(context, channelId)
                .setContentTitle("Call in progress")
                .setContentText(text)
                .setCategory(Notification.CATEGORY_CALL)
                .setAutoCancel(false)
                .setSmallIcon(R.drawable.black_linq_letter_logo)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, notificationBuilder.build());

        return notificationBuilder.build();
    }

    private void clearNotification(int notificationId) {
        Context context = getContext();
        // Returns quietly when no context or notification manager is available, so hangup can
        // still finish its other steps.
        if (context == null) return;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
        notificationManager.cancel(notificationId);
        }
    }

    private RegistrationListener registrationListener() {
        // On success the confirmed FCM token is stored for getDeviceToken, updateToken and
        // unregister, and PUSH_TOKEN_RECEIVED is emitted; on failure only the error code and
        // message are logged, so JavaScript gets no error event.
        return new RegistrationListener() {
            @Override
            public void onRegistered(@NonNull String accessToken, @NonNull String fcmToken) {
                Log.d(TAG, "Successfully registered FCM " + fcmToken);
                notifyListeners(EventNames.PUSH_TOKEN_RECEIVED.getEventName(), new JSObject().put("token", fcmToken));
                deviceToken = fcmToken;
            }
            @Override
            public void onError(@NonNull RegistrationException error,
                                @NonNull String accessToken,
                                @NonNull String fcmToken) {
                // Locale.US keeps the formatting of the numeric error code independent of the
                // device locale.
                String message = String.format(
                        Locale.US,
                        "Registration Error: %d, %s",
                        error.getErrorCode(),
                        error.getMessage());
                Log.e(TAG, message);
            }
        };
    }

    @PluginMethod()
    public void updateToken(PluginCall call) {
        // accessToken is overwritten before the null check, so a missing token argument leaves it
        // null. With a known device token the device is re-registered under the new access token;
        // otherwise the call resolves at once. Unlike register, this path resolves or rejects only
        // when Twilio answers.
        accessToken = call.getString("token");
        if (accessToken == null) {
            call.reject("No token provided");
            return;
        }

        if (deviceToken == null || deviceToken.isEmpty()) {
            call.resolve();
            return;
        }

        Log.i(TAG, "Updating Twilio access token");
        Voice.register(
                accessToken,
                Voice.RegistrationChannel.FCM,
                deviceToken,
                new RegistrationListener() {
                    @Override
                    public void onRegistered(@NonNull String accessToken, @NonNull String fcmToken) {
                        Log.i(TAG, "Successfully updated Twilio token");
                        // Stores the token Twilio confirms, which is the device token just sent.
                        deviceToken = fcmToken;
                        call.resolve();
                    }
                    @Override
                    public void onError(@NonNull RegistrationException error,
                                        @NonNull String accessToken,
                                        @NonNull String fcmToken) {
                        String message = String.format(
                                Locale.US,
                                "Token update error: %d, %s",
                                error.getErrorCode(),
                                error.getMessage());
                        Log.e(TAG, message);
                        call.reject("Failed to update Twilio token", "TOKEN_UPDATE_ERROR", new JSObject());
                    }
                }
        );
    }

    @PluginMethod()
    public void unregister(PluginCall call) {
        // Removes this device's push registration only when both tokens are present; otherwise it
        // resolves without contacting Twilio.
        if (deviceToken == null || deviceToken.isEmpty() || accessToken == null || accessToken.isEmpty()) {
            Log.w(TAG, "Skipping Twilio unregister \u2013 missing token(s)");
            call.resolve();           
            return;
        }
    
        Log.d(TAG, "Unregistering FCM token from Twilio Voice");
        Voice.unregister(accessToken, Voice.RegistrationChannel.FCM, deviceToken,
            new UnregistrationListener() {
                @Override
                public void onUnregistered(@NonNull String accessToken, @NonNull String fcmToken) {
                    Log.d(TAG, "Successfully unregistered FCM token from Twilio Voice");
                }
                @Override
                public void onError(@NonNull RegistrationException error,
                                    @NonNull String accessToken,
                                    @NonNull String fcmToken) {
                    String msg = String.format(Locale.US,
                            "Unregistration Error: %d, %s",
                            error.getErrorCode(), error.getMessage());
                    Log.e(TAG, msg);
                }
            });
    
        // Resolves and clears deviceToken right after sending the request, without waiting for the
        // result. An unregistration error is only logged, and register must run again before
        // updateToken or getDeviceToken see a token.
        call.resolve();           
        deviceToken = null;
    }
    
}
