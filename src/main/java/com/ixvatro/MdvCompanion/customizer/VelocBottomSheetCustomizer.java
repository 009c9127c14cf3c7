package com.ixvatro.MdvCompanion.customizer;

import android.widget.LinearLayout;

import com.ixvatro.efa.basic.Odv;

/**
 * Fills the point-sheet header for a shared-vehicle ("veloc") point.
 */
public interface VelocBottomSheetCustomizer {
    void customizeHeader(LinearLayout odvBottomSheetView, Odv odv);
}
