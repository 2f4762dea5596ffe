/*
 * All but one of these static functions pass their arguments straight to a single platform
 * constructor, getter, setter or cast and return its result unchanged. The object holds no state,
 * so calls need no order.
 */
package androidx.activity

import android.app.NotificationChannel
import android.app.job.JobWorkItem
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.res.Configuration
import android.hardware.camera2.params.OutputConfiguration
import android.util.Size
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher

// Small wrappers around platform APIs that are only present on newer API levels.
object ComponentDialogExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun createNotificationChannel(id: String?, name: CharSequence?, importance: Int): NotificationChannel? {
        return NotificationChannel(id, name, importance)
    }

    @JvmStatic
    fun castToOnBackInvokedCallback(callback: Any?): OnBackInvokedCallback? {
        // The nullable cast yields null for null and throws ClassCastException for any other
        // non-callback object.
        return callback as OnBackInvokedCallback?
    }

    @JvmStatic
    fun getOnBackInvokedDispatcher(component: ComponentDialog): OnBackInvokedDispatcher {
        return component.getOnBackInvokedDispatcher()
    }

    @JvmStatic
    fun noOp() {
    }

    @JvmStatic
    fun createJobWorkItem(intent: Intent?): JobWorkItem? {
        return JobWorkItem(intent)
    }

    @JvmStatic
    fun setColorMode(configuration: Configuration, colorMode: Int) {
        // Mutates the caller's Configuration in place rather than returning a copy.
        configuration.colorMode = colorMode
    }

    @JvmStatic
    fun createShortcutInfoBuilder(context: Context?, id: String?): ShortcutInfo.Builder? {
        return ShortcutInfo.Builder(context, id)
    }

    @JvmStatic
    fun createOutputConfiguration(surfaceSize: Size?, surfaceType: Class<*>?): OutputConfiguration? {
        // Both arguments reach the constructor unchecked, nulls included.
        return OutputConfiguration(surfaceSize, surfaceType)
    }
}
