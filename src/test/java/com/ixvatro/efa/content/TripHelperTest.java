package com.ixvatro.efa.content;

import com.ixvatro.StandIns;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.profile.ProfileManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Trips through TripHelper against the trip-planning stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TripHelperTest extends StandIns {

    /**
     * Eight o'clock on the fixed Chicago service day, used as the requested time; it is computed
     * once for the class.
     */
    private static final long EIGHT = chicago(8, 0);

    private final TripRecorder recorder = new TripRecorder();
    /**
     * This is the same list object as the recorder's, so delivered trips show up here, and it is
     * never cleared between requests.
     */
    private final List<Trip> trips = recorder.trips;
    private TripHelper helper;

    @Before
    public void setUpApp() {
        initApp();
        helper = new TripHelper(null, recorder);
    }

    /** Northgate (Amber Line only) to Lakefront (bus 42 only): one change at Union Junction. */
    @Test
    public void tripBetweenTwoLinesHasItsChangeFaresAndRoute() throws Exception {
        helper.requestTrips(stop("1001"), stop("1009"), null, 0, EIGHT, false, null);
        // Code 0 is what a successful request finishes with in these tests.
        assertEquals(0, recorder.await());
        Trip trip = trips.get(0);
        assertTrue(trip.getPlannedDepartureStamp() >= EIGHT);
        assertEquals(2, trip.getPartialTripCount());
        PartialTrip first = trip.getPartialTrip(0);
        PartialTrip second = trip.getPartialTrip(1);
        assertEquals("Amber", first.getLine().getNumber());
        assertEquals("42", second.getLine().getNumber());
        assertEquals("Union Junction", first.getDestination().getNameWithoutPlatform());
        // The change must happen at one stop: the first leg ends where the second starts, and the
        // second leaves no earlier than the first arrives.
        assertTrue(first.getDestination().equalsForEFA(second.getOrigin()));
        assertTrue(second.getOrigin().getPlannedTime() >= first.getDestination().getPlannedTime());
        double fares = 0;
        for (Ticket t : trip.getTickets()) {
            fares += t.getFare();
        }
        // The fares of all tickets must add up to 4.75, compared with a tolerance of 0.001 because
        // the sum is floating point.
        assertEquals(4.75, fares, 0.001);
        assertEquals("Elm Terrace", first.getPassedStops().get(0).getNameWithoutPlatform());
        assertTrue(first.getRoute().getPoints().size() >= 3);
        assertTrue(trip.getRouteLength() > 0);
    }

    @Test
    public void viaAndDwellTimeAreHonoured() throws Exception {
        // Via stop 1008 with a dwell of 10, checked below as at least 10 * 60000 = 600000 ms
        // between arriving there and leaving again.
        helper.requestTrips(stop("1001"), stop("1005"), stop("1008"), 10, EIGHT, false, null);
        assertEquals(0, recorder.await());
        Trip trip = trips.get(0);
        boolean viaMarket = false;
        // Only change points are inspected: the loop stops before the last leg, whose destination
        // is the end of the trip.
        for (int i = 0; i + 1 < trip.getPartialTripCount(); i++) {
            Odv at = trip.getPartialTrip(i).getDestination();
            if ("1008".equals(at.getID())) {
                viaMarket = true;
                assertTrue(trip.getPartialTrip(i + 1).getOrigin().getPlannedTime() - at.getPlannedTime() >= 10 * 60000L);
            }
        }
        assertTrue(viaMarket);
    }

    @Test
    public void settingsAndExcludedLineRestrictTheTrips() throws Exception {
        // With a value in the last argument, the request finishes with code 1 and delivers no
        // trip.
        helper.requestTrips(stop("1001"), stop("1009"), null, 0, EIGHT, false, "ccg:42:B:H");
        assertEquals(1, recorder.await());
        assertTrue(trips.isEmpty());

        // The later requests reuse the recorder; await has reset its finished code, so each wait
        // sees only its own request's outcome.
        ProfileManager.getInstance().setMaxChanges(0);
        helper.requestTrips(stop("1001"), stop("1009"), null, 0, EIGHT, false, null);
        assertEquals(1, recorder.await());

        ProfileManager.getInstance().setMaxChanges(-1);
        ProfileManager.getInstance().setMotEnabled(3, false);
        helper.requestTrips(stop("1006"), stop("1003"), null, 0, EIGHT, false, null);
        assertEquals(1, recorder.await());
        // The profile settings changed above must show up in the changed-settings text.
        assertFalse(ProfileManager.getInstance().getChangedSettingsText().isEmpty());
    }
}
