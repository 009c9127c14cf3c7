/*
 * Shows one departure in an inflated layout. setDeparture fills every field at once and reads
 * showStopName as it stands at that moment, so setShowStopName must be called first to take
 * effect. setDistance works on its own and may be called before or after.
 */
package com.ixvatro.efa.ui.views.departure;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Odv;

/**
 * One departure from the given layout: planned time with the delay ("+2"), line, towards, platform
 * (or stop name and platform), and optionally the distance to the stop. A cancelled departure
 * has its time struck through.
 */
public class DepartureView extends LinearLayout {

    private final TextView timeView;
    private final TextView delayView;
    private final TextView lineView;
    private final TextView towardsView;
    private final TextView platformView;
    private final TextView distanceView;
    /**
     * Kept for getDeparture, so a caller can tell which departure this row shows.
     */
    private Departure departure;
    private boolean showStopName;

    public DepartureView(Context context, int layoutRes) {
        super(context);
        inflate(context, layoutRes, this);
        timeView = findViewById(R.id.departure_view_time);
        delayView = findViewById(R.id.departure_view_delay);
        lineView = findViewById(R.id.departure_view_line);
        towardsView = findViewById(R.id.departure_view_towards);
        platformView = findViewById(R.id.departure_view_platform);
        distanceView = findViewById(R.id.departure_view_distance);
    }

    public Departure getDeparture() {
        return departure;
    }

    public void setDeparture(Departure departure) {
        this.departure = departure;
        long planned = departure.getPlannedDepartureTime();
        timeView.setText(DateTimeHelper.getTimeString(planned, getContext().getString(R.string.timeformat)));
        // The strike-through flag is set or cleared explicitly, because paint flags persist from
        // an earlier setDeparture call.
        timeView.setPaintFlags(departure.isOutfall() ? timeView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG
                : timeView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);

        // Whole minutes, truncated toward zero: a realtime 150 s after the planned time gives
        // 150000 / 60000 = 2. A realtime of -1 means none and counts as 0.
        long delay = departure.getRealtimeDepartureTime() == -1 ? 0 : (departure.getRealtimeDepartureTime() - planned) / 60000;
        delayView.setText("+" + delay);
        // Only a positive delay is shown; on-time and early departures hide it.
        delayView.setVisibility(delay > 0 ? View.VISIBLE : View.GONE);

        String number = departure.getLine() != null ? departure.getLine().getNumber() : null;
        // Falls back to the line name when the departure has no line or the number is null or
        // empty.
        lineView.setText(number != null && number.length() > 0 ? number : departure.getLineName());
        towardsView.setText(departure.getTowardsText());

        Odv stop = departure.getDeparturePoint();
        String place = "";
        if (stop != null) {
            // With showStopName the stop's name is shown; otherwise its platform, or nothing if it
            // has none.
            place = showStopName ? stop.getName() : stop.getPlatform() != null ? stop.getPlatform() : "";
        }
        platformView.setText(place);
        // Hidden when there is no stop or the chosen text is empty.
        platformView.setVisibility(place.length() > 0 ? View.VISIBLE : View.GONE);
    }

    /** Stop name with platform (lists of several stops), else only the platform; used by the next setDeparture. */
    public void setShowStopName(boolean showStopName) {
        this.showStopName = showStopName;
    }

    /** Distance to the stop in meters; -1 hides it. */
    public void setDistance(int distance) {
        // The text is set even for -1; only the visibility keeps it off screen.
        distanceView.setText(distance + " " + I18n.get("Meters"));
        distanceView.setVisibility(distance >= 0 ? View.VISIBLE : View.GONE);
    }
}
