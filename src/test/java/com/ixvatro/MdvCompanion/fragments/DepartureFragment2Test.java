/*
 * Drives a departures search for "Union" with the clock fixed at 8:00 Chicago time, then picks the
 * first stop it finds. The test checks the search results, the stop history, the stop header and
 * the departures list. It ends by tapping the first departure, which opens its details.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.R;
import com.ixvatro.StandIns;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ui.views.departure.DepartureView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Departures driven as a user does: search a stop, its departures are listed, one opens its details. */
@RunWith(RobolectricTestRunner.class)
public class DepartureFragment2Test extends StandIns {

    @Test
    public void aSearchedStopListsItsDeparturesAndOneOpensItsDetails() throws Exception {
        activity = startApp();
        GlobalDataManager.getInstance().saveGlobalValue("DateTime", chicago(8, 0));
        ListView found = searchDeparturesStop("Union");
        // Item 0 is always the current-location entry; real stops start at index 1.
        assertEquals(I18n.get("CurrentLocation"), found.getAdapter().getItem(0));
        assertEquals("Chicago, Union Junction Pl. 2", found.getAdapter().getItem(1));
        found.performItemClick(null, 1, 1);

        assertTrue(page() instanceof DepartureFragment2);
        // The chosen stop is put first in the history, stored without the platform.
        assertEquals("Union Junction", ProfileManager.getInstance().getLastOdvs().get(0).getNameWithoutPlatform());
        TextView stop = (TextView) page().getView().findViewById(R.id.departures_stop);
        // The header shows the city and the stop without the platform, though the result said "Pl.
        // 2".
        assertEquals("Chicago, Union Junction", stop.getText().toString());
        final RecyclerView list = (RecyclerView) page().getView().findViewById(R.id.departures_list);
        await(() -> list.getChildCount() > 0);
        Departure first = ((DepartureView) list.getChildAt(0)).getDeparture();
        // 1003 is the platform chosen in the search, so departures come from that exact point.
        assertEquals("1003", first.getDeparturePoint().getID());
        assertTrue(first.getPlannedDepartureTime() >= chicago(8, 0));

        list.getChildAt(0).performClick();
        assertTrue(page() instanceof DetailsFragment);
        // Details read the tapped departure from the global "Departure" value, so the same object
        // must be stored there.
        assertEquals(first, GlobalDataManager.getInstance().getGlobalValue("Departure"));
    }
}
