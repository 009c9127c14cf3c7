package com.ixvatro;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.ixvatro.ChicagoCompanion.ChicagoActivity;
import com.ixvatro.ChicagoCompanion.ChicagoAppConfig;
import com.ixvatro.ChicagoCompanion.StartupScreen;
import com.ixvatro.MdvCompanion.R;
import com.ixvatro.MdvCompanion.fragments.OdvSuggestFragment2;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.content.DepartureHelper;
import com.ixvatro.efa.content.TripHelper;
import com.ixvatro.efa.profile.ProfileManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.CommunityServer;
import stubs.EfaServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Test support (and base of the tests that use the stand-ins): the stand-in servers on 127.0.0.1 and the Chicago config pointed at them. */
public class StandIns {
    public static EfaServer efa;
    public static CommunityServer community;

    /** The app started by {@link #startApp()}, for the tests that drive it. */
    protected ChicagoActivity activity;

    /** Starts the stand-ins on free ports. */
    @BeforeClass
    public static void startServers() throws Exception {
        efa = EfaServer.start(0);
        community = CommunityServer.start(0);
    }

    @AfterClass
    public static void stopServers() {
        efa.stop();
        community.stop();
    }

    /** Points the installed config at the stand-ins (the setting that points the app at this machine). */
    public static void pointConfigAtStandIns() {
        AppConfig.getInstance().EfaConfigs.get("Efa1").BaseUrl = efa.baseUrl();
        AppConfig.getInstance().MobileCommunity_Disruptions_BaseUrl = community.baseUrl();
    }

    /** Installs the Chicago config pointed at the stand-ins and sets up the profile and the global data. */
    public static Context initApp() {
        Context context = RuntimeEnvironment.getApplication();
        AppConfig.init(new ChicagoAppConfig() { });
        pointConfigAtStandIns();
        ProfileManager.getInstance(context);
        GlobalDataManager.getInstance().setContext(context);
        return context;
    }

    /**
     * Starts the app as the launcher does: StartupScreen, then the ChicagoActivity it starts; the
     * config is pointed at the stand-ins inside super.onCreate, after ChicagoActivity installed it.
     */
    public static ChicagoActivity startApp() {
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Ignoring() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                pointConfigAtStandIns();
            }
        });
        Activity launcher = Robolectric.buildActivity(StartupScreen.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        ChicagoActivity main = Robolectric.buildActivity(ChicagoActivity.class, next).setup().visible().get();
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** The page shown in the content frame, once the main looper is idle. */
    protected Fragment page() {
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Clicks the sidebar item at the given position. */
    protected void openSidebarItem(int position) {
        ((ListView) activity.findViewById(R.id.sidebar_list)).performItemClick(null, position, position);
    }

    /** Opens the Departures page's stop search, searches the text and returns the list once places are found. */
    protected ListView searchDeparturesStop(String text) throws Exception {
        openSidebarItem(0);
        page().getView().findViewById(R.id.departures_stop).performClick();
        assertTrue(page() instanceof OdvSuggestFragment2);
        EditText input = (EditText) page().getView().findViewById(R.id.odv_suggest_input);
        input.setText(text);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        final ListView found = (ListView) page().getView().findViewById(R.id.odv_suggest_list);
        await(() -> found.getCount() > 1);
        return found;
    }

    /** A stop known by its id only. */
    public static Odv stop(String id) {
        Odv odv = new Odv();
        odv.setID(id);
        return odv;
    }

    /** A place known by its map coordinates only. */
    public static Odv position(int x, int y) {
        Odv odv = new Odv();
        odv.setMapName("MRCV");
        odv.setCoords(x, y);
        return odv;
    }

    /** A GPS fix, taken now, at the given map coordinates. */
    public static Location location(int x, int y) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(Math.toDegrees(x / 6378137.0));
        location.setLatitude(Math.toDegrees(2 * Math.atan(Math.exp((12000000 - y) / 6378137.0)) - Math.PI / 2));
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** A time of day (America/Chicago, the stand-in network's zone) on a fixed service day. */
    public static long chicago(int hour, int minute) {
        return ZonedDateTime.of(2026, 12, 17, hour, minute, 0, 0, ZoneId.of("America/Chicago")).toInstant().toEpochMilli();
    }

    /** Departures from the stand-in through the app's DepartureHelper. */
    public static List<Departure> departures(Odv stop, long time, int count) throws Exception {
        final List<Departure> result = new ArrayList<Departure>();
        final int[] finished = {-1};
        new DepartureHelper(null, new DepartureHelper.DepartureListener() {
            @Override
            public void onNewDeparture(Departure dep) {
                result.add(dep);
            }

            @Override
            public void onDepartureError(int errorCode) {
            }

            @Override
            public void onDepartureRequestFinished(int errorCode) {
                finished[0] = errorCode;
            }
        }).requestDeparturesWithoutAssignedStops(stop, time, false, count);
        await(() -> finished[0] != -1);
        assertEquals(0, finished[0]);
        return result;
    }

    /** Trips from the stand-in through the app's TripHelper. */
    public static List<Trip> trips(Odv from, Odv to, long time) throws Exception {
        TripRecorder recorder = new TripRecorder();
        new TripHelper(null, recorder).requestTrips(from, to, null, 0, time, false, null);
        assertEquals(0, recorder.await());
        return recorder.trips;
    }

    /** Runs the main looper until done is true (the HTTP callbacks are posted to it), at most 15 s. */
    public static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    /** Records the trips a TripHelper delivers and the code its request finished with. */
    public static class TripRecorder implements TripHelper.TripListenerListener {
        public final List<Trip> trips = new ArrayList<Trip>();
        private int finished = -1;

        @Override
        public void onNewTrip(Trip newTrip) {
            trips.add(newTrip);
        }

        @Override
        public void onTripError(int errorCode) {
        }

        @Override
        public void onTripRequestFinished(int errorCode) {
            finished = errorCode;
        }

        /** Waits for the running request and returns its finished code, ready for the next request. */
        public int await() throws Exception {
            StandIns.await(() -> finished != -1);
            int code = finished;
            finished = -1;
            return code;
        }
    }

    /** A listener that ignores the HTTP outcomes and the activities' lifecycle. */
    public static class Ignoring implements IHttpListener, Application.ActivityLifecycleCallbacks {
        @Override
        public void onAborted(HttpRequest request) {
        }

        @Override
        public void onContentUpdate(HttpRequest request) {
        }

        @Override
        public void onResponseReceived(HttpRequest request) {
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
