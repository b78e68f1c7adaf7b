/*
 * An enum singleton holding the app's Config, a debug flag and a Handler on the main looper. post
 * queues work on the main thread, which is how WebController's bridge leaves the JavaScript thread
 * before it touches the screen.
 */
package com.jalvivik.ok.gp.utils;

import android.os.Handler;
import android.os.Looper;

import com.jalvivik.ok.gp.model.Config;

/** The app's settings: its config (null until the app sets it), debug logging and the main thread. */
public enum SpinConfig {
    Singleton;

    /**
     * Public and unchecked. WebController.load reads it without a null check, so it must be set
     * before a placement loads.
     */
    public Config config;
    private boolean debug;
    /**
     * Built with the enum constant on the main looper, so posts land on the main thread whichever
     * thread calls post.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void post(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
