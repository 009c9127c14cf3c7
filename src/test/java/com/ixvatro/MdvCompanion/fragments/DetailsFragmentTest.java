package com.ixvatro.MdvCompanion.fragments;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;

import com.ixvatro.MdvCompanion.R;
import com.ixvatro.MdvCompanion.ui.tripevent.CompanionTripEventView;
import com.ixvatro.StandIns;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.profile.ProfileManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The details screens opened as the app opens them, with trips and departures from the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DetailsFragmentTest extends StandIns {

    @Before
    public void launch() {
        // Each test starts from a freshly launched activity that the lower pages are shown over.
        activity = startApp();
    }

    DetailsFragment open(String type, Odv odvToShow) {
        DetailsFragment fragment = show(type, odvToShow);
        // Running the main looper lets the page finish what it posted at creation, such as filling
        // rows and the map.
        ShadowLooper.idleMainLooper();
        return fragment;
    }

    /** Opens the page as the app does; it starts at once, what it posts waits for the main looper. */
    DetailsFragment show(String type, Odv odvToShow) {
        DetailsFragment fragment = new DetailsFragment(activity);
        Bundle args = new Bundle();
        args.putString("Type", type);
        args.putSerializable("OdvToShow", odvToShow);
        fragment.setArguments(args);
        Command cmd = new Command("SHOW_LOWER_PAGE");
        cmd.setParameter("PARAMETER_PAGE", fragment);
        // No fragment triggers the command, so the source is null.
        activity.onCommandTriggered(null, cmd);
        // Runs the transaction now, so the fragment's view exists when the method returns.
        activity.getSupportFragmentManager().executePendingTransactions();
        return fragment;
    }

    static Trip trip(String from, String to) throws Exception {
        return trip(stop(from), stop(to));
    }

    static Trip trip(Odv from, Odv to) throws Exception {
        return trips(from, to, chicago(8, 0)).get(0);
    }

    static Departure departure(String stopId) throws Exception {
        // Takes the first of 5 departures from the stop at 8:00.
        return departures(stop(stopId), chicago(8, 0), 5).get(0);
    }

    static List<CompanionTripEventView> eventRows(DetailsFragment f) {
        List<CompanionTripEventView> rows = new ArrayList<CompanionTripEventView>();
        // The bottom sheet also holds views that are not events; only CompanionTripEventView rows
        // are collected, in layout order.
        ViewGroup content = (ViewGroup) f.getView().findViewById(R.id.bottom_sheet_content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof CompanionTripEventView) {
                rows.add((CompanionTripEventView) content.getChildAt(i));
            }
        }
        return rows;
    }

    @Test
    public void tripDetailsShowTheEventsAndTheRouteOnTheMap() throws Exception {
        Trip trip = trip("1001", "1009");
        GlobalDataManager.getInstance().saveGlobalValue("SelectedTrip", trip);
        DetailsFragment f = open(DetailsFragment.TYPE_TRIP_DETAILS, null);
        List<CompanionTripEventView> rows = eventRows(f);
        // A trip from 1001 first boards a vehicle, so the first row is ENTER_VEHICLE.
        assertEquals(TripEvent.Action.ENTER_VEHICLE, rows.get(0).getTripEvent().getAction());
        assertFalse(f.mdvMap.getLines().isEmpty());
        ViewGroup header = (ViewGroup) f.getView().findViewById(R.id.bottom_sheet_header);
        assertTrue(header.getChildCount() > 0);
    }

    /** The trip details menu: "next trip" starts at the destination at the arrival time. */
    @Test
    public void nextTripFromTheMenuStartsAtTheDestination() throws Exception {
        Trip trip = trip("1001", "1009");
        GlobalDataManager.getInstance().saveGlobalValue("SelectedTrip", trip);
        GlobalDataManager.getInstance().saveGlobalValue("Destination", trip.getDestination());
        open(DetailsFragment.TYPE_TRIP_DETAILS, null);
        // Clicks the item through the activity's options menu, as a user tap does.
        shadowOf(activity).clickMenuItem(R.id.menu_next_trip);
        assertTrue(page() instanceof TripFragment);
        // The new search starts at the old destination, which is compared as a place
        // (equalsForEFA), not as an object.
        assertTrue(trip.getDestination().equalsForEFA((Odv) GlobalDataManager.getInstance().getGlobalValue("Origin")));
        // The real-time arrival becomes the new search time.
        assertEquals(trip.getRealtimeArrivalStamp(), GlobalDataManager.getInstance().getGlobalValue("DateTime"));
    }

    @Test
    public void departureDetailsListTheNextStopsAndTheLinesRoute() throws Exception {
        final Departure dep = departure("1003");
        GlobalDataManager.getInstance().saveGlobalValue("Departure", dep);
        final DetailsFragment f = open(DetailsFragment.TYPE_DEPARTURE_DETAILS, null);
        List<CompanionTripEventView> rows = eventRows(f);
        // There is one row per next stop, and the first row's location is the first next stop.
        assertEquals(dep.getNextStops().size(), rows.size());
        assertEquals(dep.getNextStops().get(0).getName(), rows.get(0).getTripEvent().getLocation().getName());
        await(() -> f.mdvMap.getLines().size() > 0 && f.mdvMap.getLines().get(0).size() > dep.getNextStops().size());
        rows.get(1).performClick();
        // Tapping a row centres the map on that row's stop.
        assertEquals(dep.getNextStops().get(1).getCoordX(), f.mdvMap.getCurrentViewPort().getCenter().getCoordX());

        // Left before the line's stops arrive: the answer (it clears "LastMapCenter") is dropped.
        GlobalDataManager.getInstance().saveGlobalValue("LastMapCenter", dep.getDeparturePoint());
        // The looper is not run here. The global-layout callback is fired by hand so the page
        // sends its request, and the test then leaves through Info (item 5) before any answer is
        // handled.
        show(DetailsFragment.TYPE_DEPARTURE_DETAILS, null).getView().getViewTreeObserver().dispatchOnGlobalLayout();
        openSidebarItem(5);
        activity.getSupportFragmentManager().executePendingTransactions();
        // The request still finishes in the background; the test waits for "LastMapCenter" to
        // become null.
        await(() -> GlobalDataManager.getInstance().getGlobalValue("LastMapCenter") == null);
    }

    /** Next stops without real time take over the departure's delay, only when the stop itself has real time. */
    @Test
    public void theDelayIsCarriedOverToNextStopsWithoutRealTime() throws Exception {
        Departure dep = departure("1003");
        // 4 minutes in milliseconds: 4 * 60000 = 240000.
        long delay = 4 * 60000L;
        dep.setRealtimeDepartureTime(dep.getPlannedDepartureTime() + delay);
        dep.getDeparturePoint().setRealTime(dep.getPlannedDepartureTime() + delay);
        Odv next = dep.getNextStops().get(0);
        // -1 marks a stop without real time. If the next stop is planned at 8:05 and the departure
        // runs 4 minutes late, the page must set the stop to 8:09.
        next.setRealTime(-1);
        GlobalDataManager.getInstance().saveGlobalValue("Departure", dep);
        open(DetailsFragment.TYPE_DEPARTURE_DETAILS, null);
        assertEquals(next.getPlannedTime() + delay, next.getRealTime());

        Departure withoutRealTime = departure("1003");
        // Here the departure point has no real time either, so there is no delay to pass on.
        withoutRealTime.getDeparturePoint().setRealTime(-1);
        withoutRealTime.getNextStops().get(0).setRealTime(-1);
        GlobalDataManager.getInstance().saveGlobalValue("Departure", withoutRealTime);
        open(DetailsFragment.TYPE_DEPARTURE_DETAILS, null);
        // The next stop's real time stays -1.
        assertEquals(-1, withoutRealTime.getNextStops().get(0).getRealTime());
    }

    @Test
    public void lineDetailsDrawTheLinesStopsAndAStopOnTheMap() throws Exception {
        Departure dep = departure("1003");
        GlobalDataManager.getInstance().saveGlobalValue("SelectedLine", dep.getLine());
        final DetailsFragment f = open(DetailsFragment.TYPE_LINE_DETAILS, null);
        // The line's stops load without blocking, so the test waits until at least five points are
        // drawn.
        await(() -> f.mdvMap.getPoints().size() >= 5);

        Odv union = dep.getDeparturePoint();
        // TYPE_SHOW_ODV_ON_MAP takes its stop from the OdvToShow argument, not from a global
        // value.
        DetailsFragment one = open(DetailsFragment.TYPE_SHOW_ODV_ON_MAP, union);
        // The map must centre on the stop's exact coordinates, x and y alike.
        assertEquals(union.getCoordX(), one.mdvMap.getCurrentViewPort().getCenter().getCoordX());
        assertEquals(union.getCoordY(), one.mdvMap.getCurrentViewPort().getCenter().getCoordY());
    }

    /** A later shift keeps the legs before the shifted one; an earlier shift keeps those after it. */
    @Test
    public void shiftedPartialTripsAreMergedIntoTheShownTrip() throws Exception {
        final Trip trip = trip("1001", "1009");
        // Leg 0 is the train and leg 1 is the bus of the 1001 to 1009 trip.
        final PartialTrip train = trip.getPartialTrip(0);
        final PartialTrip bus = trip.getPartialTrip(1);
        GlobalDataManager.getInstance().saveGlobalValue("SelectedTrip", trip);
        final DetailsFragment f = open(DetailsFragment.TYPE_TRIP_DETAILS, null);

        f.shiftPartialTripLater(trip, bus);
        await(() -> trip.getPartialTrip(1) != bus);
        assertSame(train, trip.getPartialTrip(0));
        long later = trip.getPartialTrip(1).getOrigin().getPlannedTime();
        assertTrue(later > bus.getOrigin().getPlannedTime());
        boolean shown = false;
        // The new leg's planned start time must show up in at least one event row.
        for (CompanionTripEventView row : eventRows(f)) {
            shown |= row.getTripEvent().getPlannedTime() == later;
        }
        assertTrue(shown);

        final PartialTrip shownBus = trip.getPartialTrip(1);
        // Shifting the train earlier replaces leg 0 and keeps the bus object from the last shift.
        f.shiftPartialTripEarlier(trip, train);
        await(() -> trip.getPartialTrip(0) != train);
        assertSame(shownBus, trip.getPartialTrip(1));
        assertTrue(trip.getPartialTrip(0).getOrigin().getPlannedTime() < train.getOrigin().getPlannedTime());

        // A shift that fails ends the wait.
        AppConfig.getInstance().EfaConfigs.get("Efa1").BaseUrl = efa.baseUrl() + "/missing";
        f.shiftPartialTripLater(trip, shownBus);
        // After the failure the mode returns to "normal", and the progress dialog must be gone.
        await(() -> f.tripCalculationMode.equals("normal"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The share text of a trip that starts with a walk gives the walk in miles (unit "ft"). */
    @Test
    public void theShareTextListsTheLegsWithWalksInMiles() throws Exception {
        // The origin is a position 300 units east of a point, not a stop, so the trip starts with
        // a walk.
        Trip trip = trip(position(-9755627 + 300, 6853768), stop("1003"));
        GlobalDataManager.getInstance().saveGlobalValue("SelectedTrip", trip);
        DetailsFragment f = open(DetailsFragment.TYPE_TRIP_DETAILS, null);
        f.shareTrip(trip);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The chooser wraps the send intent; the shared text sits in that inner intent.
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(I18n.get("Miles")));
        // The transport leg appears as the translated mode name followed by the line name.
        assertTrue(text, text.contains(I18n.get("Mot_1") + " Amber"));
        assertTrue(text, text.contains("Union Junction"));
    }

    /** "Create report" is offered only for a position closer than 500 to the event. */
    @Test
    public void aReportIsOfferedOnlyNearTheEvent() throws Exception {
        // A community id is stored first, so only the distance changes between the two menus
        // below.
        ProfileManager.getInstance().getAppPreferences().edit().putString("community_id", "u1").commit();
        Trip trip = trip("1001", "1009");
        GlobalDataManager.getInstance().saveGlobalValue("SelectedTrip", trip);
        DetailsFragment f = open(DetailsFragment.TYPE_TRIP_DETAILS, null);
        TripEvent enter = eventRows(f).get(0).getTripEvent();
        Odv at = enter.getLocation();

        // 300 is inside the 500 limit, so the menu offers a report.
        locateAt(at.getCoordX() + 300, at.getCoordY());
        f.eventDetailClicked(enter);
        assertTrue(menu().contains(I18n.get("CreateReport")));
        // 700 is outside the 500 limit, so the menu has no report entry.
        locateAt(at.getCoordX() + 700, at.getCoordY());
        f.eventDetailClicked(enter);
        assertFalse(menu().contains(I18n.get("CreateReport")));
    }

    /** The current-position button centres the map on the GPS fix. */
    @Test
    public void theCurrentPositionButtonCentresTheMap() throws Exception {
        Trip trip = trip("1001", "1009");
        GlobalDataManager.getInstance().saveGlobalValue("SelectedTrip", trip);
        DetailsFragment f = open(DetailsFragment.TYPE_TRIP_DETAILS, null);
        locateAt(-9755000, 6856000);
        f.getView().findViewById(R.id.map_current_position_button).performClick();
        Odv center = f.mdvMap.getCurrentViewPort().getCenter();
        // A tolerance of 1 on each axis allows for rounding when the fix is turned into map
        // coordinates.
        assertTrue(Math.abs(center.getCoordX() + 9755000) <= 1 && Math.abs(center.getCoordY() - 6856000) <= 1);
    }

    /** Feeds Robolectric's LocationManager a GPS fix at the given map coordinates. */
    static void locateAt(int x, int y) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is enabled so the fix sent below is delivered.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A listener that does nothing, needed only to start and later stop the app's location
        // updates.
        GlobalDataManager.CurrentOdvListener listener = new GlobalDataManager.CurrentOdvListener() {
            @Override
            public void onNewCurrentOdv(Odv current) {
            }

            @Override
            public void onUpdatesStopped(LocationErrors error) {
            }
        };
        // Long.MAX_VALUE is passed, so the updates started here do not stop on their own before
        // the fix arrives.
        GlobalDataManager.getInstance().startLocationListeners(listener, Long.MAX_VALUE);
        // The main looper runs two seconds ahead before the fix is sent.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        shadowOf(lm).simulateLocation(location(x, y));
        // Runs the looper so the fix reaches the app's listeners; the helper listener is removed
        // after that.
        ShadowLooper.idleMainLooper();
        GlobalDataManager.getInstance().removeLocationListener(listener);
    }

    static List<String> menu() {
        // Reads the latest dialog, which must be an AlertDialog with a list view.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
            items.add(dialog.getListView().getAdapter().getItem(i).toString());
        }
        // Dismisses the dialog after reading its items, so the page is not left with the menu
        // open.
        dialog.dismiss();
        return items;
    }
}
