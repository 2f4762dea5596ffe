/*
 * Hosts the Capacitor web app, registers its native plugins and filters incoming intents, closing
 * the activity for some deep-link paths. On creation and on each new intent, handleIntent decides
 * whether to continue. A new intent may also start the incoming-call foreground service and pass a
 * call invite to the VoIP plugin, whose notification channel is created on every start.
 */
package com.garbebex.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.garbebex.voip.IncomingCallNotificationService;
import com.garbebex.voip.VoipPlugin;
import com.rollbar.android.Rollbar;
import com.twilio.voice.CallInvite;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class MainActivity extends BridgeActivity {
    private static final String TAG = "MainActivity";
    private static final String VOIP_OUTGOING_CALL_NOTIFICATION_ID = "outgoing_call";
    /**
     * Paths in this set are matched exactly, unlike the /s/ prefix that handleIntent checks.
     */
    private static final Set<String> BLOCKED_PATHS = new HashSet<>(Collections.singletonList("/imessage-automation"));

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Initializes Plugins before onCreate
        registerPlugin(AppClipContactsPlugin.class);
        registerPlugin(VoipPlugin.class);
        registerPlugin(CalendarFilePlugin.class);
        registerPlugin(SaveContactPlugin.class);

        // The bridge built in super.onCreate picks up only plugins registered before it, so the
        // registerPlugin calls must stay above this call.
        super.onCreate(savedInstanceState);

        this.createVoipNotificationChannel();
        // When the launch intent is filtered out, the activity finishes before Rollbar.init runs,
        // so reporting is never set up for that launch.
        if(!this.handleIntent(this.getIntent())) {
            finish();
            return;
        }

        Rollbar.init(this);
    }

    private boolean handleIntent(Intent intent) {
        String action = intent.getAction();
        Uri data = intent.getData();
        if (Intent.ACTION_VIEW.equals(action) && data != null) {
            String path = data.getPath();
            // For example, a view intent for /s/abc returns false and finishes the activity. A
            // view intent for /s alone returns true, because the prefix needs the trailing slash.
            if (path != null && (BLOCKED_PATHS.contains(path) || path.startsWith("/s/"))) {
                return false;
            }
        }
        return true;
    }

    private void acceptCallInvite(CallInvite callInvite) {
        VoipPlugin plugin = (VoipPlugin) this.bridge.getPlugin("VoipPlugin").getInstance();
        plugin.handleAcceptCallIntent(callInvite);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (!this.handleIntent(intent)) {
            finish();
            return;
        }

        String action = intent.getAction();
        // A null action becomes empty so that the comparison below cannot throw.
        if(action == null) action = "";

        if(action.equals("ACTION_INCOMING_CALL")) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Start the incoming call notification service in the foreground
                Intent serviceIntent = new Intent(this, IncomingCallNotificationService.class);
                startForegroundService(serviceIntent);
            }
        }

        // This extra is checked on every new intent, not only on incoming-call ones, so any intent
        // that carries it accepts the invite.
        CallInvite callInvite = intent.getParcelableExtra("INCOMING_CALL_INVITE");
        if (callInvite != null) {
            this.acceptCallInvite(callInvite);
        }
    }

    private void createVoipNotificationChannel() {
        // Notification channels exist only from API 26. Creating one again with the same id on a
        // later launch does not add a duplicate.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String foregroundChannelId = "voip";
            String channelName = "Foreground Service Channel";
            int channelImportance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel foregroundServiceChannel = new NotificationChannel(foregroundChannelId, channelName, channelImportance);
            NotificationManager nm = this.getSystemService(NotificationManager.class);
            nm.createNotificationChannel(foregroundServiceChannel);
        }
    }
}
