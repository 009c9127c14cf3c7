/*
 * Departures page, built on AbstractRouteFragment. onResume restarts the map and reapplies the
 * tab, handles a pending "UseCurrentLocation" request, then calls loadDepartures. loadDepartures
 * reads "Origin" from GlobalDataManager, fills the stop and time fields, installs a fresh adapter
 * and starts the departure request. Results come back through onNewDeparture and
 * onDepartureRequestFinished, and bottomSheetStatus decides whether they go to the point sheet or
 * to the page's list. Picking a place stores it as "Origin" and reloads. Using a place for trips
 * stores it under another key and switches to the trips page.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.Companion4Activity;
import com.ixvatro.MdvCompanion.R;
import com.ixvatro.MdvCompanion.adapters.SegmentedDeparturesRVAdapter;
import com.ixvatro.common.map.MdvMap;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ui.views.departure.DepartureView;
import com.ixvatro.efa.ui.views.odv.OdvView;

/** Departures page: departures at the stop "Origin"; tabs for the map, the places and the departures. */
public class DepartureFragment2 extends AbstractRouteFragment {

    private TextView stopField;
    private SegmentedDeparturesRVAdapter departuresAdapter;

    /**
     * The section tag "departures_2" is what the activity's sidebar lookup and showFragment match
     * against.
     */
    public DepartureFragment2(MdvFragment.AppFragmentController appFragmentController) {
        super(appFragmentController);
        sectionTag = "departures_2";
        selectedTab = SelectedTab.CONNECTIONS_TAB;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_departures, container, false);
        initLayout();
        // The activity's sheet, hidden.
        getBottomSheetViews(R.id.bottomSheet).setVisibility(View.VISIBLE);
        clearBottomSheet();
        toolbarContainer = rootView.findViewById(R.id.departures_toolbar);
        stopField = rootView.findViewById(R.id.departures_stop);
        stopField.setOnClickListener(this);
        dateTimeTextView = rootView.findViewById(R.id.departures_date_time);
        dateTimeTextView.setOnClickListener(this);
        initPlacesTab();
        initMap();
        initTabs(R.id.departures_tabs, R.id.departures_pages);
        return rootView;
    }

    @Override
    protected void selectTab(SelectedTab tab) {
        super.selectTab(tab);
        // A point sheet stays open only on the map tab; switching to any other tab closes it.
        if (tab != SelectedTab.MAP_TAB && bottomSheetStatus == STATUS_ODV) {
            closePointSheet();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mdvMap.restartMap(MdvMap.MdvMapPurposeType.DETAILS);
        // Reapplying the stored tab makes the point sheet's open or closed state match the tab
        // again after resume.
        selectTab(selectedTab);
        // The search's "current position" entry.
        if (GlobalDataManager.getInstance().hasGlobalValue("UseCurrentLocation")) {
            // Both values are removed before the lookup starts, so the flag is handled only once.
            // The origin then stays empty until setOrigin stores the located place.
            GlobalDataManager.getInstance().removeGlobalValue("UseCurrentLocation");
            GlobalDataManager.getInstance().removeGlobalValue("Origin");
            setOriginToCurrentPosition();
        }
        // This runs after the current-location handling. When "Origin" was just removed, it shows
        // an empty field and an empty list and requests nothing.
        loadDepartures();
        openBottomSheetAfterNotesDetail();
    }

    @Override
    public void onPause() {
        stopMap();
        super.onPause();
    }

    private void loadDepartures() {
        Odv origin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
        setTextField(origin, stopField);
        setDateTimeText();
        // Replacing the adapter drops the previous departures. It is attached before the request
        // starts, so departures that arrive early have a list to go to.
        departuresAdapter = new SegmentedDeparturesRVAdapter();
        departuresAdapter.setSingleStop(true);
        departuresAdapter.setOnClickListener(this);
        ((RecyclerView) rootView.findViewById(R.id.departures_list)).setAdapter(departuresAdapter);
        // Without an origin nothing is requested, and the page keeps its empty list.
        if (origin != null) {
            ProfileManager.getInstance().setLastDepartureOdv(origin); // the widget's stop
            mdvMap.setViewport(origin, AppConfig.getInstance().Map_Surroundings_MinZoomlevel);
            // The arrival flag is true only when "DepartureOrArrivalTime" equals "arr", so a
            // missing value means departure times.
            bottomsheetDepartureHelper.requestDeparturesWithoutProxFootwalk(origin, DateTimeHelper.getDateTimeInMilisForDeparture(),
                    "arr".equals(GlobalDataManager.getInstance().getGlobalValue("DepartureOrArrivalTime")), 40);
        }
    }

    /** Departures go to the sheet while it shows a point, else to the page. */
    @Override
    public void onNewDeparture(Departure dep) {
        if (bottomSheetStatus == STATUS_ODV) {
            super.onNewDeparture(dep);
        } else if (isAdded()) {
            // isAdded drops departures that arrive after the page was detached, because there is
            // no list to add them to.
            departuresAdapter.addToSimpleList(dep);
        }
    }

    @Override
    public void onDepartureRequestFinished(int errorCode) {
        if (isAdded()) {
            super.onDepartureRequestFinished(errorCode);
            // The empty check runs on the current adapter after the request ends, so the snackbar
            // appears only when this load brought no departures.
            if (departuresAdapter.getItemCount() == 0) {
                Snackbar.make(getCoordinatorLayout(), R.string.departures_none, Snackbar.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void dateTimeChanged() {
        loadDepartures();
    }

    @Override
    protected void setOrigin(Odv odv) {
        // The global value and the place history are updated even when the page is detached. The
        // list, tab and departures are refreshed only while it is attached.
        hideProgressDialog();
        GlobalDataManager.getInstance().saveGlobalValue("Origin", odv);
        ProfileManager.getInstance().addLastOdv(odv);
        if (isAdded()) {
            reloadOdvList();
            selectTab(SelectedTab.CONNECTIONS_TAB);
            loadDepartures();
        }
    }

    @Override
    protected void setOriginToCurrentPosition() {
        currentLocationButtonClicked();
        if (!isLocationServiceEnabled()) {
            // When location services are off, the failure is reported right away through onAborted
            // instead of waiting.
            onAborted(null); // no fix will come: reported as a failed lookup
        }
    }

    @Override
    public void onClick(View view) {
        if (view == stopField) {
            showOdvSuggestFragment(OdvSuggestFragment2.OdvSuggestType.ORIGIN);
        } else if (view == dateTimeTextView) {
            showDateTimeDialog(AppConfig.getInstance().Departures_SuppressDepArrChoice);
        } else if (view instanceof DepartureView) {
            departureClickedFromBottomSheet(((DepartureView) view).getDeparture());
        } else {
            setOrigin(((OdvView) view).getOdv());
        }
    }

    @Override
    public void onPointClicked(Odv odv) {
        super.onPointClicked(odv);
        // super runs first. The sheet is shown again for the new point only if it was already
        // showing one.
        if (bottomSheetStatus == STATUS_ODV) {
            showPointSheet(odv);
        }
    }

    @Override
    protected void useOdvAsDeparturePoint(Odv odv) {
        // Using a place as the departure point stays on this page and reloads it.
        setOrigin(odv);
    }

    @Override
    protected void useOdvAsStartPoint(Odv odv) {
        useInTrips("Origin", odv);
    }

    @Override
    protected void useOdvAsDestinationPoint(Odv odv) {
        useInTrips("Destination", odv);
    }

    @Override
    protected void useOdvAsViaPoint(Odv odv) {
        useInTrips("Via", odv);
    }

    /**
     * The trips page is opened with false, so Companion4Activity pops all lower pages instead of
     * keeping this page under it.
     */
    private void useInTrips(String key, Odv odv) {
        GlobalDataManager.getInstance().saveGlobalValue(key, odv);
        ((Companion4Activity) getActivity()).showFragment("trip_overview_2", false);
    }
}
