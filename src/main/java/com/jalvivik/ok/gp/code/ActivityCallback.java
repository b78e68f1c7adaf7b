/*
 * Callers here reach the showing screen through this interface, which they fetch from WebSetup.
 * WebSetup holds it weakly, so the web view, its bridge and script callers never keep the screen
 * alive themselves.
 */
package com.jalvivik.ok.gp.code;

import android.app.Activity;

/** The screen that shows a placement, as the web view and its page reach it. */
public interface ActivityCallback {
    void close();

    void requestPermission(String permission);

    Activity getActivity();

    void executeScript(String script);
}
