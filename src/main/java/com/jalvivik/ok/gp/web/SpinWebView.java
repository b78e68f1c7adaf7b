/*
 * A WebView carrying a chrome client that answers a page's file-chooser request. The client stores
 * the page's callback and starts the chooser from the screen WebSetup holds, with request code 2.
 * The screen passes the result to onResult, which hands the parsed Uris to that callback once.
 * fileChooserResultReachesThePage traces this path end to end.
 */
package com.jalvivik.ok.gp.web;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.jalvivik.ok.gp.code.ActivityCallback;
import com.jalvivik.ok.gp.code.WebSetup;

/** The placement's web view; its page may ask for a file, which the shown screen picks (request code 2). */
public class SpinWebView extends WebView {
    /**
     * Holds at most one pending chooser callback; a second request before a result replaces the
     * first.
     */
    private ValueCallback<Uri[]> filePathCallback;

    /**
     * Package-private so WebController.init can install it; each view builds its own.
     */
    final WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
            ActivityCallback screen = WebSetup.getInstance().getCallback();
            // Returning false tells the WebView the callback will not be called, and nothing is
            // stored.
            if (screen == null) {
                return false;
            }
            filePathCallback = callback;
            // The result must come back through the screen to onResult; the intent comes from the
            // page's own params.
            screen.getActivity().startActivityForResult(params.createIntent(), 2);
            return true;
        }
    };

    public SpinWebView(Context context) {
        super(context);
    }

    /** Hands the chooser's result to the page. */
    public void onResult(int resultCode, Intent data) {
        if (filePathCallback != null) {
            // parseResult gives the chosen Uris, or null when nothing was picked, and null reaches
            // the page as a cancelled choice.
            filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            // Cleared after one delivery, since a chooser callback takes one value; a later result
            // with nothing pending is ignored.
            filePathCallback = null;
        }
    }
}
