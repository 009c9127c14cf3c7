package com.ixvatro.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

/**
 * Looks up drawables by resource name and renders them as bitmaps.
 */
public final class ImageHelper {

    private static final int LINE_ICON_SIZE = 48;

    private ImageHelper() {
    }

    /** The drawable resource id for a name, 0 when there is none. */
    public static int getDrawableId(Context context, String name) {
        if (context == null || name == null) {
            return 0;
        }
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /** The named drawable rendered into a bitmap; null when there is no such drawable. */
    public static Bitmap getBitmap(Context context, String name) {
        int id = getDrawableId(context, name);
        if (id == 0) {
            return null;
        }
        Drawable d = ContextCompat.getDrawable(context, id);
        if (d == null) {
            return null;
        }
        int w = Math.max(1, d.getIntrinsicWidth()), h = Math.max(1, d.getIntrinsicHeight());
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        d.setBounds(0, 0, w, h);
        d.draw(canvas);
        return bmp;
    }

    /**
     * Icon of a line: the drawable "mot_&lt;motType&gt;" if present, else a plain square in a colour
     * per means of transport (rail blue, bus grey, others red); null without a context.
     */
    public static Bitmap getLineIcon(Context context, String lineName, String net, int motType) {
        if (context == null) {
            return null;
        }
        Bitmap b = getBitmap(context, "mot_" + motType);
        if (b != null) {
            return b;
        }
        b = Bitmap.createBitmap(LINE_ICON_SIZE, LINE_ICON_SIZE, Bitmap.Config.ARGB_8888);
        b.eraseColor(motType == 0 ? Color.rgb(0x00, 0x5d, 0xaa) : motType == 3 ? Color.rgb(0x56, 0x5a, 0x5c) : Color.rgb(0xc6, 0x0c, 0x30));
        return b;
    }
}
