/*
 * Runs a foreground service that keeps the device ready for a voice call by posting an ongoing
 * call notification, registering a self-managed phone account with Telecom, and holding CPU,
 * proximity and Wi-Fi locks. Each start intent first makes sure the service is in the foreground,
 * then its action routes to onCallStart or onCallEnd. onCallStart takes the locks, switches audio
 * to communication mode and starts the proximity sensor. onCallEnd undoes all of that, leaves the
 * foreground, clears the notification and stops the service. The built notification lives in a
 * static field, so other classes can read it through the getter and dismiss it with
 * clearNotification.
 */
package com.garbebex.voip;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.telecom.Connection;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telecom.VideoProfile;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garbebex.app.ProximitySensorManager;
import com.garbebex.app.R;
import com.twilio.voice.CallInvite;

public class CallInProgressNotificationService extends Service {

    private static final String TAG = "CallInProgressNotificationService";
    private static final String CHANNEL_ID = "CallInProgressNotificationService";
    /**
     * Used both for startForeground and for cancel in clearNotification.
     * IncomingCallNotificationService posts under 1, so the two notifications do not replace each
     * other.
     */
    private static final int NOTIFICATION_ID = 2;

    /**
     * Static, so it outlives the service instance. It is set in promoteToForeground and reset to
     * null by clearNotification.
     */
    private static Notification callInProgressNotification;

    private PowerManager.WakeLock wakeLock, proximityWakeLock;
    private WifiManager.WifiLock wifiLock;
    private AudioManager audioManager;
    private ProximitySensorManager proximitySensorManager;
    private TelecomManager telecomManager;

    private PhoneAccountHandle phoneAccountHandle;

    /**
     * Stops promoteToForeground from building and posting a second notification when onCreate and
     * then onStartCommand both call it. endForeground resets it.
     */
    private boolean isInForeground = false;

    public static Notification getCallInProgressNotification() {
        return callInProgressNotification;
    }

    /**
     * Static and context-based, so it can be called without a running service. When nothing has
     * been built it returns at once. Otherwise it cancels the full screen PendingIntent if one was
     * set, removes the posted notification and drops the reference.
     */
    public static void clearNotification(Context context) {
        if (callInProgressNotification == null) {
            return;
        }

        // Cancel the full screen intent if it exists
        if (callInProgressNotification.fullScreenIntent != null) {
            callInProgressNotification.fullScreenIntent.cancel();
        }

        // Cancel call in progress notification
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager != null) {
            mNotificationManager.cancel(NOTIFICATION_ID); // Ensure NOTIFICATION_ID is the same used to create the notification
        }

        // Clear the reference
        callInProgressNotification = null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Context context = getApplicationContext();
        createNotificationChannel();
        // Runs before the Telecom and lock setup, so the service is already in the foreground when
        // the first start command arrives.
        promoteToForeground();

        // Create a PhoneAccountHandle object
        phoneAccountHandle = new PhoneAccountHandle(
                new ComponentName(
                        context,
                        VoiceConnectionService.class
                ),
                "Linq"
        );

