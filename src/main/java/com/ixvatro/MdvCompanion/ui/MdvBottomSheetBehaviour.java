package com.ixvatro.MdvCompanion.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Bottom-sheet behaviour of the route screens: the support BottomSheetBehavior (which it drives
 * underneath, since its setState/getState are final) plus a switch for user dragging, an anchor
 * (half-expanded, state 6) and a state report for every setState.
 * States: 3 expanded, 4 collapsed, 5 hidden, 6 half-expanded.
 */
public class MdvBottomSheetBehaviour<V extends View> extends CoordinatorLayout.Behavior<V> {

    /** Receives the sheet's state changes and slides. */
    public interface BottomSheetCallback {
        void onStateChanged(View bottomSheet, int newState);

        void onSlide(View bottomSheet, float slideOffset);
    }

    private final BottomSheetBehavior<V> sheet = new BottomSheetBehavior<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BottomSheetCallback callback;
    private View sheetView;
    private boolean laidOut;
    private boolean allowUserDragging = true;

    public MdvBottomSheetBehaviour() {
        sheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                report(bottomSheet, newState, false);
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
                if (callback != null) {
                    callback.onSlide(bottomSheet, slideOffset);
                }
            }
        });
    }

    /** The behaviour on the view's CoordinatorLayout.LayoutParams; one is set there when missing. */
    @SuppressWarnings("unchecked")
    public static <V extends View> MdvBottomSheetBehaviour<V> from(V view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!(params instanceof CoordinatorLayout.LayoutParams)) {
            throw new IllegalArgumentException("The view is not a child of CoordinatorLayout");
        }
        CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) params;
        if (!(lp.getBehavior() instanceof MdvBottomSheetBehaviour)) {
            lp.setBehavior(new MdvBottomSheetBehaviour<V>());
            view.requestLayout();
        }
        MdvBottomSheetBehaviour<V> behaviour = (MdvBottomSheetBehaviour<V>) lp.getBehavior();
        behaviour.sheetView = view;
        return behaviour;
    }

    public void setBottomSheetCallback(BottomSheetCallback callback) {
        this.callback = callback;
    }

    /** When false, touches on the sheet are left alone, so the user cannot drag it. */
    public void setAllowUserDragging(boolean allowUserDragging) {
        this.allowUserDragging = allowUserDragging;
    }

    /** With the anchor, the sheet also rests half-expanded (state 6). */
    public void setAnchorEnabled(boolean anchorEnabled) {
        sheet.setFitToContents(!anchorEnabled);
    }

    public void setHideable(boolean hideable) {
        sheet.setHideable(hideable);
    }

    public void setPeekHeight(int peekHeight) {
        sheet.setPeekHeight(peekHeight);
    }

    public int getState() {
        return sheet.getState();
    }

    /**
     * Moves the sheet to the state. The callback always hears of it, also when the sheet is
     * already in that state or not laid out yet (the support behaviour stays silent then).
     * Reports are posted, so they arrive after the caller's code has run.
     */
    public void setState(int state) {
        int before = sheet.getState();
        sheet.setState(state);
        if ((before == state || !laidOut) && sheet.getState() == state && sheetView != null) {
            report(sheetView, state, true);
        }
    }

    private void report(final View bottomSheet, final int state, final boolean onlyIfCurrent) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null && (!onlyIfCurrent || sheet.getState() == state)) {
                    callback.onStateChanged(bottomSheet, state);
                }
            }
        });
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, V child, int layoutDirection) {
        sheetView = child;
        boolean result = sheet.onLayoutChild(parent, child, layoutDirection);
        laidOut = true;
        return result;
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        return allowUserDragging && sheet.onInterceptTouchEvent(parent, child, event);
    }

    @Override
    public boolean onTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        return allowUserDragging && sheet.onTouchEvent(parent, child, event);
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout parent, V child, View directTarget, View target, int axes, int type) {
        return allowUserDragging && sheet.onStartNestedScroll(parent, child, directTarget, target, axes, type);
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout parent, V child, View target, int dx, int dy, int[] consumed, int type) {
        sheet.onNestedPreScroll(parent, child, target, dx, dy, consumed, type);
    }

    @Override
    public void onStopNestedScroll(CoordinatorLayout parent, V child, View target, int type) {
        sheet.onStopNestedScroll(parent, child, target, type);
    }

    @Override
    public boolean onNestedPreFling(CoordinatorLayout parent, V child, View target, float velocityX, float velocityY) {
        return sheet.onNestedPreFling(parent, child, target, velocityX, velocityY);
    }

    @Override
    public Parcelable onSaveInstanceState(CoordinatorLayout parent, V child) {
        return sheet.onSaveInstanceState(parent, child);
    }

    @Override
    public void onRestoreInstanceState(CoordinatorLayout parent, V child, Parcelable state) {
        sheet.onRestoreInstanceState(parent, child, state);
    }
}
