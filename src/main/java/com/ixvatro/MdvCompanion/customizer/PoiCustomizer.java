package com.ixvatro.MdvCompanion.customizer;

import android.content.Context;
import android.widget.LinearLayout;

import com.ixvatro.efa.basic.Odv;

/**
 * Fills the point sheet for a point of interest.
 */
public interface PoiCustomizer {
    /** Returns whether the sheet needs the handler height (opens half-expanded). */
    boolean showPoiSheet(Context context, Odv odv, LinearLayout odvBottomSheetView,
                         LinearLayout bottomSheetContentLayout, LinearLayout bottomSheetHeaderLayout);
}
