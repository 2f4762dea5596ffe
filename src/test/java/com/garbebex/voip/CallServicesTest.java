/*
 * Exercises the call services directly, without MainActivity or the bridge. The incoming-call
 * service drives the static Connection kept by VoiceConnectionService through ringing, active and
 * rejected; the in-progress service takes and drops its locks and audio mode around a call; and
 * the proximity manager holds its screen lock only while the sensor reads near. Each test builds
 * its own service controllers and sends actions as intents, because the services react to the
 * action of each start.
 */
package com.garbebex.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.telecom.TelecomManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garbebex.app.MainActivity;
import com.garbebex.app.ProximitySensorManager;
import com.twilio.voice.CallInvite;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowTelecomManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CallServicesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowSensorManager sensors;
    private Sensor proximity;

    @Before
    public void deviceWithTelecomAndProximitySensor() {
        // ALLOW_ALL makes the shadow grant requests to add or place calls; the tests then read the
        // Connection those requests produce.
        shadowOf(app.getSystemService(TelecomManager.class))
                .setCallRequestMode(ShadowTelecomManager.CallRequestMode.ALLOW_ALL);
        proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        // The proximity test relies on this range: a reading of 0 or 1 holds the lock, while 5
        // releases it.
        shadowOf(proximity).setMaximumRange(5f);
        sensors = shadowOf(app.getSystemService(SensorManager.class));
        sensors.addSensor(proximity);
    }

    /**
     * Reads a private field declared on the object's own class; superclass fields are not
     * searched.
     */
    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Each start carries the invite under INCOMING_CALL_INVITE and uses start id 1; a null invite
     * is passed for actions that do not read it.
     */
    private static <T extends android.app.Service> void start(ServiceController<T> service, String action, CallInvite invite) {
        service.withIntent(new Intent(action).putExtra("INCOMING_CALL_INVITE", invite)).startCommand(0, 1);
    }

    @Test
    public void incomingCallIsAddedAcceptedRejectedAndCancelled() {
        CallInvite invite = new CallInvite("+15550199", Map.of());
        ServiceController<IncomingCallNotificationService> service =
                Robolectric.buildService(IncomingCallNotificationService.class).create();

        start(service, "ACTION_INCOMING_CALL", invite);
        // The connection is a static of VoiceConnectionService, so it is read there rather than
        // from the service under test.
        Connection connection = VoiceConnectionService.getConnection();
        assertEquals("+15550199", connection.getAddress().getSchemeSpecificPart());
        assertEquals(Connection.STATE_RINGING, connection.getState());

        // Accepting moves the same Connection object from ringing to active.
        start(service, "ACTION_ACCEPT", invite);
        assertEquals(Connection.STATE_ACTIVE, connection.getState());

        start(service, "ACTION_REJECT", invite);
        assertEquals(DisconnectCause.REJECTED, connection.getDisconnectCause().getCode());
        // Rejecting sets the disconnect cause and releases the static connection, leaving it null.
        assertNull(VoiceConnectionService.getConnection());

        List<String> cancelled = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                cancelled.add(intent.getAction());
            }
        }, new IntentFilter("ACTION_CANCEL_CALL"));
        start(service, "ACTION_CANCEL_CALL", invite);
        // Local broadcasts are delivered on the main looper, so it is idled before the receiver's
        // list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("ACTION_CANCEL_CALL"), cancelled);
    }

    @Test
    public void outgoingCallIsPlacedOnlyWithManageOwnCalls() {
        Intent outgoing = new Intent("ACTION_OUTGOING_CALL")
                .putExtra("OUTGOING_CALL_RECIPIENT", Uri.fromParts("tel", "+15550100", null));
        ServiceController<IncomingCallNotificationService> service =
                Robolectric.buildService(IncomingCallNotificationService.class).create();
        TelecomManager telecom = app.getSystemService(TelecomManager.class);

        service.withIntent(outgoing).startCommand(0, 1);
        // Without MANAGE_OWN_CALLS the service places no call.
        assertTrue(shadowOf(telecom).getAllOutgoingCalls().isEmpty());

        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_OWN_CALLS);
        // With a new start id, the same intent now yields a dialing connection addressed to the
        // number in the tel URI.
        service.withIntent(outgoing).startCommand(0, 2);
        Connection connection = VoiceConnectionService.getConnection();
        assertEquals("+15550100", connection.getAddress().getSchemeSpecificPart());
        assertEquals(Connection.STATE_DIALING, connection.getState());

        // A fresh VoiceConnectionService given the disconnect action still releases the
        // connection, because the connection is held statically.
        Robolectric.buildService(VoiceConnectionService.class, new Intent("ACTION_DISCONNECT_CALL")).create().startCommand(0, 1);
        assertNull(VoiceConnectionService.getConnection());
    }

    @Test
    public void callInProgressHoldsLocksAndAudioUntilTheCallEnds() throws Exception {
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Runs the same check once for each action that ends a call, each time with a new service
        // so the locks start out unheld.
        for (String end : new String[] {"ACTION_REJECT", "ACTION_HANGUP_CALL", "ACTION_CANCEL_CALL"}) {
            ServiceController<CallInProgressNotificationService> controller =
                    Robolectric.buildService(CallInProgressNotificationService.class).create();
            CallInProgressNotificationService service = controller.get();
            Notification ongoing = shadowOf(service).getLastForegroundNotification();
            // The in-progress service goes foreground at create, before any action, under
            // notification id 2.
            assertEquals(2, shadowOf(service).getLastForegroundNotificationId());
            Intent tap = shadowOf(ongoing.contentIntent).getSavedIntent();
            // Tapping the ongoing-call notification opens VoiceActivity.
            assertEquals(VoiceActivity.class.getName(), tap.getComponent().getClassName());

            start(controller, "ACTION_OUTGOING_CALL", null);
            // The locks are private fields, read by reflection so their held state can be checked
            // before and after the call ends.
            PowerManager.WakeLock cpu = (PowerManager.WakeLock) field(service, "wakeLock");
            PowerManager.WakeLock screen = (PowerManager.WakeLock) field(service, "proximityWakeLock");
            WifiManager.WifiLock wifi = (WifiManager.WifiLock) field(service, "wifiLock");
            assertTrue(cpu.isHeld() && screen.isHeld() && wifi.isHeld());
            assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
            assertFalse(audio.isSpeakerphoneOn());
            // Voice-call volume is set to half the maximum, rounded down by integer division.
            assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) / 2,
                    audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
            // The single sensor listener is the proximity watcher started with the call.
            assertEquals(1, sensors.getListeners().size());

            start(controller, end, null);
            assertFalse(end, cpu.isHeld() || screen.isHeld() || wifi.isHeld());
            assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
            assertTrue(sensors.getListeners().isEmpty());
            assertTrue(shadowOf(service).isForegroundStopped());
            // Every ending action must release all three locks, restore normal audio, unregister
            // the sensor and stop the service.
            assertTrue(shadowOf(service).isStoppedBySelf());
        }
    }

    @Test
    public void voiceActivityBringsUpMainActivity() {
        VoiceActivity activity = Robolectric.buildActivity(VoiceActivity.class).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // VoiceActivity only forwards to MainActivity and finishes at once.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void proximityHoldsTheScreenLockWhileNear() {
        ProximitySensorManager manager = new ProximitySensorManager(app);
        // The manager's constructor makes its wake lock, so the latest lock the shadow recorded is
        // that one.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        manager.startSensor();

        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] {0f}).build());
        assertTrue(lock.isHeld());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] {5f}).build());
        // A reading at the maximum range counts as far and releases the lock.
        assertFalse(lock.isHeld());

        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] {1f}).build());
        manager.stopSensor();
        // Stopping while the sensor reads near still releases the lock and removes the listener.
        assertFalse(lock.isHeld());
        assertTrue(sensors.getListeners().isEmpty());
    }
}
