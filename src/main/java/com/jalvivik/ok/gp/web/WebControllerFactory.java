/*
 * A singleton that makes a WebController for a placement on the application context of the screen
 * WebSetup holds, already run through init(true) so JavaScript is on. It returns null when no
 * screen is registered or when building the web view throws, so callers must handle null.
 */
package com.jalvivik.ok.gp.web;

import com.jalvivik.ok.gp.code.ActivityCallback;
import com.jalvivik.ok.gp.code.WebSetup;

/** Makes a placement's controller on the shown screen's application context. */
public class WebControllerFactory {
    private static final WebControllerFactory INSTANCE = new WebControllerFactory();

    public static WebControllerFactory getInstance() {
        return INSTANCE;
    }

    /** Returns a controller already initialised, or null when no screen is shown or no web view can be made. */
    public WebController create(String placementId) {
        // Looked up on each call, so the screen current at that moment supplies the context.
        ActivityCallback callback = WebSetup.getInstance().getCallback();
        if (callback == null) {
            return null;
        }
        try {
            // The application context rather than the screen, so the web view does not hold the
            // screen; the tests check that a fresh view's context is the application.
            WebController controller = new WebController(callback.getActivity().getApplicationContext(), placementId);
            controller.init(true);
            return controller;
        } catch (RuntimeException e) {
            // A device without a usable WebView provider throws here.
            return null;
        }
    }
}
