/*
 * Robolectric tests of WebActivity, started from intents carrying PlacementId, Url and newWv and
 * checked through the WebController it holds. They cover which page loads, which reports reach
 * ErrorReporter, and how a page error, the close button, back, pause and resume, permission
 * requests, scripts and the file chooser behave. Page events are faked by calling the shadow web
 * view's installed client or the SpinBridge object directly. The main looper is idled to run
 * posted work and the screen's delays. setUp installs four placements and a listener that turns
 * each report into a string, so tests compare the exact list in order.
 */
package com.jalvivik.ok.gp.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.jalvivik.ok.gp.code.CloseButton;
import com.jalvivik.ok.gp.code.WebSetup;
import com.jalvivik.ok.gp.model.Config;
import com.jalvivik.ok.gp.model.Placement;
import com.jalvivik.ok.gp.utils.Error;
import com.jalvivik.ok.gp.utils.ErrorReporter;
import com.jalvivik.ok.gp.utils.SpinConfig;
import com.jalvivik.ok.gp.web.WebController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    /**
     * JUnit makes a new instance per test, so the list starts empty each time; the listener
     * appends in call order.
     */
    private final List<String> reports = new ArrayList<>();

    @Before
    public void setUp() {
        // A new config for every test, undoing tests that set it to null.
        SpinConfig.Singleton.config = new Config();
        // wall and wall-no-page have model 1, the offer wall, with back disallowed. game has model
        // 2 with back allowed. The two no-page placements have null urls.
        SpinConfig.Singleton.config.getPlacementMap().put("wall", new Placement(1, false, 0, "https://example.com/wall"));
        SpinConfig.Singleton.config.getPlacementMap().put("game", new Placement(2, true, 0, "https://example.com/game"));
        SpinConfig.Singleton.config.getPlacementMap().put("wall-no-page", new Placement(1, false, 0, null));
        SpinConfig.Singleton.config.getPlacementMap().put("game-no-page", new Placement(2, false, 0, null));
        // Records only the kind, id and code, so assertions compare exact strings in order.
        ErrorReporter.setListener(new ErrorReporter.Listener() {
            public void onOfferWallShown(String id) {
                reports.add("offer wall shown " + id);
            }

            public void onInteractiveShown(String id) {
                reports.add("interactive shown " + id);
            }

            public void onOfferWallError(String id, Error error) {
                reports.add("offer wall error " + id + " " + error.getCode());
            }

            public void onInteractiveError(String id, Error error) {
                reports.add("interactive error " + id + " " + error.getCode());
            }
        });
    }

    private static WebActivity start(String placementId, String url, boolean newWv) {
        // url may be null, which simply puts a null extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra("PlacementId", placementId).putExtra("Url", url).putExtra("newWv", newWv);
        // setup runs create, start and resume before returning.
        return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
    }

    private static void idleFor(long millis) {
        // Advances the main looper's clock and runs whatever falls due, which drives both posted
        // bridge calls and the screen's delayed checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static ShadowWebView page(WebActivity activity) {
        return shadowOf((WebView) activity.webController.getView());
    }

    private static WebController.Bridge bridge(WebActivity activity) {
        // The very object WebController registered under SpinBridge, so its methods can be called
        // as the page would call them.
        return (WebController.Bridge) page(activity).getJavascriptInterface("SpinBridge");
    }

    private static void pageLoaded(WebActivity activity) {
        // Calls the installed client's onPageFinished as WebView would. Any url but about:blank
        // marks the page loaded, and the idle runs whatever the screen posts in reply.
        page(activity).getWebViewClient().onPageFinished(activity.webController.getView(), "https://example.com/page");
        idleFor(0);
    }

    private static CloseButton closeButton(WebActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Searches only the content view's direct children, where the button sits beside the
        // container; returns null if it was never added.
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof CloseButton) {
                return (CloseButton) content.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void showsConfiguredPlacementAndReportsItsKind() {
        WebActivity game = start("game", null, false);
        assertEquals("https://example.com/game", page(game).getLastLoadedUrl());
        // The web view sits in the screen's container, and the screen marks the controller
        // attached for the page to read.
        assertSame(game.container, game.webController.getView().getParent());
        assertTrue(bridge(game).isAttached());
        start("wall", null, false);
        // A model 2 placement reports interactive shown and a model 1 placement reports offer wall
        // shown, in show order.
        assertEquals(List.of("interactive shown game", "offer wall shown wall"), reports);
    }

    @Test
    public void urlExtraIsLoadedInsteadOfPlacementPage() {
        WebActivity activity = start("game", "https://example.com/other", false);
        // A Url extra takes precedence over the placement's page.
        assertEquals("https://example.com/other", page(activity).getLastLoadedUrl());
    }

    @Test
    public void freshWebViewReportsNothingAndFinishesPlacementOnDestroy() {
        ActivityController<WebActivity> controller = Robolectric.buildActivity(WebActivity.class,
                new Intent().putExtra("PlacementId", "game").putExtra("newWv", true)).setup();
        WebView view = controller.get().webController.getView();
        // The same application context that WebControllerFactory builds on.
        assertSame(RuntimeEnvironment.getApplication(), view.getContext());
        controller.destroy();
        // Destroy sends wv.finish to the page before destroying the view.
        assertEquals("window.dispatchEvent(new Event('wv.finish'))", shadowOf(view).getLastEvaluatedJavascript());
        assertTrue(shadowOf(view).wasDestroyCalled());
        SpinConfig.Singleton.config = null;
        // Without config, a fresh-view screen still finishes, and nothing was reported at any
        // point in the test.
        assertTrue(start("game", null, true).isFinishing());
        assertTrue(reports.isEmpty());
    }

    @Test
    public void failureToShowFinishesAndReportsError() {
        SpinConfig.Singleton.config = null;
        assertTrue(start("game", null, false).isFinishing());
        // With no config, the screen reports an interactive error with code 302 for the id it was
        // given, then finishes.
        assertEquals(List.of("interactive error game 302"), reports);
    }

    @Test
    public void showFailedIsReportedAsOfferWallOrInteractiveError() {
        start("wall-no-page", null, false);
        start("game-no-page", null, false);
        // Each no-page placement reports its error first and then shown; the offer wall's code is
        // 402 and the interactive one's is 302.
        assertEquals(List.of("offer wall error wall-no-page 402", "offer wall shown wall-no-page",
                "interactive error game-no-page 302", "interactive shown game-no-page"), reports);
    }

    @Test
    public void pageErrorShowsLoadingFailedAndAllowsBack() {
        WebActivity activity = start("wall", null, false);
        WebView view = activity.webController.getView();
        // A failure as WebView reports it: code -2 with its description.
        page(activity).getWebViewClient().onReceivedError(view, -2, "net::ERR_NAME_NOT_RESOLVED", "https://example.com/wall");
        idleFor(0);
        // The screen takes the web view out and puts a "Loading failed" text as the container's
        // first child.
        assertNull(view.getParent());
        assertEquals("Loading failed", ((TextView) activity.container.getChildAt(0)).getText().toString());
        activity.onBackPressed();
        // After a failure back leaves, even though wall disallows back.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closeButtonShowsWhenPageSaysSoAndTapCloses() {
        WebActivity activity = start("wall", null, false);
        CloseButton button = closeButton(activity);
        // At five seconds the button stays hidden, because the page has not said it may show.
        idleFor(5000);
        assertEquals(View.GONE, button.getVisibility());
        WebController.Bridge bridge = bridge(activity);
        bridge.setCloseVisible(true);
        // Once the page says so and has loaded, the button shows.
        pageLoaded(activity);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // A tap closes the screen and releases the controller, so the page sees attached as false.
        assertTrue(activity.isFinishing());
        assertFalse(bridge.isAttached());
    }

    @Test
    public void closeCheckAtFiveSecondsShowsButtonButOnlyPageLoadAllowsBack() {
        WebActivity activity = start("wall", null, false);
        bridge(activity).setCloseVisible(true);
        // Setup has already moved the clock on a little, so the 5 s check falls in this window.
        idleFor(4800);
        assertEquals(View.GONE, closeButton(activity).getVisibility());
        idleFor(200);
        // The five-second check shows the button because the page asked, even though the page has
        // not loaded.
        assertEquals(View.VISIBLE, closeButton(activity).getVisibility());
        activity.onBackPressed();
        // Back still stays while the page has not loaded.
        assertFalse(activity.isFinishing());
        pageLoaded(activity);
        activity.onBackPressed();
        // Once loaded with the close button allowed, back leaves although wall disallows back.
        // This differs from the loaded wall in backTellsLoadedPage, whose page never set
        // closeVisible.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backTellsLoadedPageAndLeavesOnlyWhenAllowed() {
        WebActivity wall = start("wall", null, false);
        pageLoaded(wall);
        wall.onBackPressed();
        // A loaded wall hands back to the page as a wv.onBackPress event and stays.
        assertEquals("window.dispatchEvent(new Event('wv.onBackPress'))", page(wall).getLastEvaluatedJavascript());
        assertFalse(wall.isFinishing());
        WebActivity game = start("game", null, false);
        game.onBackPressed();
        assertNull(page(game).getLastEvaluatedJavascript());
        // game allows back, so it leaves without running any script, even though its page has not
        // loaded.
        assertTrue(game.isFinishing());
    }

    @Test
    public void pauseAndResumeReachTheLoadedPage() {
        ActivityController<WebActivity> controller = Robolectric.buildActivity(WebActivity.class,
                new Intent().putExtra("PlacementId", "game")).setup();
        WebActivity activity = controller.get();
        // False after setup's resume, while the page has not loaded.
        assertFalse(bridge(activity).isForeground());
        pageLoaded(activity);
        controller.pause();
        // Pause reaches the WebView and raises wv.pause in the page.
        assertTrue(page(activity).wasOnPauseCalled());
        assertEquals("window.dispatchEvent(new Event('wv.pause'))", page(activity).getLastEvaluatedJavascript());
        controller.resume();
        assertTrue(page(activity).wasOnResumeCalled());
        assertEquals("window.dispatchEvent(new Event('wv.resume'))", page(activity).getLastEvaluatedJavascript());
        // After a resume with the page loaded, foreground is true for the page.
        assertTrue(bridge(activity).isForeground());
    }

    @Test
    public void pagePermissionRequestsOpenUsageAccessOrAskTheSystem() {
        WebActivity activity = start("game", null, false);
        // Usage-stats access cannot be granted through a run-time dialog, so the screen opens
        // usage-access settings for its own package; idleFor runs the bridge's post.
        bridge(activity).requestPermission(Manifest.permission.PACKAGE_USAGE_STATS);
        idleFor(0);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:com.jalvivik.ok.gp"), settings.getData());
        // Any other permission goes to the system's permission request.
        bridge(activity).requestPermission(Manifest.permission.CAMERA);
        idleFor(0);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
    }

    @Test
    public void executeScriptRunsInShownPage() {
        WebActivity activity = start("game", null, false);
        // The screen is the registered ActivityCallback, and its executeScript reaches the shown
        // page.
        WebSetup.getInstance().getCallback().executeScript("window.spin = 1");
        assertEquals("window.spin = 1", page(activity).getLastEvaluatedJavascript());
    }

    /** The device's WebView provider parses a chooser's result; Robolectric has none, so this does its part. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // RESULT_OK with a data Uri gives that single Uri; anything else gives null, a
            // cancelled choice.
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[]{data.getData()} : null;
        }
    }

    /**
     * Drives the chooser path end to end, using the shadow above for parsing. The installed chrome
     * client must accept the request, because a screen is registered, and start it with request
     * code 2. The result handed to the screen must then reach the page's callback.
     */
    @Test
    @org.robolectric.annotation.Config(shadows = ShadowFileChooserParams.class)
    public void fileChooserResultReachesThePage() {
        WebActivity activity = start("game", null, false);
        // A one-slot array lets the lambda store what it receives.
        Uri[][] chosen = new Uri[1][];
        ValueCallback<Uri[]> callback = uris -> chosen[0] = uris;
        // Only createIntent is used by SpinWebView; the other methods satisfy the abstract class.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() {
                return MODE_OPEN;
            }

            public String[] getAcceptTypes() {
                return new String[]{"image/*"};
            }

            public boolean isCaptureEnabled() {
                return false;
            }

            public CharSequence getTitle() {
                return null;
            }

            public String getFilenameHint() {
                return null;
            }

            public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            }
        };
        assertTrue(page(activity).getWebChromeClient().onShowFileChooser(activity.webController.getView(), callback, params));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2, started.requestCode);
        Uri file = Uri.parse("content://files/1");
        // receiveResult delivers the result to the screen as Android would; the page's callback
        // then holds the chosen file.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, chosen[0]);
    }
}
