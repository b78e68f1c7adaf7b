/*
 * Robolectric tests of XMilesNativeAdLoader on a plain activity. They cover the hidden container
 * it adds, the ad load it posts, retries with doubling delays after a failure, show, hide and
 * click, and the events it tracks. Tracked events are read back from log lines under the
 * SceneAdSdk tag, and load attempts from lines under the loader's own tag. The scene ad service is
 * registered in setUp with the activity's application before any loader is made, and idle is
 * called wherever a posted load must run.
 */
package com.unity3d.player.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.xmiles.sceneadsdk.base.services.IModuleSceneAdService;
import com.xmiles.sceneadsdk.base.services.ModuleService;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class XMilesNativeAdLoaderTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Registered before each test's loader, which needs the service when it is made.
        ModuleService.register(IModuleSceneAdService.class, activity::getApplication);
    }

    private static void idle() {
        // Runs only work that is due now; the delayed retries need idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> tracked(String event) {
        // Tracked messages are an event name, a space and a JSON body. This keeps those of one
        // event, for example "Shark_ad_impression {...}" for Shark_ad_impression, and the tests
        // match JSON fragments within them.
        return ShadowLog.getLogsForTag("SceneAdSdk").stream()
                .map(log -> log.msg).filter(msg -> msg.startsWith(event + " ")).collect(Collectors.toList());
    }

    private FrameLayout container() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The loader adds its container to the content view last, so it is the last child.
        return (FrameLayout) content.getChildAt(content.getChildCount() - 1);
    }

    private XMilesNativeAdLoader loaded() {
        // A non-empty unit id, which fills; an empty one fails, as the retry test shows.
        XMilesNativeAdLoader loader = new XMilesNativeAdLoader(activity, "unit-1");
        idle();
        return loader;
    }

    @Test
    public void createAddsHiddenContainerAndStartsSession() {
        XMilesNativeAdLoader loader = new XMilesNativeAdLoader(activity, "unit-1");
        FrameLayout container = container();
        // Added at once: invisible, white and 150 dp high via the loader's dip2px, with a
        // 32-character lowercase hex session id.
        assertEquals(View.INVISIBLE, container.getVisibility());
        assertEquals(Color.WHITE, ((ColorDrawable) container.getBackground()).getColor());
        assertEquals(XMilesNativeAdLoader.dip2px(activity, 150), container.getLayoutParams().height);
        assertTrue(loader.getSessionId().matches("[0-9a-f]{32}"));
        // The ad view arrives only when the posted load runs on idle.
        assertEquals(0, container.getChildCount());
        idle();
        assertEquals(1, container.getChildCount());
    }

    @Test
    public void loadedAdFillsContainerAndTracksFill() {
        XMilesNativeAdLoader loader = loaded();
        // The filled ad is a native ad view.
        assertTrue(container().getChildAt(0) instanceof MaxNativeAdView);
        List<String> fills = tracked("Shark_ad_unit_request");
        assertEquals(1, fills.size());
        assertTrue(fills.get(0).contains("\"fill_count\":1"));
        assertTrue(fills.get(0).contains("\"session_id\":\"" + loader.getSessionId() + "\""));
        assertTrue(fills.get(0).contains("\"adpos_id\":\"unit-1\""));
        // One fill event with fill_count 1, this loader's session id and the unit as adpos_id,
        // plus one ad source request.
        assertEquals(1, tracked("Shark_ad_source_request").size());
    }

    @Test
    public void failedLoadRetriesThreeTimesWithDoublingDelayThenTracksError() {
        // An empty unit id, so every load fails; idle runs the first attempt.
        new XMilesNativeAdLoader(activity, "");
        idle();
        // The waits before retries one to three, each double the last.
        long[] delays = {2000, 4000, 8000};
        for (int i = 0; i < delays.length; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delays[i] - 1));
            // The log under the loader's tag counts attempts. For example, when i is 1 the test
            // idles 3999 ms after the first retry and still sees 2; 1 ms more runs the second
            // retry.
            assertEquals(i + 1, ShadowLog.getLogsForTag("XMilesNativeAdLoader:").size());
            assertTrue(tracked("Shark_ad_unit_request").isEmpty());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        }
        // The initial attempt plus three retries; five more minutes run no fifth attempt.
        assertEquals(4, ShadowLog.getLogsForTag("XMilesNativeAdLoader:").size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals(4, ShadowLog.getLogsForTag("XMilesNativeAdLoader:").size());
        List<String> errors = tracked("Shark_ad_unit_request");
        // Only after the retries run out is a single error tracked, with wrong_code 204, the
        // loader's detail and fill_count 0.
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).contains("\"wrong_code\":204"));
        assertTrue(errors.get(0).contains("\"wrong_detail\":\"No fill for an empty ad unit id\""));
        assertTrue(errors.get(0).contains("\"fill_count\":0"));
    }

    @Test
    public void showAdTracksOneImpressionPerPage() {
        XMilesNativeAdLoader loader = loaded();
        assertTrue(loader.showAd("home"));
        // A second show on the same page tracks no second impression.
        assertTrue(loader.showAd("home"));
        assertEquals(View.VISIBLE, container().getVisibility());
        assertEquals(1, tracked("Shark_ad_impression").size());
        assertTrue(tracked("Shark_ad_impression").get(0).contains("\"scene\":\"home\""));
        // A new page tracks one more impression.
        loader.showAd("shop");
        assertEquals(2, tracked("Shark_ad_impression").size());
    }

    @Test
    public void showAdWithoutAdReturnsFalse() {
        XMilesNativeAdLoader loader = new XMilesNativeAdLoader(activity, "unit-1");
        // No idle, so no ad yet: showAd fails, the container stays invisible and nothing is
        // tracked.
        assertFalse(loader.showAd("home"));
        assertEquals(View.INVISIBLE, container().getVisibility());
        assertTrue(tracked("Shark_ad_impression").isEmpty());
    }

    @Test
    public void hideAdAfterImpressionClosesDestroysAndLoadsAgain() {
        XMilesNativeAdLoader loader = loaded();
        loader.showAd("home");
        // After an impression, hiding with true tracks a close and drops the ad, so showAd fails
        // until the reload.
        loader.hideAd(true);
        assertEquals(View.INVISIBLE, container().getVisibility());
        assertEquals(1, tracked("Shark_ad_close").size());
        assertFalse(loader.showAd("home"));
        // The reload was posted; idle runs it, tracking a second fill, and the new ad counts a
        // fresh impression on the same page.
        idle();
        assertEquals(2, tracked("Shark_ad_unit_request").size());
        assertTrue(loader.showAd("home"));
        assertEquals(2, tracked("Shark_ad_impression").size());
    }

    @Test
    public void hideAdWithoutImpressionOrAutoLoadKeepsAd() {
        XMilesNativeAdLoader loader = loaded();
        // hideAd(true) before any impression, and hideAd(false) after one, both keep the ad: no
        // close, no reload, and showAd still succeeds.
        loader.hideAd(true);
        loader.showAd("home");
        loader.hideAd(false);
        idle();
        assertEquals(View.INVISIBLE, container().getVisibility());
        assertTrue(tracked("Shark_ad_close").isEmpty());
        assertEquals(1, tracked("Shark_ad_unit_request").size());
        assertTrue(loader.showAd("home"));
    }

    @Test
    public void adClickIsTracked() {
        loaded();
        // A click on the ad view tracks one click event.
        container().getChildAt(0).performClick();
        assertEquals(1, tracked("Shark_ad_click").size());
    }

    @Test
    public void newSessionIdIsFreshMd5Hex() {
        String first = XMilesNativeAdLoader.newSessionId();
        assertTrue(first.matches("[0-9a-f]{32}"));
        // Each call gives a new 32-character lowercase hex id.
        assertNotEquals(first, XMilesNativeAdLoader.newSessionId());
    }
}
