package com.ixvatro.MdvCompanion.customizer;

import android.content.Context;
import android.graphics.Bitmap;

import com.ixvatro.efa.basic.Odv;

/**
 * Draws map icons for shared-vehicle ("veloc") points.
 */
public interface MapIconCustomizer {
    /** The icon, or null to fall back to the named drawables. */
    Bitmap generateVelocIcon(Odv odv, Context context);
}
