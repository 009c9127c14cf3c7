package com.ixvatro.MdvCompanion.ui.tripevent;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.views.tripevent.TripEventContentView;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.TripEvent;

import java.text.DecimalFormat;
import java.util.Arrays;

/**
 * One row of the trip details list: time, what to do where, and the line (or footpath) of the
 * event. Its child events (passed stops, walk steps) are rows of their own that the owner shows
 * or hides; this row marks whether they are open. Clicks: the line part reports
 * motInstructionsClicked, the time part progressViewClicked, the rest eventDetailClicked.
 */
public class CompanionTripEventView extends LinearLayout {

    private static final int COLOR_DELAYED = Color.parseColor("#C62828");
    private static final int COLOR_ON_TIME = Color.parseColor("#2E7D32");

    private final TripEventContentView.TripEventViewClickListener listener;
    private final TextView timeView;
    private final TextView realtimeView;
    private final TextView textView;
    private final TextView motView;
    private TripEvent tripEvent;
    private boolean expandChildEvents;

    public CompanionTripEventView(Context context, TripEventContentView.TripEventViewClickListener listener) {
        super(context);
        this.listener = listener;
        inflate(context, R.layout.trip_event_view, this);
        timeView = findViewById(R.id.trip_event_time);
        realtimeView = findViewById(R.id.trip_event_realtime);
        textView = findViewById(R.id.trip_event_text);
        motView = findViewById(R.id.trip_event_mot);

        findViewById(R.id.trip_event_time_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tripEvent != null && listener != null) {
                    listener.progressViewClicked(tripEvent);
                }
            }
        });
        motView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tripEvent == null) {
                    return;
                }
                // The owner toggles the child rows; the mark follows it.
                if (tripEvent.hasChildEvents()) {
                    expandChildEvents = !expandChildEvents;
                    motView.setText(motText(tripEvent));
                }
                if (listener != null) {
                    listener.motInstructionsClicked(tripEvent);
                }
            }
        });
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tripEvent != null && listener != null) {
                    listener.eventDetailClicked(tripEvent);
                }
            }
        });
    }

    /** Whether the child rows start open (shown by the mark on the line part). */
    public void setExpandChildEvents(boolean expandChildEvents) {
        this.expandChildEvents = expandChildEvents;
        if (tripEvent != null) {
            motView.setText(motText(tripEvent));
        }
    }

    public TripEvent getTripEvent() {
        return tripEvent;
    }

    public void setTripEvent(TripEvent tripEvent) {
        this.tripEvent = tripEvent;
        String format = getContext().getString(R.string.timeformat);

        long planned = tripEvent.getPlannedTime() != -1 ? tripEvent.getPlannedTime() : tripEvent.getTime();
        timeView.setText(planned != -1 ? DateTimeHelper.getTimeString(planned, format) : "");
        realtimeView.setVisibility(View.GONE);
        if (tripEvent.isRealtimeMonitored() && planned != -1) {
            long delay = tripEvent.getTime() - planned;
            timeView.setTextColor(delay >= 60000 ? COLOR_DELAYED : COLOR_ON_TIME);
            if (Math.abs(delay) >= 60000) {
                realtimeView.setText(DateTimeHelper.getTimeString(tripEvent.getTime(), format));
                realtimeView.setTextColor(delay > 0 ? COLOR_DELAYED : COLOR_ON_TIME);
                realtimeView.setVisibility(View.VISIBLE);
            }
        }

        textView.setText(actionText(tripEvent));
        if (tripEvent.getParentEvent() != null) {
            textView.setTextColor(Color.GRAY);
        }

        String mot = motText(tripEvent);
        motView.setText(mot);
        motView.setVisibility(mot.length() > 0 ? View.VISIBLE : View.GONE);
    }

    /** "Board at Clark/Lake"; a walk step is its own text. */
    private String actionText(TripEvent ev) {
        if (ev.getAction() == TripEvent.Action.PLAIN_TEXT && ev.getAdditionalText() != null) {
            return ev.getAdditionalText();
        }
        return I18n.get("TripAction." + ev.getActionName()) + " " + ev.getLocationText();
    }

    /** The line and its direction, or the footpath; with the open/closed mark and child count. */
    private String motText(TripEvent ev) {
        String text = "";
        String childText = "";
        if (ev.getAction() == TripEvent.Action.ENTER_VEHICLE) {
            text = lineText(ev);
            if (ev.getTowardsText() != null) {
                text += " " + I18n.get("towards") + " " + ev.getTowardsText();
            }
            childText = I18n.get("TripEvent.Stops").replace("<n>", String.valueOf(ev.getChildEvents().size() + 1));
        } else if (ev.getAction() == TripEvent.Action.WALK) {
            text = walkText(ev);
            childText = I18n.get(ev.getChildEvents().size() == 1 ? "TripEvent.OneStep" : "TripEvent.Steps").replace("<n>", String.valueOf(ev.getChildEvents().size()));
        } else if (ev.getAction() == TripEvent.Action.CONNECTION_INFO_97) {
            text = (I18n.get("Mot_97") + " " + lineText(ev)).trim();
        }
        if (ev.hasChildEvents() && text.length() > 0) {
            text += "\n" + (expandChildEvents ? "\u25BE " : "\u25B8 ") + childText;
        }
        return text;
    }

    /** "Bus 22 Clark": the short name for the mots configured so, the mot name put in front. */
    private String lineText(TripEvent ev) {
        String[] shortMots = AppConfig.getInstance().TripEvents_ForceShortLineNameForMOTs;
        boolean useShort = shortMots != null && Arrays.asList(shortMots).contains(String.valueOf(ev.getMot()));
        String name = useShort || ev.getLongLineName() == null ? ev.getDisplayLineName() : ev.getLongLineName();
        String motKey = "Mot_" + ev.getMot();
        if (I18n.has(motKey) && !name.contains(I18n.get(motKey))) {
            name = I18n.get(motKey) + " " + name;
        }
        return name.trim();
    }

    /** "Footpath: 0.25 miles, 5 min" (miles when the unit of length is "ft", else meters). */
    private String walkText(TripEvent ev) {
        StringBuilder sb = new StringBuilder(I18n.get("Footpath"));
        if (ev.getDistance() > 0) {
            sb.append(": ");
            if ("ft".equals(AppConfig.getInstance().App_UnitOfLength)) {
                sb.append(new DecimalFormat("0.00").format(Math.max(0.01, ev.getDistance() * 3.2808399 / 5280.0))).append(" ").append(I18n.get("Miles"));
            } else {
                sb.append(ev.getDistance()).append(" ").append(I18n.get("Meters"));
            }
        }
        if (ev.getDuration() > 0) {
            sb.append(ev.getDistance() > 0 ? ", " : ": ").append(DateTimeHelper.getDurationString(ev.getDuration(), false));
        }
        return sb.toString();
    }
}
