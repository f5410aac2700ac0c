/*
 * Checks ScarfaceActivity's state right after launch under Robolectric, with no shadows added:
 * package, no action bar, the native library list, cutout mode and immersive flags. It also checks
 * that regaining window focus puts the immersive flags back after they were cleared.
 */
package com.fenbevex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * Only these six bits are compared. Any other visibility bits set by the activity or the
     * system cannot fail the check.
     */
    private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN;

    @Test
    public void launchesFullscreenAndImmersive() {
        ScarfaceActivity activity = Robolectric.buildActivity(ScarfaceActivity.class).setup().get();

        assertEquals("com.fenbevex.app", activity.getPackageName());
        assertNull(activity.getActionBar());
        // This order is the load order in SDLActivity.onCreate: SDL3 before main.
        assertArrayEquals(new String[] { "SDL3", "main" }, activity.getLibraries());
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        View decor = activity.getWindow().getDecorView();
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility() & IMMERSIVE);

        // Clearing every flag imitates the system dropping immersive mode. Focus returning must
        // set the flags again.
        decor.setSystemUiVisibility(0);
        activity.onWindowFocusChanged(true);
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility() & IMMERSIVE);
    }
}
