package com.ixvatro.MdvCompanion.fragments;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.R;
import com.ixvatro.StandIns;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Trip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Trips from the sidebar: places chosen in the search, trips listed, details opened, a line left out. */
@RunWith(RobolectricTestRunner.class)
public class TripFragmentTest extends StandIns {

    /** Picks a place as the search page does: saved as the global, then back. */
    void search(int field, String key, String id, String name) {
        // Tapping the field must open the suggestion page; the test stands in for the user's pick.
        page().getView().findViewById(field).performClick();
        assertTrue(page() instanceof OdvSuggestFragment2);
        Odv stop = stop(id);
        // The stop's name is replaced with the given short name, so the trip page shows that name.
        stop.setName(name);
        GlobalDataManager.getInstance().saveGlobalValue(key, stop);
        // Back returns to the trip page, which reads the saved global value.
        activity.onBackPressed();
    }

    /** Trips from Northgate to Lakefront at 8:00, listed. */
    ViewGroup tripsListed() throws Exception {
        activity = startApp();
        openSidebarItem(1);
        assertTrue(page() instanceof TripFragment);
        // The time is fixed before both places are chosen, so the search made after them uses
        // 8:00.
        GlobalDataManager.getInstance().saveGlobalValue("DateTime", chicago(8, 0));
        search(R.id.trip_origin, "Origin", "1001", "Northgate");
        search(R.id.trip_destination, "Destination", "1009", "Lakefront");
        ViewGroup list = (ViewGroup) page().getView().findViewById(R.id.trips_list);
        // The trip search is made once both places are set; the list fills without blocking.
        await(() -> list.getChildCount() > 0);
        return list;
    }

    @Test
    public void tripsAreListedOpenTheirDetailsAndLeaveOutAnExcludedLine() throws Exception {
        tripsListed().getChildAt(0).performClick();
        Trip trip = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
        // The first trip starts on a line whose id begins "ccg:AMB"; that line is excluded next.
        assertTrue(trip.getPartialTrip(0).getLine().getId().startsWith("ccg:AMB"));
        DetailsFragment details = (DetailsFragment) page();
        // Runs the row menu's command directly on the first event, as a menu choice would.
        details.handleTripEventCommand(DetailsFragmentTest.eventRows(details).get(0).getTripEvent(), "CalculateTripWithoutLine");

        // The answer comes back without blocking; the error shows up as an AlertDialog.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(page() instanceof TripFragment);
        // The page goes back to the trip list and leaves no "ExcludedLine" global behind.
        assertFalse(GlobalDataManager.getInstance().hasGlobalValue("ExcludedLine"));
        assertEquals(activity.getString(R.string.trips_error_none), ((TextView) error.findViewById(R.id.menu_dialog_description)).getText().toString());
        // "New" in the error dialog clears the search, including the stored origin.
        error.findViewById(R.id.menu_dialog_new).performClick();
        assertFalse(GlobalDataManager.getInstance().hasGlobalValue("Origin"));
    }

    /** Switching the date/time dialog to arrival alone asks again, for trips arriving by then. */
    @Test
    public void choosingArrivalRecalculatesTheTrips() throws Exception {
        ViewGroup list = tripsListed();
        // The first row is kept so the wait below can tell the recalculated list apart.
        View first = list.getChildAt(0);
        page().getView().findViewById(R.id.trip_date_time).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the arrival toggle changes; the time stays 8:00.
        dialog.findViewById(R.id.date_time_dialog_arrival).performClick();
        dialog.findViewById(R.id.date_time_dialog_done).performClick();
        // The test waits until the list has been rebuilt with a different first row.
        await(() -> list.getChildCount() > 0 && list.getChildAt(0) != first);
        list.getChildAt(0).performClick();
        Trip trip = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
        // With arrival chosen, the first trip must arrive no later than 8:00.
        assertTrue(trip.getPlannedArrivalStamp() <= chicago(8, 0));
    }
}
