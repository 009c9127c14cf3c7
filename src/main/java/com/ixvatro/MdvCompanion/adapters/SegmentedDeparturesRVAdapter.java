/*
 * Holds departures appended one at a time and binds each to a DepartureView row, in arrival order.
 * Each bind reads three settings: singleStop decides whether the stop name is shown, and
 * showDistance and origin decide whether a distance is shown. The setters only store values and do
 * not notify the list, so they affect rows bound afterwards. Clicks on a row go to one shared
 * listener, with the row's DepartureView as the view.
 */
package com.ixvatro.MdvCompanion.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.ixvatro.MdvCompanion.R;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.ui.views.departure.DepartureView;

import java.util.ArrayList;

/**
 * Departures of the point sheet as DepartureView rows, in the order they arrive (one simple list).
 * A click is passed on with the DepartureView as its view.
 */
public class SegmentedDeparturesRVAdapter extends RecyclerView.Adapter<SegmentedDeparturesRVAdapter.ViewHolder> {

    /**
     * Rows are only ever appended here; nothing removes or clears them, so DepartureFragment2
     * creates a new adapter for each load.
     */
    private final ArrayList<Departure> departures = new ArrayList<>();
    private Odv origin;
    private boolean showDistance;
    private boolean singleStop;
    private View.OnClickListener onClickListener;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final DepartureView departureView;

        ViewHolder(DepartureView departureView) {
            super(departureView);
            this.departureView = departureView;
        }
    }

    /**
     * Only the new last position is notified. For example, with 3 rows already, the new row is
     * inserted at position 3 and the existing rows are not rebound.
     */
    public void addToSimpleList(Departure departure) {
        departures.add(departure);
        notifyItemInserted(departures.size() - 1);
    }

    /** The place distances are measured from. */
    public void setOrigin(Odv origin) {
        this.origin = origin;
    }

    public void setShowDistance(boolean showDistance) {
        this.showDistance = showDistance;
    }

    /** All departures from one stop: rows show the platform only, not the stop's name. */
    public void setSingleStop(boolean singleStop) {
        this.singleStop = singleStop;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        DepartureView view = new DepartureView(parent.getContext(), R.layout.departure_view_row);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The field is read when the click happens, so a listener set after rows were created
        // still receives their clicks; while it is null, clicks are ignored.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickListener != null) {
                    onClickListener.onClick(v);
                }
            }
        });
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Departure departure = departures.get(position);
        Odv stop = departure.getDeparturePoint();
        // Row views are recycled, so every flag is set again on each bind rather than once when
        // the view is created.
        holder.departureView.setShowStopName(!singleStop);
        holder.departureView.setDeparture(departure);
        // A distance needs all of these: the flag is on, and both the origin and the departure's
        // stop are present with valid coordinates. For example, with showDistance true but a stop
        // that lacks coordinates, -1 is passed.
        boolean distanceKnown = showDistance && origin != null && origin.hasValidCoordinates() && stop != null && stop.hasValidCoordinates();
        holder.departureView.setDistance(distanceKnown ? origin.distanceTo(stop) : -1);
    }

    @Override
    public int getItemCount() {
        return departures.size();
    }
}
