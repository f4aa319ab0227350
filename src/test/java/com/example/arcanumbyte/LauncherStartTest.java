/*
 * Starts the app the way the Android launcher does and checks the first screen. It asks the
 * package manager for the manifest's MAIN/LAUNCHER intent, loads the activity class that intent
 * names, builds it with that intent and asserts its initial state.
 */
package com.example.arcanumbyte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Arranca la app como lo hace el lanzador de Android: intent MAIN/LAUNCHER del manifiesto. */
@RunWith(RobolectricTestRunner.class)
public class LauncherStartTest {

    @Test
    public void launcherIntentStartsRecorderScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull("El manifiesto no declara una actividad MAIN/LAUNCHER", launch);

        // Resolving the class from the intent's component instead of naming it directly makes the
        // test fail if the manifest launches a different activity.
        Class<? extends Activity> launched =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launched, launch).setup().get();

        assertTrue(activity instanceof VideoRecorderActivity);
        // Only recording is possible at first; encryption and viewing need a captured video.
        assertTrue(activity.findViewById(R.id.GRABAR).isEnabled());
        assertFalse(activity.findViewById(R.id.Encrypt).isEnabled());
        assertFalse(activity.findViewById(R.id.VERVIDEO).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.camera_preview_placeholder).getVisibility());
        // FLAG_SECURE must be set in the window flags, checked with a bitwise AND, so the screen
        // is kept out of screenshots and non-secure displays.
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }
}
