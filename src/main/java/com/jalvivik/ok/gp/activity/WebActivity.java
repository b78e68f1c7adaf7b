/*
 * Hosts a full-screen web page for a placement. onCreate reads the placement id, URL and
 * new-web-view flag from the intent, and looks up the placement's model and back-button rule in
 * the shared config. onStart then builds or fetches a WebController, adds its view to a
 * FrameLayout, and loads either the given URL or the placement. Lifecycle callbacks pass pause,
 * resume and back-press events to the page once it has loaded. Page callbacks show a close button,
 * and error callbacks schedule failure handling. Show failures are reported as offer-wall errors
 * (code 402) when the placement model is 1 and as interactive errors (code 302) otherwise, but
 * only for sessions that are not new-web-view sessions.
 */
package com.jalvivik.ok.gp.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.safedk.android.utils.Logger;
import com.jalvivik.ok.gp.R;
import com.jalvivik.ok.gp.code.ActivityCallback;
import com.jalvivik.ok.gp.code.CloseButton;
import com.jalvivik.ok.gp.code.WebSetup;
import com.jalvivik.ok.gp.model.Placement;
import com.jalvivik.ok.gp.utils.Error;
import com.jalvivik.ok.gp.utils.ErrorReporter;
import com.jalvivik.ok.gp.utils.SpinConfig;
import com.jalvivik.ok.gp.web.WebControllerFactory;
import com.jalvivik.ok.gp.web.WebController;
import com.jalvivik.ok.gp.web.WebErrorListener;
import com.jalvivik.ok.gp.web.WebPageListener;

/**
 * Acts as the activity callback, error listener and page listener for its own WebController, so
 * the controller calls back into close, requestPermission, executeScript, onPageError,
 * onPageLoaded and onShowFailed.
 */
public class WebActivity extends Activity implements ActivityCallback, WebErrorListener, WebPageListener {

    /**
     * Root view created in onCreate that holds the web view or the failure layout; it stays null
     * if onCreate threw before creating it, and then onStart does nothing.
     */
    FrameLayout container = null;
    WebController webController;
    private CloseButton closeButton = null;
    /**
     * Back presses only leave the activity when this is true; it is set from the placement and
     * turned on by the failure layout or by a visible close button in updateCloseButton.
     */
    boolean allowBack = false;
    /**
     * Placement model: 1 selects offer-wall reporting, and any other value (0 when the placement
     * is missing) selects interactive reporting.
     */
    private int placementType;
    private String url = null;
    private String placementId;
    /**
     * True when the intent asks for a fresh WebController instead of one from the factory; such
     * sessions skip shown and error reporting, are not finished by back press, and call
     * finishPlacement on destroy.
     */
    private boolean newWebView = false;

    // Logs the call and starts the activity, skipping a null intent
    public static void startActivityWithLog(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        // A null intent returns silently, but launch failures from the platform still reach the
        // caller, which requestPermission relies on to try its fallbacks.
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    // Replaces the web view with the loading-failed layout and lets the user go back
    void showLoadingFailed() {
        allowBack = true;
        if (webController != null) {
            if (container != null) {
                // The web view is removed first so the inflated failure layout becomes the
                // container's visible content; inflating with the container as root attaches it
                // directly.
                container.removeView(webController.getView());
            }
        }
        LayoutInflater.from(this).inflate(R.layout.okspin_loading_failed_layout, container);
    }

    private void updateCloseButton() {
        // isDestroyed exists only from API 17, so older devices fall back to isFinishing; either
        // way an update posted from onPageLoaded that arrives after teardown is dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? isDestroyed() : isFinishing()) {
            return;
        }
        // Unlike showCloseButton, a visible close button here also enables back navigation.
        if (webController.isCloseVisible()) {
            allowBack = true;
            closeButton.setVisibility(View.VISIBLE);
        } else {
            closeButton.setVisibility(View.GONE);
        }
    }

