/*
 * A static relay: the app sets one Listener, and each static method forwards a placement's shown
 * or error report to it, or drops the report when no listener is set. Nothing is queued, so
 * reports made before setListener are lost. A later setListener replaces the earlier listener for
 * the whole process. The tests set a listener in setUp and record the calls in order.
 */
package com.jalvivik.ok.gp.utils;

/** Hands each placement's shown and error reports to the listener that the app set. */
public class ErrorReporter {
    public interface Listener {
        void onOfferWallShown(String placementId);

        void onInteractiveShown(String placementId);

        void onOfferWallError(String placementId, Error error);

        void onInteractiveError(String placementId, Error error);
    }

    /**
     * Static, so one listener serves every caller; null means reports are dropped.
     */
    private static Listener listener;

    public static void setListener(Listener listener) {
        ErrorReporter.listener = listener;
    }

    public static void offerWallShown(String placementId) {
        // Checked on each call, so setListener(null) turns reporting off.
        if (listener != null) {
            listener.onOfferWallShown(placementId);
        }
    }

    public static void interactiveShown(String placementId) {
        if (listener != null) {
            listener.onInteractiveShown(placementId);
        }
    }

    public static void offerWallError(String placementId, Error error) {
        if (listener != null) {
            listener.onOfferWallError(placementId, error);
        }
    }

    public static void interactiveError(String placementId, Error error) {
        if (listener != null) {
            listener.onInteractiveError(placementId, error);
        }
    }
}
