/*
 * Turns call actions delivered as start intents into Telecom operations through a self-managed
 * phone account registered in onCreate. An incoming action hands the CallInvite to Telecom with
 * addNewIncomingCall. Accept marks the current connection active, and reject declines the invite,
 * then disconnects and releases the connection. Cancel rebroadcasts the intent locally, and
 * outgoing places a call through Telecom. After accept, reject, cancel and outgoing, the service
 * calls stopForeground.
 */
package com.garbebex.voip;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telecom.VideoProfile;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.twilio.voice.CallInvite;

public class IncomingCallNotificationService extends Service {

    private static final String TAG = "IncomingCallNotificationService";
    private static final String CHANNEL_ID = "incoming_call_channel";
    /**
     * Cancelled by ID in accept and reject to remove the incoming call notification.
     */
    private static final int NOTIFICATION_ID = 1;

    private static Notification incomingCallNotification;

    private TelecomManager telecomManager;
    private PhoneAccountHandle phoneAccountHandle;

    public static Notification getIncomingCallNotification() {
        return incomingCallNotification;
    }

    /**
     * Cancels only the full screen PendingIntent and drops the reference. The posted notification
     * itself is removed by cancel(NOTIFICATION_ID) in accept and reject.
     */
    public static void clearNotification() {
        if (incomingCallNotification == null) {
            return;
        }

        incomingCallNotification.fullScreenIntent.cancel();
        incomingCallNotification = null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Context context = getApplicationContext();
        createNotificationChannel();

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

        telecomManager.registerPhoneAccount(phoneAccount);
    }

    /**
     * Does the same as onCallEnd; only the log tag tells the two apart.
     */
    private void onCallStart() {
        Log.d(TAG, "onCallStart");
        // Stop foreground and clean up
        endForeground();
    }

    private void onCallEnd() {
        Log.d(TAG, "onCallEnd");
        // Stop foreground and clean up
        endForeground();
    }

    /**
     * Unlike CallInProgressNotificationService, this does not move the service into the foreground
     * before handling the action. Unknown actions are ignored, and the service is never restarted
     * after being killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action == null) return START_NOT_STICKY;

        // Both extras are read once for every action but are used only by the incoming, accept and
        // reject cases.
        CallInvite callInvite = intent.getParcelableExtra("INCOMING_CALL_INVITE");
        int notificationId = intent.getIntExtra("INCOMING_CALL_NOTIFICATION_ID", 0);

        switch (action) {
            case "ACTION_INCOMING_CALL":
                handleIncomingCall(callInvite, notificationId);
                break;
            case "ACTION_ACCEPT":
                accept(callInvite, notificationId);
                onCallStart();
                break;
            case "ACTION_REJECT":
                reject(callInvite);
                onCallEnd();
                break;
            case "ACTION_CANCEL_CALL":
                handleCancelledCall(intent);
                onCallEnd();
                break;
            case "ACTION_OUTGOING_CALL":
                handleOutgoingCall(intent);
                onCallStart();
                break;
        }
        return START_NOT_STICKY;
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Incoming Calls", importance);
        channel.setDescription("Used for incoming call notifications");

        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * The log line calls getFrom on the invite, so this expects a non-null CallInvite in the
     * intent.
     */
    private void accept(CallInvite callInvite, int notificationId) {
        Log.d(TAG, "accept: " + callInvite.getFrom() + " " + notificationId);
        // Mark the connection as active
        Connection connection = VoiceConnectionService.getConnection();
        // With no current connection, only the notification is cleared.
        if (connection != null) {
            connection.setActive();
        }

        // Remove the incoming call notification
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * A null invite skips the decline step, but the notification is still cancelled and any
     * current connection is still disconnected.
     */
    private void reject(CallInvite callInvite) {
        if (callInvite != null) {
            Context context = getApplicationContext();
            callInvite.reject(context);
        }

        Connection connection = VoiceConnectionService.getConnection();

        // Clear notification
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);

        if (connection != null) {
            // Disconnect the call as rejected
            connection.setDisconnected(new DisconnectCause(DisconnectCause.REJECTED));

            // Release the connection
            VoiceConnectionService.releaseConnection();
        }
    }

    private void handleCancelledCall(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Expects a non-null invite, since getFrom is called for the log and for the address.
     */
    private void handleIncomingCall(CallInvite callInvite, int notificationId) {
        Log.d(TAG, "handleIncomingCall: " + callInvite.getFrom() + " " + notificationId);

        // The inner Bundle uses CallInvite's class loader so the invite can be unparceled wherever
        // the extras are read.
        Bundle callInviteExtras = new Bundle(CallInvite.class.getClassLoader());
        callInviteExtras.putParcelable("INCOMING_CALL_INVITE", callInvite);

        // Create a Bundle to reference the incoming call
        Uri address = Uri.fromParts("tel", callInvite.getFrom(), null);
        // Telecom passes these extras on when it creates the incoming connection. The caller is
        // given as a tel Uri whose scheme-specific part is the invite's from value.
        Bundle extras = new Bundle();
        extras.putBundle("INCOMING_CALL_INVITE", callInviteExtras);
        extras.putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, address);
        extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, phoneAccountHandle);
        extras.putInt(
                TelecomManager.EXTRA_INCOMING_VIDEO_STATE,
                VideoProfile.STATE_AUDIO_ONLY
        );

        // Register the incoming call with Telecom
        telecomManager.addNewIncomingCall(phoneAccountHandle, extras);
    }

    /**
     * Does nothing when the intent has no extras. Telecom is asked to place the call only if
     * MANAGE_OWN_CALLS is granted.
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

    private void endForeground() {
        // Passing true removes the notification that went with foreground mode, if there was one.
        stopForeground(true);
    }

    /**
     * Returns true when the app process lifecycle is at least STARTED, that is, while one of its
     * activities is visible.
     */
    private boolean isAppVisible() {
        return ProcessLifecycleOwner
                .get()
                .getLifecycle()
                .getCurrentState()
                .isAtLeast(Lifecycle.State.STARTED);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
