/*
 * Records the activity's native callbacks during tests. Each @Implementation method formats its
 * arguments into one line, such as "saves true message", and adds it to a static queue. Tests read
 * synchronous callbacks with told.poll() and background ones with next(). Nothing here empties the
 * queue; tests must clear it themselves.
 */
package com.fenbevex.app;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * The native game's side, played in tests: receives the activity's native callbacks, which the
 * game (not built here) would receive, and keeps them, one line each, in the order they came.
 */
@Implements(ScarfaceActivity.class)
public class NativeGame extends ShadowActivity {
    /**
     * An unbounded, thread-safe queue, so background job threads can add while the test thread
     * reads.
     */
    static final BlockingQueue<String> told = new LinkedBlockingQueue<>();

    /** The next thing the game is told, waiting up to ten seconds for a background job. */
    static String next() throws InterruptedException {
        // Gives null after the timeout, so a missing callback fails the assertion instead of
        // hanging the test.
        return told.poll(10, TimeUnit.SECONDS);
    }

    @Implementation
    protected static void nativeOnIsoPicked(String uri, String displayName) {
        told.add("iso " + uri + " " + displayName);
    }

    @Implementation
    protected static void nativeOnFolderPicked(String treePathOrUri) {
        told.add("folder " + treePathOrUri);
    }

    @Implementation
    protected static void nativeOnSavesResult(boolean ok, String message) {
        // ok prints as "true" or "false", and the message follows unchanged.
        told.add("saves " + ok + " " + message);
    }

    @Implementation
    protected static void nativeOnModImportResult(boolean ok, String message) {
        told.add("mod " + ok + " " + message);
    }
}
