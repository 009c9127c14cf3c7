package com.ixvatro.common.util;

import android.util.Log;

/**
 * Thin logging facade over android.util.Log.
 */
public final class MDVLogger {

    private MDVLogger() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
