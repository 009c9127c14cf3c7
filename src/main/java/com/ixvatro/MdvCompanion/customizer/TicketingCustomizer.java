/*
 * The app implements this to decide whether a trip shows tickets, pick its main ticket, open
 * ticketing from an activity, and fill a trip's ticket summary layout with show and buy click
 * handlers.
 */
package com.ixvatro.MdvCompanion.customizer;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;

/**
 * App-specific ticket display and purchase for trips.
 */
public interface TicketingCustomizer {
    boolean shouldShowTickets(Trip trip);

    Ticket getMostImportantTicket(Trip trip);

    void showTicketing(Activity activity);

    boolean fillTicketSummaryViewForTrip(Context context, Trip trip, LinearLayout ticketLayout,
                                         View.OnClickListener onShowTickets, View.OnClickListener onBuy);
}
