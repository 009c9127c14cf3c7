package com.ixvatro.common.util.ui;

import android.content.Context;

/**
 * Small UI helpers (unit conversion).
 */
public final class UIHelper {

    private UIHelper() {
    }

    public static int convertDpToPixelAsInt(int dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
