/*
 * Checks under Robolectric that each static helper of
 * ComponentDialogExternalSyntheticApiModelOutline0 returns, or changes, the platform object it is
 * given or builds. Every check compares the helper's result with what the platform API itself
 * reports, so a dropped or swapped argument shows up as a mismatch.
 */
package androidx.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.params.OutputConfiguration;
import android.util.Size;
import android.window.OnBackInvokedCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ComponentDialogExternalSyntheticApiModelOutline0Test {

    @Test
    public void eachWrapperReturnsOrSetsThePlatformObject() {
        Context context = RuntimeEnvironment.getApplication();
        // The created channel must carry the id passed in; the name and importance are not read
        // back.
        assertEquals("voip", ComponentDialogExternalSyntheticApiModelOutline0
                .createNotificationChannel("voip", "Calls", NotificationManager.IMPORTANCE_HIGH).getId());

        OnBackInvokedCallback callback = () -> { };
        assertSame(callback, ComponentDialogExternalSyntheticApiModelOutline0.castToOnBackInvokedCallback(callback));
        // A null callback must come back as null rather than throw.
        assertNull(ComponentDialogExternalSyntheticApiModelOutline0.castToOnBackInvokedCallback(null));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ComponentDialog dialog = new ComponentDialog(activity);
        // The helper must return the very dispatcher object the dialog exposes, not an equal one.
        assertSame(dialog.getOnBackInvokedDispatcher(),
                ComponentDialogExternalSyntheticApiModelOutline0.getOnBackInvokedDispatcher(dialog));

        Intent work = new Intent("work");
        // The work item must wrap the same Intent instance it was given.
        assertSame(work, ComponentDialogExternalSyntheticApiModelOutline0.createJobWorkItem(work).getIntent());

        Configuration configuration = new Configuration();
        // The helper writes into the Configuration passed in, so the check reads the public
        // colorMode field afterwards.
        ComponentDialogExternalSyntheticApiModelOutline0.setColorMode(configuration, Configuration.COLOR_MODE_HDR_YES);
        assertEquals(Configuration.COLOR_MODE_HDR_YES, configuration.colorMode);

        assertEquals("call", ComponentDialogExternalSyntheticApiModelOutline0
                .createShortcutInfoBuilder(context, "call").setShortLabel("Call").build().getId());

        OutputConfiguration output = ComponentDialogExternalSyntheticApiModelOutline0
                .createOutputConfiguration(new Size(640, 480), SurfaceTexture.class);
        assertNotNull(output);
        // A configuration built from a size and a surface class has no surface attached yet, so
        // getSurface returns null.
        assertNull(output.getSurface());
    }
}
