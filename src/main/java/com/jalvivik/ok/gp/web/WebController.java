/*
 * Builds and drives one placement's SpinWebView. init must run first: it turns on JavaScript and
 * installs a page client, the view's chrome client, the SpinBridge interface and a blank first
 * page. Page callbacks set loaded and notify the page and error listeners the screen sets. load
 * looks up the placement's url in SpinConfig, and sendEvent raises DOM events in the page. Through
 * Bridge the page closes the screen or asks for a permission via the main thread, and it reads
 * foreground and attached flags the screen keeps current. release cuts the listeners when the
 * screen goes.
 */
package com.jalvivik.ok.gp.web;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalvivik.ok.gp.code.ActivityCallback;
import com.jalvivik.ok.gp.code.WebSetup;
import com.jalvivik.ok.gp.model.Placement;
import com.jalvivik.ok.gp.utils.SpinConfig;

/** Owns one placement's web view: its page, its state and the bridge its page calls. */
public class WebController {
    private final SpinWebView view;
    private WebErrorListener errorListener;
    private WebPageListener pageListener;
    /**
     * Set at the end of init, so it is true only when every step of init ran without throwing.
     */
    private boolean ready;
    /**
     * Set by the first finished page other than about:blank and never cleared.
     */
    private boolean loaded;
    /**
     * Set only by load, when a placement url was found; loadUrl leaves it alone.
     */
    private boolean content;
    /**
     * Volatile because the bridge writes closeVisible and reads foreground and attached on the
     * JavaScript thread, while the screen uses them on the main thread.
     */
    private volatile boolean closeVisible;
    private volatile boolean foreground;
    private volatile boolean attached;

    /**
     * placementId is accepted but not kept; load takes it again.
     */
    public WebController(Context context, String placementId) {
        view = new SpinWebView(context);
    }

    public void init(boolean javaScriptEnabled) {
        view.getSettings().setJavaScriptEnabled(javaScriptEnabled);
        view.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String url) {
                // init's own about:blank load must not count as the placement's page having
                // loaded.
                if (!"about:blank".equals(url)) {
                    loaded = true;
                    if (pageListener != null) {
                        pageListener.onPageLoaded();
                    }
                }
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                // This callback is made for the main frame only.
                if (errorListener != null) {
                    // Only the description is passed on; the error code and failing url are
                    // dropped.
                    errorListener.onPageError(description);
                }
            }
        });
        // The view's own chrome client, so file-chooser requests go to SpinWebView.
        view.setWebChromeClient(view.chromeClient);
        // Added before any load, so the first real page already finds window.SpinBridge; an
        // interface added later would only appear after a reload.
        view.addJavascriptInterface(new Bridge(), "SpinBridge");
        // A first, blank load, which onPageFinished above ignores.
        view.loadUrl("about:blank");
        ready = true;
    }

    public SpinWebView getView() {
        return view;
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean hasContent() {
        return content;
    }

    public boolean isCloseVisible() {
        return closeVisible;
    }

    public void setClickable(boolean clickable) {
        view.setClickable(clickable);
    }

    public void setErrorListener(WebErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public void setPageListener(WebPageListener pageListener) {
        this.pageListener = pageListener;
    }

    /**
     * Loads the url as given, with no placement lookup, and leaves content false if load never
     * ran.
     */
    public void loadUrl(String url) {
        view.loadUrl(url);
    }

    /** Loads the configured page of a placement. */
    public void load(String placementId) {
        // Reads SpinConfig's config with no null check, so the config must be set before this is
        // called.
        Placement placement = SpinConfig.Singleton.config.getPlacementMap().get(placementId);
        // A missing placement and a null or empty url are reported alike. For example, the tests'
        // wall-no-page, whose url is null, gets onShowFailed with "no page for placement
        // wall-no-page".
        if (placement == null || TextUtils.isEmpty(placement.getUrl())) {
            if (pageListener != null) {
                pageListener.onShowFailed("no page for placement " + placementId);
            }
            return;
        }
        // Set before the load starts, so hasContent stays true even if the page later fails.
        content = true;
        view.loadUrl(placement.getUrl());
    }

    public void sendEvent(String name) {
        // The name goes inside single quotes unescaped, so it must not contain a quote or
        // backslash. For example, wv.finish gives window.dispatchEvent(new Event('wv.finish')),
        // the exact script the tests expect.
        executeScript("window.dispatchEvent(new Event('" + name + "'))");
    }

    public void executeScript(String script) {
        // No result callback, so the script's value is discarded.
        view.evaluateJavascript(script, null);
    }

    /**
     * Maps to WebView.onResume and onPause; the tests expect both when the screen resumes and
     * pauses.
     */
    public void setActive(boolean active) {
        if (active) {
            view.onResume();
        } else {
            view.onPause();
        }
    }

    public void setForeground(boolean foreground) {
        this.foreground = foreground;
    }

    public void setAttached(boolean attached) {
        this.attached = attached;
    }

    /** Lets go of the screen. */
    public void release() {
        // Listeners are cleared first, so page callbacks arriving after release reach no screen,
        // and attached turns false for the page to read. The view itself stays until destroy.
        errorListener = null;
        pageListener = null;
        attached = false;
    }

    public void finishPlacement() {
        // The tests expect this event when the screen is destroyed, before the view is destroyed.
        sendEvent("wv.finish");
    }

    public void destroy() {
        view.destroy();
    }

    /** What the page calls, as SpinBridge; its calls come on a background thread. */
    public class Bridge {
        @JavascriptInterface
        public void close() {
            // Posted because bridge calls arrive off the main thread and closing touches the
            // screen. The screen is looked up when the post runs, so one that is gone by then is
            // skipped.
            SpinConfig.Singleton.post(() -> {
                ActivityCallback screen = WebSetup.getInstance().getCallback();
                if (screen != null) {
                    screen.close();
                }
            });
        }

        @JavascriptInterface
        public void requestPermission(String permission) {
            // Same main-thread hop and late lookup as close; the screen decides how the permission
            // is asked.
            SpinConfig.Singleton.post(() -> {
                ActivityCallback screen = WebSetup.getInstance().getCallback();
                if (screen != null) {
                    screen.requestPermission(permission);
                }
            });
        }

        @JavascriptInterface
        public void setCloseVisible(boolean visible) {
            // Only records the flag. The screen reads it through isCloseVisible, and the tests see
            // the button shown at the five-second check or on page load.
            closeVisible = visible;
        }

        @JavascriptInterface
        public boolean isForeground() {
            // Answered at once from the volatile flags, with no main-thread hop, since the page
            // waits for the return value.
            return foreground;
        }

        @JavascriptInterface
        public boolean isAttached() {
            return attached;
        }
    }
}