        // Register PhoneAccountHandle
        telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        PhoneAccount phoneAccount = new PhoneAccount.Builder(phoneAccountHandle, "Voxa")
                .setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER)
                .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                .build();

        // This runs on every onCreate. It registers the same handle and label each time the
        // service is recreated.
        telecomManager.registerPhoneAccount(phoneAccount);

        // Setup audio manager
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        proximitySensorManager = new ProximitySensorManager(this);

        setupWakeLocks();

        // Acquire Wi-Fi lock
        acquireWifiLock();

        // Get the call connection and its address
        Connection connection = VoiceConnectionService.getConnection();
        // There may be no connection yet, for example before Telecom has created one, so the
        // address is read only when one exists.
        if (connection != null) {
            String connectionPhoneNumber = connection.getAddress().getSchemeSpecificPart();
        }
    }

    private void setupWakeLocks() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // CPU WakeLock setup
        wakeLock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE | PowerManager.PARTIAL_WAKE_LOCK, "Voxa::CallWakeLock");
        // Not reference-counted, so a single release frees the lock however many times it was
        // acquired. onCallStart relies on this when it releases and reacquires.
        wakeLock.setReferenceCounted(false);

        // Proximity screen-off wake lock
        proximityWakeLock = powerManager.newWakeLock(
                PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                "Voxa::ProximityWakeLock"
        );
        // Also not reference-counted, for the same release-then-acquire pattern in onCallStart.
        proximityWakeLock.setReferenceCounted(false);
    }

    private void onCallStart() {
        Log.d(TAG, "onCallStart");

        // CPU WakeLock
        if (wakeLock != null) {
            // Releasing before acquiring means a repeated start action leaves the lock held
            // exactly once. It is acquired without a timeout and stays held until onCallEnd.
            if (wakeLock.isHeld()) wakeLock.release();
            wakeLock.acquire();
        }

        // Proximity screen-off WakeLock
        if (proximityWakeLock != null) {
            if (proximityWakeLock.isHeld()) proximityWakeLock.release();
            proximityWakeLock.acquire();
        }

        // Configure AudioManager for a call
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

        // Request audio focus
        int result = audioManager.requestAudioFocus(
                null,
                AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE
        );
        // Speaker, microphone and volume are changed only when focus is granted. A denied request
        // leaves the mode set above but the other audio settings untouched.
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            audioManager.setSpeakerphoneOn(false);
            audioManager.setMicrophoneMute(false);

            // Sets the volume to half of the maximum using integer division: a maximum of 5 gives
            // 5 / 2 = 2. The flag 0 changes the volume without showing any volume UI.
            audioManager.setStreamVolume(
                    AudioManager.STREAM_VOICE_CALL,
                    audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) / 2,
                    0
            );
        }

        // Acquire Wi-Fi lock
        acquireWifiLock();

        // Start the sensor when the call starts
        if (proximitySensorManager != null) {
            Log.d(TAG, "Starting proximity sensor for active call.");
            proximitySensorManager.startSensor();
        }
    }

    /**
     * Also called from onDestroy, so it can run twice for one call. The null and isHeld checks
     * make a second run skip locks that are already released.
     */
    private void onCallEnd() {
        Log.d(TAG, "onCallEnd");

        // Release CPU WakeLock
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        // Release proximity WakeLock
        if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
            proximityWakeLock.release();
        }

        // Release Wi-Fi lock
        releaseWifiLock();

        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(false);
        audioManager.setMicrophoneMute(false);
        // The null listener matches the null passed to requestAudioFocus in onCallStart.
        audioManager.abandonAudioFocus(null);

        // Stop the sensor when the call ends
        if (proximitySensorManager != null) {
            Log.d(TAG, "No active call. Stopping proximity sensor.");
            proximitySensorManager.stopSensor();
        }

        // Stop foreground and clean up
        endForeground();
        clearNotification(this);
        // stopSelf leads to onDestroy, which calls onCallEnd once more.
        stopSelf();
    }

    /**
     * The lock is created and acquired only while the field is null. Once it is set, later calls
     * do nothing until onDestroy resets the field to null.
     */
    private void acquireWifiLock() {
        Context context = getApplicationContext();
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiLock == null) {
            // Keep Wi-Fi in high performance mode during the call
            wifiLock = wifiManager.createWifiLock(
                    WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                    "Voxa::WifiLock"
            );
            wifiLock.acquire();
        }
    }

    private void releaseWifiLock() {
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    /**
     * Builds the ongoing call notification, stores it in the static field and posts it through
     * startForeground. It returns early once the service is already in the foreground.
     */
    private void promoteToForeground() {
        if (isInForeground) return;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.launch_splash)
                .setContentTitle("Voxa Call")
                .setContentText("Call in progress")
                .setOngoing(true) // Ensures the notification cannot be dismissed
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        // Add the contentIntent to the notification
        Intent contentIntent = new Intent(this, VoiceActivity.class);
        // Tapping the notification opens VoiceActivity as a new task and clears any existing
        // activities in that task.
        contentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent contentPendingIntent = PendingIntent.getActivity(
                this,
                0,
                contentIntent,
                PendingIntent.FLAG_IMMUTABLE // Required for Android 12 and above
        );
        builder.setContentIntent(contentPendingIntent);

        callInProgressNotification = builder.build();

        // From Android Q on, the service declares microphone and phone call foreground types.
        // Older versions use the two-argument form, which takes no type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Foreground service types for an ongoing call using the microphone
            startForeground(
                    NOTIFICATION_ID,
                    callInProgressNotification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE |
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
            );
        } else {
            startForeground(NOTIFICATION_ID, callInProgressNotification);
        }

        isInForeground = true;
    }

    /**
     * Unknown actions fall through the switch with no effect. START_NOT_STICKY means the system
     * does not restart the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Ensure foreground service is active
        promoteToForeground();

        String action = intent.getAction();
        if (action == null) return START_NOT_STICKY;

        CallInvite callInvite = intent.getParcelableExtra("INCOMING_CALL_INVITE");
        int notificationId = intent.getIntExtra("INCOMING_CALL_NOTIFICATION_ID", 0);

        switch (action) {
            case "ACTION_ACCEPT":
                onCallStart();
                break;
            case "ACTION_REJECT":
                onCallEnd();
                break;
            case "ACTION_CANCEL_CALL":
                // The cancel intent is rebroadcast locally, unchanged, before the call teardown
                // runs.
                handleCancelledCall(intent);
                onCallEnd();
                break;
            case "ACTION_OUTGOING_CALL":
                onCallStart();
                break;
            case "ACTION_HANGUP_CALL":
                onCallEnd();
                break;
        }
        return START_NOT_STICKY;
    }

    private void createNotificationChannel() {
        // Notification channels exist only from Android O, so older versions skip this and rely on
        // the builder's priority instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Call In Progress", importance);
        channel.setDescription("Used for call in progress notifications");

        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Forwards the received intent, with its action and extras, to local broadcast receivers in
     * the app.
     */
    private void handleCancelledCall(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Does nothing when the intent has no extras. The call is placed only when MANAGE_OWN_CALLS is
     * granted; otherwise it returns quietly. The recipient Uri is read from the extras under
     * OUTGOING_CALL_RECIPIENT.
     */
    private void handleOutgoingCall(Intent intent) {
        Bundle outgoingCallExtras = intent.getExtras();

        if (outgoingCallExtras != null) {
            // Build a Bundle to send to Telecom
            Bundle extras = new Bundle();
            Uri address = outgoingCallExtras.getParcelable("OUTGOING_CALL_RECIPIENT");

            // Used to check permissions before invoking the method to create an outgoing call connection
            int result = ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.MANAGE_OWN_CALLS
            );

            // Build the bundle to place the call and return the connection when done
            extras.putParcelable(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, outgoingCallExtras);
            extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, phoneAccountHandle);
            extras.putInt(
                    TelecomManager.EXTRA_START_CALL_WITH_VIDEO_STATE,
                    VideoProfile.STATE_AUDIO_ONLY
            );

            // Place the call and return the connection when ready
            if (result == PackageManager.PERMISSION_GRANTED) {
                telecomManager.placeCall(address, extras);
            }
        }
    }

    /**
     * Passing true also removes the foreground notification. Resetting the flag lets
     * promoteToForeground post it again later.
     */
    private void endForeground() {
        stopForeground(true);
        isInForeground = false;
    }

    /**
     * Runs the full call teardown through onCallEnd, then drops the references to the locks and
     * the audio manager.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        onCallEnd();
        wakeLock = null;
        proximityWakeLock = null;
        wifiLock = null;
        audioManager = null;
    }

    /**
     * Returning null means the service cannot be bound; it is driven only through start intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
