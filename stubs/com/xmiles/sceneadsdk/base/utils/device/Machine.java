package com.xmiles.sceneadsdk.base.utils.device;

import android.content.Context;
import android.provider.Settings;

/** Plain stand-in for the scene ad SDK's device helper. */
public class Machine {
    public static String getDeviceAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
