package com.ixvatro.efa.http;

import com.ixvatro.StandIns;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.coord.CoordRequest;
import com.ixvatro.efa.http.linestop.LineStopsRequest;
import com.ixvatro.efa.http.point.StopFinderRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Each request kind through the app's request and helper classes against the trip-planning stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EfaRequestsTest extends StandIns {

    /**
     * One listener that ignores every outcome, shared by all requests; results are read from the
     * request objects after run returns.
     */
    static final IHttpListener IGNORE = new Ignoring();

    @Before
    public void setUpApp() {
        initApp();
    }

    static void run(final HttpRequest request) throws Exception {
        request.start();
        // The request's callbacks are posted to the main looper, so the looper is pumped until
        // isFinished is true, failing after 15 s.
        await(request::isFinished);
        assertEquals(0, request.getReturnCode());
    }

    @Test
    public void stopFinderFindsStopsByNameAndByCoordinate() throws Exception {
        StopFinderRequest byName = new StopFinderRequest("union", IGNORE);
        run(byName);
        Odv union = byName.getPossibleMatches().get(0);
        assertEquals("Union Junction", union.getNameWithoutPlatform());
        assertEquals("Chicago, Union Junction", union.getFullNameWithoutPlatform());

        // A point offset by 30 and -40 from Union Junction, 50 units away in a straight line, must
        // resolve back to that stop's id.
        StopFinderRequest byCoordinate = new StopFinderRequest(union.getCoordX() + 30, union.getCoordY() - 40, 0,
                "MRCV", true, IGNORE);
        run(byCoordinate);
        assertEquals(union.getID(), byCoordinate.getPossibleMatches().get(0).getID());

        // A name with no match still finishes with code 0, just with an empty match list.
        StopFinderRequest nothing = new StopFinderRequest("no such stop", IGNORE);
        run(nothing);
        assertTrue(nothing.getPossibleMatches().isEmpty());
    }

    @Test
    public void nearbyStopsArriveOneByOneNearestFirstUpToTheMaximum() throws Exception {
        Odv center = position(-9755777, 6856268);
        CoordRequest request = new CoordRequest(center, 2000, IGNORE, null);
        request.addFilter("STOP");
        // With the stop filter and a maximum of 2, exactly two stops are expected even within the
        // 2000 radius.
        request.setMaxObjectNum(2);
        final List<Object> live = new ArrayList<Object>();
        // Each found object is handed to the live listener as it arrives, so the list keeps the
        // delivery order.
        request.setLiveListener(new LiveUpdateListener() {
            @Override
            public void onContentUpdate(Object source, Object newContent) {
                live.add(newContent);
            }
        });
        run(request);
        assertEquals(2, live.size());
        assertEquals("Union Junction", ((Odv) live.get(0)).getNameWithoutPlatform());
        // Delivery order must follow distance: the first stop is no farther from the center than
        // the second.
        assertTrue(((Odv) live.get(0)).distanceTo(center) <= ((Odv) live.get(1)).distanceTo(center));
    }

    @Test
    public void departuresAreComputedFromTheTimetableForTheGivenTime() throws Exception {
        Odv union = stop("1003");
        List<Departure> at8 = departures(union, chicago(8, 0), 5);
        List<Departure> at9 = departures(union, chicago(9, 0), 5);
        assertEquals(5, at8.size());
        // Asking an hour later must change the first departure, so the departures depend on the
        // requested time.
        assertNotEquals(at8.get(0).getPlannedDepartureTime(), at9.get(0).getPlannedDepartureTime());
        long last = chicago(8, 0);
        // Starting from 8:00, each departure must be no earlier than the one before it, and its
        // first next stop must come strictly after it.
        for (Departure d : at8) {
            assertTrue(d.getPlannedDepartureTime() >= last);
            last = d.getPlannedDepartureTime();
            assertFalse(d.getNextStops().isEmpty());
            assertTrue(d.getNextStops().get(0).getPlannedTime() > d.getPlannedDepartureTime());
            assertEquals(d.getLine().getDestination(), d.getTowardsText());
        }
    }

    /** A stop known only by its position is first resolved to the nearest stop. */
    @Test
    public void departuresForAPositionUseTheNearestStop() throws Exception {
        // A position with no stop id, 20 units off a fixed point, is expected to be answered with
        // Market Square's departures.
        List<Departure> deps = departures(position(-9754577 + 20, 6856218), chicago(8, 0), 5);
        assertEquals("Market Square", deps.get(0).getDeparturePoint().getNameWithoutPlatform());
    }

    @Test
    public void lineStopsListTheLinesStopsInOrder() throws Exception {
        Line line = new Line();
        // Only the line id is set; the test expects the request to return the line's number and
        // its stops.
        line.setFromEfaID("ccg:AMB:A:H");
        LineStopsRequest request = new LineStopsRequest(line, true, IGNORE);
        run(request);
        assertEquals("Amber", request.getLines().get(0).getNumber());
        assertEquals("Northgate", request.getStops().get(0).getNameWithoutPlatform());
        // Checking the first and the last stop pins the order from Northgate to Harbor Point.
        assertEquals("Harbor Point", request.getStops().get(request.getStops().size() - 1).getNameWithoutPlatform());
    }
}
