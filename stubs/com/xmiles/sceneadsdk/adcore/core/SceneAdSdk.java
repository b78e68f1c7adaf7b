package com.xmiles.sceneadsdk.adcore.core;

import android.util.Log;

import org.json.JSONObject;

/** Plain stand-in for the scene ad SDK's analytics: each tracked event is logged under the tag SceneAdSdk. */
public class SceneAdSdk {
    public static void track(String event, JSONObject properties) {
        Log.i("SceneAdSdk", event + " " + properties);
    }
}
