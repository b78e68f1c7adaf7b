/*
 * A process-wide holder for the current ActivityCallback. register replaces it, and getCallback
 * returns it, or null before any register or once nothing else holds that screen.
 */
package com.jalvivik.ok.gp.code;

import java.lang.ref.WeakReference;

/** Keeps the screen that is shown, weakly, for the factory, the web view and script callers. */
public class WebSetup {
    private static final WebSetup INSTANCE = new WebSetup();
    /**
     * Starts as a reference to null, so getCallback returns null until register runs.
     */
    private WeakReference<ActivityCallback> callback = new WeakReference<>(null);

    public static WebSetup getInstance() {
        return INSTANCE;
    }

    public void register(ActivityCallback callback) {
        // Only the latest registration is kept; an earlier screen is dropped even while it is
        // still alive.
        this.callback = new WeakReference<>(callback);
    }

    public ActivityCallback getCallback() {
        return callback.get();
    }
}