    /**
     * Runs five seconds after the button is added in onStart; it only toggles visibility and
     * leaves allowBack unchanged.
     */
    private void showCloseButton() {
        if (webController.isCloseVisible()) {
            closeButton.setVisibility(View.VISIBLE);
        } else {
            closeButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for request code 2 are handed to the web view; other request codes are ignored
        // here.
        if (requestCode == 2) {
            webController.getView().onResult(resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        if (webController != null) {
            // The page is told about every back press once it has loaded, even when the press is
            // then swallowed because allowBack is false.
            if (webController.isLoaded()) {
                webController.sendEvent("wv.onBackPress");
            }
        }
        if (allowBack) {
            super.onBackPressed();
            // New-web-view sessions get only the default back handling; other sessions are also
            // finished and have their controller released.
            if (!newWebView) {
                finish();
                if (webController != null) {
                    webController.release();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            container = new FrameLayout(this);
            setContentView(container);
            WebSetup.getInstance().register(this);
            placementId = getIntent().getStringExtra("PlacementId");
            // Without a placement id or a loaded config, placementType stays 0 and allowBack stays
            // false, so errors go to interactive reporting and back is blocked.
            if (!TextUtils.isEmpty(placementId) && SpinConfig.Singleton.config != null) {
                Placement placement = SpinConfig.Singleton.config.getPlacementMap().get(placementId);
                placementType = placement != null ? placement.getModel() : 0;
                allowBack = placement != null && placement.isAllowBack();
            }
            url = getIntent().getStringExtra("Url");
            newWebView = getIntent().getBooleanExtra("newWv", false);
        } catch (Exception e) {
            finish();
            String msg = e.getMessage();
            if (!newWebView) {
                if (placementType == 1) {
                    ErrorReporter.offerWallError(placementId, new Error(402, String.format("OfferWall %1s show failed ", msg)));
                } else {
                    ErrorReporter.interactiveError(placementId, new Error(302, String.format("Interactive %1s show failed ", msg)));
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (webController != null) {
            // container is set whenever webController is, since onStart only builds a controller
            // when container exists.
            container.removeView(webController.getView());
            // Only fresh controllers are finished as placements; factory controllers are just
            // destroyed.
            if (newWebView) {
                webController.finishPlacement();
            }
            webController.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (webController != null) {
            webController.setActive(false);
            if (webController.isLoaded()) {
                webController.sendEvent("wv.pause");
            }
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webController != null) {
            webController.setActive(true);
            if (webController.isLoaded()) {
                webController.sendEvent("wv.resume");
                // Foreground is marked only once the page has loaded, so an unloaded page is
                // reported as background even while the activity is resumed.
                webController.setForeground(true);
            } else {
                webController.setForeground(false);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            if (container != null) {
                // onStart runs again after every restart, so the controller is built only once per
                // activity instance.
                if (webController == null) {
                    if (newWebView) {
                        // Fresh controllers use the application context and are initialised with
                        // true; otherwise the factory supplies one by placement id, and a null
                        // result leads to the creation-failure branch below.
                        webController = new WebController(getApplicationContext(), placementId);
                        webController.init(true);
                    } else {
                        webController = WebControllerFactory.getInstance().create(placementId);
                    }
                    if (webController != null) {
                        webController.setClickable(false);
                        webController.setErrorListener(this);
                    }
                    if (webController != null) {
                        // The close button is added only for a ready controller: 36 dp square in
                        // the top end corner, hidden at first, and shown after five seconds if the
                        // controller says so.
                        if (webController.isReady()) {
                            //init close button
                            closeButton = new CloseButton(this);
                            // At a display density of 2.0, 36 dp becomes 72 pixels; the int cast
                            // drops any fraction.
                            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, getResources().getDisplayMetrics()),
                                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, getResources().getDisplayMetrics()));
                            layoutParams.gravity = Gravity.TOP | Gravity.END;
                            closeButton.setVisibility(View.GONE);
                            closeButton.setOnCloseListener(this);
                            addContentView(closeButton, layoutParams);
                            closeButton.postDelayed(this::showCloseButton, 5000);
                        }
                        webController.setPageListener(this);
                        // An explicit URL takes priority; otherwise the placement is loaded only
                        // if the controller has content, the placement's Pt value is 0, or the
                        // view still shows about:blank.
                        if (url != null) {
                            webController.loadUrl(url);
                        } else {
                            Placement placement = SpinConfig.Singleton.config.getPlacementMap().get(placementId);
                            if (placement != null && (webController.hasContent() || placement.getPt() == 0 || TextUtils.equals(webController.getView().getUrl(), "about:blank"))) {
                                webController.load(placementId);
                            }
                        }
                        // A reused view may still belong to a previous parent, and
                        // ViewGroup.addView throws IllegalStateException for a child that already
                        // has a parent.
                        if (webController.getView().getParent() != null) {
                            ((ViewGroup) webController.getView().getParent()).removeView(webController.getView());
                        }
                        container.addView(webController.getView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        webController.setAttached(true);
                        // Shown events are reported only for factory sessions that have a
                        // placement id.
                        if (!newWebView && placementId != null) {
                            if (placementType == 1) {
                                ErrorReporter.offerWallShown(placementId);
                            } else {
                                ErrorReporter.interactiveShown(placementId);
                            }
                        }
                    } else {
                        // No controller is available, so the activity closes and reports the
                        // creation failure.
                        finish();
                        if (!newWebView) {
                            if (placementType == 1) {
                                ErrorReporter.offerWallError(placementId, new Error(402, String.format("OfferWall %1s show failed ", "Create webView failed, no webView is available")));
                            } else {
                                ErrorReporter.interactiveError(placementId, new Error(302, String.format("Interactive %1s show failed ", "Create webView failed, no webView is available")));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            finish();
            String msg = e.getMessage();
            if (!newWebView) {
                if (placementType == 1) {
                    ErrorReporter.offerWallError(placementId, new Error(402, String.format("OfferWall %1s show failed ", msg)));
                } else {
                    ErrorReporter.interactiveError(placementId, new Error(302, String.format("Interactive %1s show failed ", msg)));
                }
            }
        }
    }

    @Override
    public void close() {
        // Reached through ActivityCallback; it finishes the activity and releases the controller
        // whatever allowBack says.
        finish();
        if (webController != null) {
            webController.release();
        }
    }

    @Override
    public void requestPermission(String permission) {
        // Usage access cannot be granted by a runtime dialog, so the user is sent to system
        // settings; each failed launch falls back to a more general settings screen.
        if (TextUtils.equals(permission, Manifest.permission.PACKAGE_USAGE_STATS)) {
            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            // On Android 10 and later, the settings intent carries this app's package URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                intent.setData(Uri.fromParts("package", getPackageName(), null));
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            try {
                startActivityWithLog(this, intent);
            } catch (Throwable throwable) {
                Intent intentNew = new Intent();
                intentNew.setComponent(new ComponentName("com.android.settings", "com.android.settings.SubSettings"));
                intentNew.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                try {
                    startActivityWithLog(this, intentNew);
                } catch (Throwable throwable1) {
                    Intent intentNew2 = new Intent();
                    intentNew2.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$SecuritySettingsActivity"));
                    intentNew2.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // This last fallback is not guarded, so a failure here reaches the caller.
                    startActivityWithLog(this, intentNew2);
                }
            }
        } else {
            // Uses request code 1; the result arrives in onRequestPermissionsResult, which ignores
            // it.
            ActivityCompat.requestPermissions(this, new String[]{permission}, 1);
        }
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void onPageError(String message) {
        String msg = "WebActivity, onReceivedError: " + placementId + ", msg = " + message;
        if (SpinConfig.Singleton.isDebug()) {
            Log.e("OkSpin", msg);
        }
        // Error handling is posted through the shared config to run later, not inside this
        // listener callback.
        SpinConfig.Singleton.post(new ErrorTask(this));
    }

    @Override
    public void onPageLoaded() {
        // The close-button update is posted only when a ready controller led onStart to create the
        // button.
        if (webController != null && webController.isReady() && closeButton != null) {
            SpinConfig.Singleton.post(this::updateCloseButton);
        }
    }

    @Override
    public void onShowFailed(String message) {
        // Reporting follows the same model-based split as onCreate and onStart, and is skipped for
        // new-web-view sessions.
        if (!newWebView) {
            if (placementType == 1) {
                ErrorReporter.offerWallError(placementId, new Error(402, String.format("OfferWall %1s show failed ", message)));
            } else {
                ErrorReporter.interactiveError(placementId, new Error(302, String.format("Interactive %1s show failed ", message)));
            }
        }
    }

    @Override
    public void executeScript(String script) {
        // Scripts that arrive before onStart creates the controller are dropped.
        if(webController != null){
            webController.executeScript(script);
        }
    }
}
