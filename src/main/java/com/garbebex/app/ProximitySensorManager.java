/*
 * Turns the screen off while something is close to the proximity sensor by holding a proximity
 * wake lock from the sensor listener. The constructor builds the wake lock and the listener only
 * when both a proximity sensor and the power service exist. startSensor registers the listener,
 * and stopSensor unregisters it and releases any held lock. The isSensorActive flag keeps repeated
 * start or stop calls from acting twice.
 */
package com.garbebex.app;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.util.Log;

public class ProximitySensorManager {
    private static final String TAG = "ProximitySensorManager";

    private final SensorManager sensorManager;
    private final Sensor proximitySensor;
    private final PowerManager powerManager;
    private final PowerManager.WakeLock wakeLock;
    private final SensorEventListener proximitySensorListener;
    private boolean isSensorActive = false;

    public ProximitySensorManager(Context context) {
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // This stays null when the sensor service is missing, which turns both startSensor and
        // stopSensor into no-ops.
        this.proximitySensor = sensorManager != null ? sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) : null;

        if (proximitySensor != null && powerManager != null) {
            this.wakeLock = powerManager.newWakeLock(
                    PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                    "MyApp::ProximityWakeLock"
            );

            this.proximitySensorListener = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent event) {
                    Log.d(TAG, "Proximity sensor event: " + event.values[0]);
                    // Readings below the sensor's maximum range count as near. For example, with a
                    // maximum of 5, a reading of 0 acquires the lock and a reading of 5 releases
                    // it.
                    if (event.values[0] < proximitySensor.getMaximumRange()) {
                        // Object is near
                        if (!wakeLock.isHeld()) {
                            wakeLock.acquire();
                            Log.d(TAG, "Wake lock acquired.");
                        }
                    } else {
                        // Object moved away
                        if (wakeLock.isHeld()) {
                            wakeLock.release();
                            Log.d(TAG, "Wake lock released.");
                        }
                    }
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                    Log.d(TAG, "Proximity sensor accuracy changed: " + accuracy);
                }
            };
        } else {
            this.wakeLock = null;
            this.proximitySensorListener = null;
            Log.w(TAG, "Proximity sensor or PowerManager not available.");
        }
    }

    public void startSensor() {
        if (proximitySensor != null && !isSensorActive) {
            Log.d(TAG, "Starting proximity sensor.");
            sensorManager.registerListener(proximitySensorListener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
            isSensorActive = true;
        }
    }

    public void stopSensor() {
        if (proximitySensor != null && isSensorActive) {
            Log.d(TAG, "Stopping proximity sensor.");
            sensorManager.unregisterListener(proximitySensorListener);
            // The listener is the only other place that releases the lock, so without this release
            // the screen could stay off after the listener is removed.
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
                Log.d(TAG, "Wake lock released.");
            }
            isSensorActive = false;
        }
    }

    public boolean isSensorActive() {
        return isSensorActive;
    }
}
