/*
 * A Robolectric walk-through of both hosts that prints results rather than asserting them. First a
 * plain activity registers the scene ad service, makes an XMilesNativeAdLoader, lets its posted
 * load run and shows it, printing the result and the tracked events. Then the app sets its Config
 * and report listener and starts WebActivity from an intent, printing the page the web view
 * loaded. SpinConfig's config and ErrorReporter's listener are static, so what this sets stays for
 * later tests in the same process.
 */
package com.jalvivik.ok.gp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.jalvivik.ok.gp.activity.WebActivity;
import com.jalvivik.ok.gp.model.Config;
import com.jalvivik.ok.gp.model.Placement;
import com.jalvivik.ok.gp.utils.Error;
import com.jalvivik.ok.gp.utils.ErrorReporter;
import com.jalvivik.ok.gp.utils.SpinConfig;
import com.unity3d.player.utils.XMilesNativeAdLoader;
import com.xmiles.sceneadsdk.base.services.IModuleSceneAdService;
import com.xmiles.sceneadsdk.base.services.ModuleService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The hosts' part, run with mvn -q test -Dtest=HostExample: the Unity game's calls, then the app's. */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void run() {
        // As the Unity game: its player activity, the scene SDK service it registers at start-up, the helper.
        Activity player = Robolectric.buildActivity(Activity.class).setup().get();
        // The service must be registered before the loader is made, as XMilesNativeAdLoaderTest's
        // setUp also does.
        ModuleService.register(IModuleSceneAdService.class, player::getApplication);
        XMilesNativeAdLoader loader = new XMilesNativeAdLoader(player, "example-native-unit");
        // Runs the load the loader posted, so an ad is in place before showAd.
        shadowOf(Looper.getMainLooper()).idle();
        // showAd returns true only when an ad has loaded, as showAdWithoutAdReturnsFalse shows.
        System.out.println("showAd(\"home\") returned " + loader.showAd("home"));
        // Tracked events are logged under the SceneAdSdk tag, which ShadowLog keeps for reading
        // back.
        ShadowLog.getLogsForTag("SceneAdSdk").forEach(log -> System.out.println("tracked: " + log.msg));

        // As the app: its config with one placement, a report listener, and the screen as Android starts it.
        SpinConfig.Singleton.config = new Config();
        // Model 1 makes it an offer wall, so showing it reports through onOfferWallShown.
        SpinConfig.Singleton.config.getPlacementMap().put("offer-wall", new Placement(1, true, 0, "https://example.com/wall"));
        // Set before the screen starts, because ErrorReporter drops reports made while no listener
        // is set.
        ErrorReporter.setListener(new ErrorReporter.Listener() {
            public void onOfferWallShown(String id) {
                System.out.println("report: offer wall shown " + id);
            }

            public void onInteractiveShown(String id) {
                System.out.println("report: interactive shown " + id);
            }

            public void onOfferWallError(String id, Error error) {
                System.out.println("report: offer wall error " + id + " " + error.getCode() + " " + error.getMessage());
            }

            public void onInteractiveError(String id, Error error) {
                System.out.println("report: interactive error " + id + " " + error.getCode() + " " + error.getMessage());
            }
        });
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra("PlacementId", "offer-wall").putExtra("newWv", false);
        // setup runs create, start and resume, so the placement's page has been requested by the
        // time get returns.
        WebActivity screen = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        ViewGroup content = screen.findViewById(android.R.id.content);
        // Relies on the screen's layout: the content view's first child is the container, whose
        // first child is the web view.
        WebView page = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        System.out.println("web view loaded " + shadowOf(page).getLastLoadedUrl());
    }
}
