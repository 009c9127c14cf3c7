/*
 * Runs the trip search page, keeping its inputs as GlobalDataManager values under string keys:
 * "Origin", "Via", "Destination", "ViaDwellTime" and "DepartureOrArrivalTime". Each edit of a
 * point, the dwell time or the date goes through setPoint or changed into calculate. calculate
 * clears the list and asks TripHelper for trips. TripHelper answers through onNewTrip once per
 * trip, then onTripError and onTripRequestFinished. onResume first consumes the one-shot values
 * other pages leave ("RemoveViaField", "UseCurrentLocation", "ExcludedLine"), then redraws and
 * recalculates.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.Companion4Activity;
import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.map.MdvMap;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.content.MdvTabActivity;
import com.ixvatro.efa.content.TripHelper;
import com.ixvatro.efa.ui.views.odv.OdvView;
import com.ixvatro.efa.ui.views.trip.TripView;

import java.util.ArrayList;

/** Trips page: origin, via and destination (search, map, places), date/time, and the trips found. */
public class TripFragment extends AbstractRouteFragment implements TripHelper.TripListenerListener {

    /**
     * This fragment is the TripHelper listener, so results arrive in onNewTrip, onTripError and
     * onTripRequestFinished.
     */
    private final TripHelper tripHelper = new TripHelper(null, this);
    private LinearLayout tripsList;
    /**
     * Whether the via row is open; a stored Via is sent with the request only while this is true.
     */
    private boolean viaShown;
    /**
     * A line handed over once by another page; any user edit clears it through changed, so it only
     * affects the search made on resume.
     */
    private String excludedLine;

    public TripFragment(MdvFragment.AppFragmentController appFragmentController) {
        super(appFragmentController);
        sectionTag = "trip_overview_2";
    }

