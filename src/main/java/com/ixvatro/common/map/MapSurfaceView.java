package com.ixvatro.common.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.RoutePoint;

import java.util.List;

/**
 * The map drawing of an {@link MdvMap}: its lines and point markers on a plain light background
 * (no tiles), plus tap, long-press and drag handling.
 */
public class MapSurfaceView extends View {

    /** A viewport (centre and zoom) for the next map to start with (global "MapStartViewPort"). */
    public static class MapViewPort extends MdvMapViewPort {
        public MapViewPort(Odv center, int zoom) {
            super(center, zoom);
        }
    }

    private static final int BACKGROUND = 0xFFF2EFE9;
    private static final int LINE = 0xFF1565C0;
    private static final int MARKER_BORDER = 0xFF424242;
    private static final int HIGHLIGHT = 0xFFD32F2F;
    private static final int GRAY_OVERLAY = 0x99808080;

    private final MdvMap map;
    private final GestureDetector gestures;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    final float density;
    private boolean dragging;

    MapSurfaceView(Context context, final MdvMap map) {
        super(context);
        this.map = map;
        density = getResources().getDisplayMetrics().density;
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                map.onTap(e.getX(), e.getY());
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                map.onLongPress(e.getX(), e.getY());
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                dragging = true;
                map.panBy(dx, dy);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = gestures.onTouchEvent(event);
        int action = event.getActionMasked();
        if (dragging && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            dragging = false;
            map.viewportChanged();
        }
        return handled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(BACKGROUND);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4 * density);
        paint.setColor(LINE);
        for (List<RoutePoint> line : map.getLines()) {
            path.reset();
            for (int i = 0; i < line.size(); i++) {
                float x = map.screenX(line.get(i).getX());
                float y = map.screenY(line.get(i).getY());
                if (i == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            canvas.drawPath(path, paint);
        }
        for (Odv odv : map.getPoints()) {
            boolean highlighted = map.isHighlighted(odv);
            float x = map.screenX(odv.getCoordX());
            float y = map.screenY(odv.getCoordY());
            float radius = (highlighted ? 10 : 6) * density;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(highlighted ? HIGHLIGHT : Color.WHITE);
            canvas.drawCircle(x, y, radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2 * density);
            paint.setColor(MARKER_BORDER);
            canvas.drawCircle(x, y, radius, paint);
        }
        if (map.grayBackground) {
            canvas.drawColor(GRAY_OVERLAY);
        }
    }
}
