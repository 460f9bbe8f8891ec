/*
 * Stand-in for the maker's core SDK logger: writes to the Android log.
 */
package com.quickblox.core.helper;

import android.util.Log;

public class Lo {

    private static final String TAG = "QBSDK";

    public static void g(Object message) {
        Log.d(TAG, String.valueOf(message));
    }
}