    private static GlobalDataManager data() {
        return GlobalDataManager.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_trip, container, false);
        initLayout();
        clearBottomSheet();
        getBottomSheetViews(R.id.bottomSheet).setVisibility(View.VISIBLE);
        toolbarContainer = rootView.findViewById(R.id.trip_panel);
        dateTimeTextView = rootView.findViewById(R.id.trip_date_time);
        tripsList = rootView.findViewById(R.id.trips_list);
        for (int id : new int[]{R.id.trip_origin, R.id.trip_via, R.id.trip_via_dwell, R.id.trip_via_remove,
                R.id.trip_destination, R.id.trip_date_time, R.id.trip_add_via}) {
            rootView.findViewById(id).setOnClickListener(this);
        }
        createChangedSettingsLayout();
        initMap();
        initPlacesTab();
        initTabs(R.id.trip_tabs, R.id.trip_pages);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A present "RemoveViaField" closes the via row, and it is removed so it acts once;
        // showPoints below still reopens the row when a Via value is stored.
        viaShown &= !data().hasGlobalValue("RemoveViaField");
        data().removeGlobalValue("RemoveViaField");
        if (data().hasGlobalValue("UseCurrentLocation")) {
            data().removeGlobalValue("UseCurrentLocation");
            // Origin is cleared before locating, so the found position fills it through setOrigin.
            data().removeGlobalValue("Origin");
            setOriginToCurrentPosition();
        }
        // Read and then removed, so the exclusion applies to this resume only.
        excludedLine = (String) data().getGlobalValue("ExcludedLine");
        data().removeGlobalValue("ExcludedLine");
        showPoints();
        setDateTimeText();
        resetChangedSettings(true);
        mdvMap.restartMap(MdvMap.MdvMapPurposeType.DETAILS);
        selectTab(selectedTab);
        // Searches again on every resume, picking up points and times changed on other pages.
        calculate();
    }

    @Override
    public void onPause() {
        stopMap();
        super.onPause();
    }

    @Override
    protected View getToolbarCustomView() {
        return toolbarContainer;
    }

    private void showPoints() {
        Odv via = (Odv) data().getGlobalValue("Via");
        boolean viaEnabled = AppConfig.getInstance().TripCalculation_ViaEnabled;
        // When the config disables via points the row never shows; otherwise it shows once opened
        // by the user or when a Via is stored.
        viaShown = viaEnabled && (viaShown || via != null);
        setTextField((Odv) data().getGlobalValue("Origin"), text(R.id.trip_origin));
        setTextField((Odv) data().getGlobalValue("Destination"), text(R.id.trip_destination));
        setTextField(via, text(R.id.trip_via));
        text(R.id.trip_via_dwell).setText(getString(R.string.trips_dwell, dwell()));
        rootView.findViewById(R.id.trip_via_layout).setVisibility(viaShown ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.trip_add_via).setVisibility(viaEnabled && !viaShown ? View.VISIBLE : View.GONE);
    }

    private TextView text(int id) {
        return rootView.findViewById(id);
    }

    /**
     * Without a stored dwell time the request uses 0 minutes.
     */
    private static int dwell() {
        Object dwell = data().getGlobalValue("ViaDwellTime");
        return dwell == null ? 0 : (Integer) dwell;
    }

    /**
     * Saving, redrawing and recalculating go together, so the fields and the trips list never show
     * different points.
     */
    private void setPoint(String key, Odv odv) {
        data().saveGlobalValue(key, odv);
        showPoints();
        changed();
    }

    private void changed() {
        excludedLine = null;
        calculate();
    }

    private void calculate() {
        // The list is cleared even when no request follows, so a missing origin or destination
        // leaves no stale trips.
        tripsList.removeAllViews();
        Odv origin = (Odv) data().getGlobalValue("Origin");
        Odv destination = (Odv) data().getGlobalValue("Destination");
        if (origin != null && destination != null) {
            showProgressDialog();
            // Via is sent only while its row is shown. Arrival is requested only when the stored
            // mode equals "arr"; any other value, including none, means departure.
            tripHelper.requestTrips(origin, destination, viaShown ? (Odv) data().getGlobalValue("Via") : null, dwell(),
                    DateTimeHelper.getDateTimeInMilisForDeparture(), "arr".equals(data().getGlobalValue("DepartureOrArrivalTime")), excludedLine);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.trip_origin) {
            showOdvSuggestFragment(OdvSuggestFragment2.OdvSuggestType.ORIGIN);
        } else if (id == R.id.trip_destination) {
            showOdvSuggestFragment(OdvSuggestFragment2.OdvSuggestType.DESTINATION);
        } else if (id == R.id.trip_via) {
            showOdvSuggestFragment(OdvSuggestFragment2.OdvSuggestType.VIA);
        } else if (id == R.id.trip_date_time) {
            showDateTimeDialog();
        } else if (id == R.id.trip_via_dwell) {
            showDwellTimeDialog();
        } else if (id == R.id.trip_add_via) {
            viaShown = true;
            showPoints();
        } else if (id == R.id.trip_via_remove) {
            dropVia();
        } else if (view.getTag() instanceof Trip) {
            showTripDetails((Trip) view.getTag());
        } else if (view instanceof OdvView) {
            // An OdvView click fills Origin when none is stored, and otherwise replaces
            // Destination.
            setPoint(data().hasGlobalValue("Origin") ? "Destination" : "Origin", ((OdvView) view).getOdv());
        }
    }

    /**
     * Clears the dwell time together with the via point, so a later via starts again at 0 minutes.
     */
    private void dropVia() {
        viaShown = false;
        data().removeGlobalValue("Via");
        data().removeGlobalValue("ViaDwellTime");
        showPoints();
        changed();
    }

    private void showDwellTimeDialog() {
        ArrayList<String> labels = new ArrayList<>();
        for (int minutes : AppConfig.getInstance().TripCalculation_ViaDwellTimes) {
            labels.add(getString(R.string.trips_dwell, minutes));
        }
        showDialogChoice(getString(R.string.trips_dwell_title), labels, labels, new MdvTabActivity.DialogResponseListener() {
            @Override
            public void onItemSelected(String chosenCommand) {
                // Takes the text before the first space of the chosen label as the minutes, so
                // this relies on R.string.trips_dwell starting with the number; for a label
                // beginning "10 " it stores 10, and otherwise Integer.valueOf throws
                // NumberFormatException.
                data().saveGlobalValue("ViaDwellTime", Integer.valueOf(chosenCommand.split(" ")[0]));
                showPoints();
                changed();
            }

            @Override
            public void onCancel() {
            }
        });
    }

    private void showTripDetails(Trip trip) {
        data().saveGlobalValue("SelectedTrip", trip);
        changeAppBarScrollability(false);
        showDetails(DetailsFragment.TYPE_TRIP_DETAILS, null);
    }

    @Override
    public void onNewTrip(Trip trip) {
        TripView view = new TripView(tripsList.getContext(), R.layout.trip_view_summary);
        view.setTrip(trip);
        view.setTag(trip);
        view.setOnClickListener(this);
        tripsList.addView(view);
    }

    @Override
    public void onTripError(int errorCode) {
        // The answer can come after the fragment has left its activity; getString and the dialog
        // need it attached.
        if (isAdded()) {
            // Error code 1 shows the "no trips" text; every other code shows the failure text.
            generateErrorDialog(getString(R.string.trips_error_title),
                    getString(errorCode == 1 ? R.string.trips_error_none : R.string.trips_error_failed), null, null);
        }
    }

    @Override
    public void onTripRequestFinished(int errorCode) {
        hideProgressDialog();
        // Moves to the connections tab only after a request without error and while the page is in
        // front.
        if (errorCode == 0 && isResumed()) {
            selectTab(SelectedTab.CONNECTIONS_TAB);
        }
    }

    @Override
    protected void errorDialogNewButtonClicked() {
        // Starts over: with both points removed, the calculate reached through dropVia sends no
        // request and only empties the list.
        data().removeGlobalValue("Origin");
        data().removeGlobalValue("Destination");
        dropVia();
    }

    @Override
    protected void errorDialogRefreshButtonClicked() {
        calculate();
    }

    @Override
    public void onPointClicked(Odv odv) {
        super.onPointClicked(odv);
        if (bottomSheetStatus == STATUS_ODV) {
            showPointSheet(odv);
        }
    }

    @Override
    protected void dateTimeChanged() {
        changed();
    }

    @Override
    protected void setOriginToCurrentPosition() {
        currentLocationButtonClicked();
        // Without a location service no position will come, so the request is ended here through
        // onAborted.
        if (!isLocationServiceEnabled()) {
            onAborted(null);
        }
    }

    @Override
    protected void setOrigin(Odv odv) {
        hideProgressDialog();
        setPoint("Origin", odv);
    }

    @Override
    protected void useOdvAsStartPoint(Odv odv) {
        super.useOdvAsStartPoint(odv);
        setPoint("Origin", odv);
    }

    @Override
    protected void useOdvAsDestinationPoint(Odv odv) {
        super.useOdvAsDestinationPoint(odv);
        setPoint("Destination", odv);
    }

    @Override
    protected void useOdvAsViaPoint(Odv odv) {
        super.useOdvAsViaPoint(odv);
        setPoint("Via", odv);
    }

    @Override
    protected void useOdvAsDeparturePoint(Odv odv) {
        // Stores the point as Origin and opens the departures page, without searching trips here.
        data().saveGlobalValue("Origin", odv);
        ((Companion4Activity) getActivity()).showFragment("departures_2", false);
    }
}
