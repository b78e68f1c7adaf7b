package com.safedk.android.utils;

import android.util.Log;

/** Plain stand-in for SafeDK's logger: the message is logged under the tag SafeDK. */
public class Logger {
    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
