/*
 * Copies the global value "Tickets" into a list, empty when it is unset, and shows each ticket in
 * a two-line row with its name above its formatted fare. It sums all fares into the total line,
 * which carries the first ticket's currency, and an empty list shows the "Tickets.None" text
 * instead of a total.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Ticket;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

/**
 * Lower page listing the tickets of the global value "Tickets" (name and fare) and their total.
 */
public class MentzTicketListFragment extends MdvFragment {

    public MentzTicketListFragment(MdvFragment.AppFragmentController appFragmentController) {
        super(appFragmentController, "tickets", "Tickets");
    }

    @Override
    @SuppressWarnings("unchecked")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_ticket_list, container, false);
        Collection<Ticket> value = (Collection<Ticket>) GlobalDataManager.getInstance().getGlobalValue("Tickets");
        // A new list built from the stored collection, so the adapter and the sum use the same
        // entries; a missing value gives an empty list.
        ArrayList<Ticket> tickets = value != null ? new ArrayList<Ticket>(value) : new ArrayList<Ticket>();

        ((ListView) rootView.findViewById(R.id.ticket_list)).setAdapter(new ArrayAdapter<Ticket>(getContext(),
                android.R.layout.simple_list_item_2, android.R.id.text1, tickets) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The base adapter creates or reuses the simple_list_item_2 row and writes the
                // item's toString into text1; both texts are then set below.
                View row = super.getView(position, convertView, parent);
                Ticket ticket = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(ticket.getName());
                ((TextView) row.findViewById(android.R.id.text2)).setText(fare(ticket.getFare(), ticket.getCurrency()));
                return row;
            }
        });

        // Fares are added as doubles; e.g. 2.5 and 1.2 give 3.7, shown as "3.70".
        double total = 0;
        for (Ticket ticket : tickets) {
            total += ticket.getFare();
        }
        ((TextView) rootView.findViewById(R.id.ticket_total)).setText(tickets.isEmpty() ? I18n.get("Tickets.None")
                : I18n.get("Tickets.Total") + ": " + fare(total, tickets.get(0).getCurrency()));
        return rootView;
    }

    /** "2.50 USD" */
    private static String fare(double fare, String currency) {
        // Locale.US keeps a dot as decimal separator on every device; fare(3, null) gives "3.00"
        // with no currency.
        return String.format(Locale.US, "%.2f", fare) + (currency != null ? " " + currency : "");
    }
}
