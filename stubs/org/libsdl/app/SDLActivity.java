/*
 * Stand-in for SDL's Java shim, which no registry serves. It is a plain Activity that loads the
 * native libraries that getLibraries() names, in order, and lets the app go on when one is
 * absent, as SDL's and the game's native libraries are here. Only the members that the app's
 * activity calls or overrides are present.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class SDLActivity extends Activity {
    private static final String TAG = "SDL";

    protected String[] getLibraries() {
        return new String[] { "SDL3", "main" };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Unlike SDL's onCreate, this sets up no surface, layout or native thread.
        super.onCreate(savedInstanceState);
        for (String lib : getLibraries()) {
            try {
                System.loadLibrary(lib);
            } catch (UnsatisfiedLinkError e) {
                Log.w(TAG, "Native library " + lib + " is absent: " + e.getMessage());
            }
        }
    }
}
