package com.ixvatro.common.ui.views.tripevent;

import com.ixvatro.efa.basic.TripEvent;

/**
 * The content of a trip event row; holds the listener for the row's three clickable parts
 * (see CompanionTripEventView).
 */
public class TripEventContentView {

    /** Clicks on a trip event row: its means-of-transport part, its time part, or the rest. */
    public interface TripEventViewClickListener {
        void motInstructionsClicked(TripEvent tripEvent);

        void progressViewClicked(TripEvent tripEvent);

        void eventDetailClicked(TripEvent tripEvent);
    }
}
