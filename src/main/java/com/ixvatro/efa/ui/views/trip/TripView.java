package com.ixvatro.efa.ui.views.trip;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;

/**
 * Summary of a trip from the given layout: departure - arrival (real time where known), duration,
 * the lines of its vehicle legs ("Footpath" for a walk-only trip) and the number of changes.
 */
public class TripView extends LinearLayout {

    /** Line names longer than this are cut to it; 0 or less keeps them whole. */
    public static int MAX_MOT_DESCRIPTION_LENGTH = 6;

    private final TextView timesView;
    private final TextView durationView;
    private final TextView linesView;
    private final TextView changesView;

    public TripView(Context context, int layoutRes) {
        super(context);
        inflate(context, layoutRes, this);
        timesView = findViewById(R.id.trip_view_times);
        durationView = findViewById(R.id.trip_view_duration);
        linesView = findViewById(R.id.trip_view_lines);
        changesView = findViewById(R.id.trip_view_changes);
    }

    public void setTrip(Trip trip) {
        String format = getContext().getString(R.string.timeformat);
        long departure = time(trip.getOrigin());
        long arrival = time(trip.getDestination());
        timesView.setText(DateTimeHelper.getTimeString(departure, format) + " - " + DateTimeHelper.getTimeString(arrival, format));
        durationView.setText(DateTimeHelper.getDurationString(departure, arrival, false));

        StringBuilder lines = new StringBuilder();
        int vehicles = 0;
        int staySeated = 0;
        for (PartialTrip pt : trip.getPartialTrips()) {
            if (pt.getMot() == 97) {
                staySeated++;
            } else if (!pt.isIndividualTransport() && pt.getMot() != 98) {
                vehicles++;
                lines.append(lines.length() > 0 ? " > " : "").append(lineName(pt));
            }
        }
        linesView.setText(lines.length() > 0 ? lines.toString() : I18n.get("Footpath"));
        int changes = Math.max(0, vehicles - 1 - staySeated);
        changesView.setText(I18n.get(changes == 1 ? "TripView.OneChange" : "TripView.Changes").replace("<n>", String.valueOf(changes)));
    }

    private static long time(Odv odv) {
        return odv.getRealTime() != -1 ? odv.getRealTime() : odv.getPlannedTime();
    }

    /** The leg's line number (else its name, else its mot), cut to MAX_MOT_DESCRIPTION_LENGTH. */
    private static String lineName(PartialTrip pt) {
        Line line = pt.getLine();
        String name = line == null ? null : line.getNumber() != null && line.getNumber().length() > 0 ? line.getNumber() : line.getName();
        if (name == null) {
            name = I18n.get("Mot_" + pt.getMot());
        }
        if (MAX_MOT_DESCRIPTION_LENGTH > 0 && name.length() > MAX_MOT_DESCRIPTION_LENGTH) {
            name = name.substring(0, MAX_MOT_DESCRIPTION_LENGTH);
        }
        return name;
    }
}
