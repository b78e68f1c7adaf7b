/*
 * A Runnable bound to one WebActivity. When run, it calls showLoadingFailed only if that activity
 * is neither finishing nor destroyed, so running it after the screen has closed does nothing.
 */
package com.jalvivik.ok.gp.activity;

/** Shows the loading-failed layout on a screen, if that screen is still there. */
public class ErrorTask implements Runnable {
    private final WebActivity activity;

    public ErrorTask(WebActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            activity.showLoadingFailed();
        }
    }
}
