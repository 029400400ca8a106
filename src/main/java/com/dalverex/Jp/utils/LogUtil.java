/*
 * Logs under one tag: w as a warning, k at debug level.
 */
package com.dalverex.Jp.utils;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "dalverex_sdk";

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void k(String msg) {
        Log.d(TAG, msg);
    }
}
