/*
 * Gives route screens their shared mix of a map, tab pages and a draggable bottom sheet. It wires
 * the map buttons, a list of pinned and recent places, departure lists for a tapped stop,
 * date-time selection and the plain text used to share a trip. A map tap arrives in
 * onPointClicked, which centres the map and calls a prepareBottomSheetFor method to record the
 * point and a status code; showPointSheet, showVelocSheet and showPoiSheet then fill the sheet and
 * set its peek height and state after a short delay. Departures come back through a
 * DepartureHelper, and each one is handed to the UI thread before it reaches the sheet's adapter.
 * Much state lives in the GlobalDataManager singleton under string keys such as DateTime,
 * DepartureOrArrivalTime and UseCurrentLocation, which other screens share. initLayout must run
 * before the sheet helpers, and initMap before selectTab, because they set the views and behaviour
 * those methods use.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.CompanionAppConfig;
import com.ixvatro.MdvCompanion.R;
import com.ixvatro.MdvCompanion.adapters.MdvRecyclerViewSwipeListener;
import com.ixvatro.MdvCompanion.adapters.OdvHistoryFavouriteRVAdapter;
import com.ixvatro.MdvCompanion.adapters.SegmentedDeparturesRVAdapter;
import com.ixvatro.MdvCompanion.adapters.SimpleItemTouchHelperCallback;
import com.ixvatro.MdvCompanion.poi.CompanionPoiFilter;
import com.ixvatro.MdvCompanion.poi.CompanionPoiItem;
import com.ixvatro.MdvCompanion.poi.PoiListAdapter;
import com.ixvatro.MdvCompanion.ui.CompanionDateTimePickerDialog;
import com.ixvatro.MdvCompanion.ui.MdvBottomSheetBehaviour;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.map.MdvMap;
import com.ixvatro.common.map.filter.MapFilter;
import com.ixvatro.common.map.tiles.MapType;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.content.DepartureHelper;
import com.ixvatro.efa.content.MdvTabActivity;
import com.ixvatro.efa.http.point.StopFinderRequest;
import com.ixvatro.efa.profile.FavoriteOdv;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ui.views.departure.DepartureView;
import com.ixvatro.efa.ui.views.odv.OdvView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Abstract base that implements many listener interfaces, so a single instance receives sheet,
 * departure, map, favourite, click, swipe and HTTP callbacks. Subclasses must implement
 * setOriginToCurrentPosition, and they can override the empty hooks: setOrigin, dateTimeChanged,
 * handleDepartureRequestError, getToolbarCustomView, the useOdvAs methods and the two error-dialog
 * button handlers.
 */
public abstract class AbstractRouteFragment extends MdvFragment implements MdvBottomSheetBehaviour.BottomSheetCallback,
        DepartureHelper.DepartureListener, MdvMap.MdvMapListener, OdvView.ToggleFavoriteListener
        , View.OnClickListener, MdvRecyclerViewSwipeListener, View.OnLongClickListener,
        IHttpListener {

    /**
     * Status codes stored in bottomSheetStatus. This class assigns only STATUS_ODV, STATUS_VELOC
     * and STATUS_POI. STATUS_ODV also decides whether incoming departures are shown and whether
     * the useOdvAs hooks close the sheet.
     */
    public static final int STATUS_TRIP_DETAILS = 1;

    public static final int STATUS_ODV = 2;

    public static final int STATUS_NO_BOTTOM_SHEET = 3;

    public static final int STATUS_DEPARTURE_DETAILS = 4;

    public static final int STATUS_VELOC = 5;

    public static final int STATUS_LINE_DETAILS = 6;

    public static final int STATUS_SHOW_ODV_ON_MAP = 7;

    public static final int STATUS_SHOW_LINE_DETAILS_ODV_ON_MAP = 8;

    public static final int STATUS_TEMP_DEPARTURE_DETAILS = 9;

    public static final int STATUS_POI = 10;
    /**
     * Name of the StateManager state that both date-time dialogs switch back to when dismissed. It
     * stays empty unless a subclass assigns it.
     */
    public String StateManagerKey = "";
    /**
     * Each value is both the TabLayout position and the child index inside the pages container.
     * The tab listener maps a position back through values(), while selectTab uses getValue, so
     * every value must equal its ordinal.
     */
    enum SelectedTab {
        MAP_TAB(0),
        PLACES_TAB(1),
        CONNECTIONS_TAB(2),
        LIST_VIEW(3),
        GRAPHIC_VIEW(4);

        private int mValue;

        SelectedTab(int value) {
            this.mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * Created again by showPointSheet for each sheet that lists departures. It is null until then,
     * which handleDepartureRequestFinished checks for.
     */
    protected SegmentedDeparturesRVAdapter bottomsheetDeparturesRVAdapter;

    /**
     * Built in onCreate with this fragment as its DepartureListener, so the results come back to
     * onNewDeparture, onDepartureRequestFinished and onDepartureError.
     */
    protected DepartureHelper bottomsheetDepartureHelper;

    protected RecyclerView recyclerView;

    protected View mapButtonLayout;
    protected TabLayout tabs;
    protected SelectedTab selectedTab = SelectedTab.MAP_TAB;
    /**
     * Id of the ViewGroup whose children are the tab pages. initTabs sets it, and selectTab looks
     * the group up again on each call.
     */
    private int tabPagesId;
    protected ImageView mapFilterButton;
    protected ImageView mapLayersButton;
    protected ImageView mapCurrentPositionButton;
    protected TextView mapCopyright;
    protected ImageView poiFilterButton;

    /**
     * One of the STATUS_ codes, or defaultStatus after a reset. The start value 0 matches none of
     * the codes.
     */
    protected int bottomSheetStatus = 0;

    /**
     * Value that clearBottomSheet and closePointSheet restore into bottomSheetStatus.
     */
    protected int defaultStatus = 0;

    protected MdvMap mdvMap;

    protected LinearLayout bottomSheetContentLayout;

    protected LinearLayout bottomSheetHeaderLayout;

    protected ImageView bottomSheetHandlerView;

    protected OdvSuggestFragment.OdvSuggestSelectedListener odvSuggestListener = null;

    protected FloatingActionButton shareButton;

    protected AppBarLayout appbar;

    /**
     * Resized by preLollipopBottomSheetHack. It is null when the activity layout has no view with
     * that id.
     */
    protected View bottomSheetHackView;

    /**
     * Target of setDateTimeText. This class never assigns it, so it must be set before any
     * date-time label is drawn.
     */
    protected TextView dateTimeTextView;
    protected AlertDialog errorDialog;

    /**
     * Set when the map's position button starts a location search. The on-demand listener centres
     * the map only while this is true, and clears it on the first valid fix or when updates stop.
     */
    protected boolean currentPositionButtonClicked = false;

    /**
     * The point the sheet shows. The prepareBottomSheetFor methods set it and clearBottomSheet
     * clears it. setBottomSheetBehaviour and showPointSheet read its type, so it must be set
     * before they run.
     */
    protected Odv odvForBottomSheet;

    protected boolean isSettingsButtonClicked = false;
    /**
     * Last changed-settings text seen by resetChangedSettings. When a new text differs,
     * reCalculateAfterChangedSettings becomes true, and this class never sets it back.
     */
    protected String changedSettingsText = "";
    protected boolean reCalculateAfterChangedSettings = false;
    protected View rootView;
    /**
     * The point added by showCustomPointOnMap. removeCustomPointFromMap takes it off the map and
     * sets this back to null. Only the most recent point is tracked.
     */
    private Odv customPointOdv;

    /**
     * Stop whose departures are requested. showPointSheet sets it before the request, and each
     * arriving departure is given it as the adapter origin.
     */
    private Odv stopForDepartures;

    protected MdvBottomSheetBehaviour bottomSheetBehavior;
    /**
     * Receives the same scroll layout params as the toolbar in changeAppBarScrollability. It is
     * not assigned in this class.
     */
    protected LinearLayout toolbarContainer;
    protected View bottomSheetHandlerLayout;

    protected OdvHistoryFavouriteRVAdapter odvHistoryFavouriteRVAdapter;
    protected RecyclerView placesRecyclerView;
    protected TextView emptyOdvListTextView;

    /**
     * Built in initMap, started by mapCurrentPositionButtonClicked and removed in stopMap.
     */
    protected GlobalDataManager.CurrentOdvListener currentLocationOnDemandListener;
    protected LinearLayout changedSettingsLayout;
    protected TextView changedSettingsTextView;
    /**
     * Set to false before a route-panel location search and to true on the first fix. This lets
     * onUpdatesStopped report a failure only when no fix arrived.
     */
    private boolean isCurrentLocationForRoutePanelAvailable = false;

    public AbstractRouteFragment() {
        super();
    }

    public AbstractRouteFragment(MdvFragment.AppFragmentController appFragmentController) {
        super(appFragmentController);
    }

    /**
     * Looks up the bottom sheet views in the activity layout, not in rootView, and registers this
     * fragment as the sheet callback. The other sheet methods use these fields directly, so this
     * must run before them.
     */
    @Override
    protected void initLayout() {
        super.initLayout();

        //Remove the screenshot view
        int resID = getResources().getIdentifier("screeenshot", "id", getContext().getPackageName());
        // getIdentifier returns 0 when no id with that name exists, so the view is hidden only in
        // layouts that define it.
        if (resID > 0) {
            View v = rootView.findViewById(resID);
            if (v != null) {
                v.setVisibility(View.GONE);
            }
        }

        recyclerView = (RecyclerView) getBottomSheetViews(R.id.bottom_sheet_recycler_view);
        bottomSheetContentLayout = (LinearLayout) getBottomSheetViews(R.id.bottom_sheet_content);
        bottomSheetHeaderLayout = (LinearLayout) getBottomSheetViews(R.id.bottom_sheet_header);
        // Both listeners return true, so the header and the content consume every touch. The
        // events are not passed on to views that lie beneath the sheet.
        bottomSheetHeaderLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        bottomSheetContentLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        bottomSheetHandlerView = (ImageView) getBottomSheetViews(R.id.bottom_sheet_handler);
        shareButton = (FloatingActionButton) getBottomSheetViews(R.id.share_button);
        shareButton.setContentDescription(getResources().getString(R.string.share_button_description));

        // The behaviour is taken from the sheet view in the activity. Registering this fragment
        // routes state changes to onStateChanged and onSlide.
        bottomSheetBehavior = MdvBottomSheetBehaviour.from(getBottomSheetViews(R.id.bottomSheet));
        bottomSheetBehavior.setBottomSheetCallback(this);

        bottomSheetHackView = getBottomSheetViews(R.id.map_buttons_hack_view);
    }

    /**
     * Searches the whole activity hierarchy, so it finds views outside this fragment's rootView.
     * It calls getActivity() directly and therefore needs the fragment to be attached; an unknown
     * id gives null.
     */
    public View getBottomSheetViews(int id) {
        //Looks the view up in the activity layout
        return getActivity().findViewById(id);
    }

    /**
     * Shows a progress dialog whose cancel and dismiss handlers do nothing, then starts a location
     * search if location services are on. The fix goes to
     * currentPositionListenerForRoutePanelButton, which turns it into a StopFinderRequest.
     * handleCurrentPositionNotFound hides the dialog when the search fails.
     */
    protected void currentLocationButtonClicked() {
        showProgressDialog(I18n.get("GPS.SearchingPosition"), new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
            }
        }, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
            }
        });
        // Reset before each search so that a true value left over from an earlier success cannot
        // hide a later failure.
        isCurrentLocationForRoutePanelAvailable = false;
        if (GlobalDataManager.getInstance().locationServicesEnabled()) {
            GlobalDataManager.getInstance().startLocationListeners(currentPositionListenerForRoutePanelButton, 5000L);
        }
    }

    /**
     * Builds the places tab: a linear list whose adapter passes favourite toggles, clicks, long
     * clicks and swipes to this fragment. The lists are read from ProfileManager. The empty text
     * is shown first, and reloadOdvList then sets the final visibility of the text and the list.
     */
    protected void initPlacesTab() {
        placesRecyclerView = rootView.findViewById(R.id.places_recycler_view);
        placesRecyclerView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        placesRecyclerView.setLayoutManager(llm);

        odvHistoryFavouriteRVAdapter = new OdvHistoryFavouriteRVAdapter();
        odvHistoryFavouriteRVAdapter.setToggleFavoriteLsitener(this);
        odvHistoryFavouriteRVAdapter.setViewOnClickListener(this);
        odvHistoryFavouriteRVAdapter.setOnLongClicklistener(this);
        odvHistoryFavouriteRVAdapter.setSwipeListener(this);
        placesRecyclerView.setAdapter(odvHistoryFavouriteRVAdapter);

        // Attaches swipe gestures through a callback built on the adapter, which has this fragment
        // as its swipe listener.
        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(odvHistoryFavouriteRVAdapter);
        ItemTouchHelper mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(placesRecyclerView);

        ArrayList<Odv> lastOdvs = ProfileManager.getInstance(getActivity().getApplicationContext()).getLastOdvs();
        ArrayList<FavoriteOdv> pinnedOdvs = ProfileManager.getInstance(getActivity().getApplicationContext()).getFavoriteOdvs();

        emptyOdvListTextView = rootView.findViewById(R.id.empty_view_odv);
        emptyOdvListTextView.setVisibility(View.VISIBLE);

        reloadOdvList(pinnedOdvs, lastOdvs);
    }

    /**
     * The page's tabs: a tab shows the child of pagesId at its position, and the map buttons only
     * on the map tab.
     */
    protected void initTabs(int tabsId, int pagesId) {
        // Only remembers pagesId here. A tab position is used as an index into
        // SelectedTab.values(), so the TabLayout must not have more tabs than the enum has values.
        tabs = rootView.findViewById(tabsId);
        tabPagesId = pagesId;
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // selectTab calls select() on this tab again. TabLayout reports a tab that is
                // already selected through onTabReselected, which is empty, so the call does not
                // loop.
                selectTab(SelectedTab.values()[tab.getPosition()]);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * Shows only the page whose child index equals the tab value and hides every other page. For
     * example, CONNECTIONS_TAB (2) leaves the third child visible. mapButtonLayout comes from
     * initMap, so initMap must run before the first call.
     */
    protected void selectTab(SelectedTab tab) {
        selectedTab = tab;
        tabs.getTabAt(tab.getValue()).select();
        ViewGroup pages = rootView.findViewById(tabPagesId);
        // Loops over all children, so pages beyond the enum's range stay hidden for every tab.
        for (int i = 0; i < pages.getChildCount(); i++) {
            pages.getChildAt(i).setVisibility(i == tab.getValue() ? View.VISIBLE : View.GONE);
        }
        // The map buttons float over the pages, so they are shown only on the map tab.
        mapButtonLayout.setVisibility(tab == SelectedTab.MAP_TAB ? View.VISIBLE : View.GONE);
    }

    protected void initMap() {
        // Drops the global VELOC_MAP_FILTER value before the new map is built.
        GlobalDataManager.getInstance().removeGlobalValue("VELOC_MAP_FILTER");
        mdvMap = new MdvMap(rootView, R.id.map_view, this.getContext());
        mdvMap.initializeMap();
        mdvMap.setMdvMapListener(this);

        mapButtonLayout = getBottomSheetViews(R.id.map_buttons_layout);
        mapFilterButton = (ImageView) getBottomSheetViews(R.id.map_filter_button);
        // A button whose configuration entry is null keeps the visibility from the layout and gets
        // no click listener.
        if (AppConfig.getInstance().Map_Filter_List != null) {
            mapFilterButton.setVisibility(View.VISIBLE);
            mapFilterButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mapFilterButtonClicked();
                }
            });
        }
        poiFilterButton = (ImageView) getBottomSheetViews(R.id.poi_filter_button);
        if (CompanionAppConfig.getInstance().Companion_Poi_Filter != null) {
            poiFilterButton.setVisibility(View.VISIBLE);
            poiFilterButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    poiFilterButtonClicked();
                }
            });
        }

        mapLayersButton = (ImageView) getBottomSheetViews(R.id.map_layers_button);
        if (AppConfig.getInstance().Map_MapTypes != null) {
            mapLayersButton.setVisibility(View.VISIBLE);
            mapLayersButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mapLayersButtonClicked();
                }
            });
        }

        mapCurrentPositionButton = (ImageView) getBottomSheetViews(R.id.map_current_position_button);
        mapCurrentPositionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mapCurrentPositionButtonClicked();
            }
        });

        //Init the OnDemandCurrentGPSLocation
        currentLocationOnDemandListener = new GlobalDataManager.CurrentOdvListener() {

            // wasSuccessful records whether any fix with valid coordinates arrived, so the warning
            // is logged only for a search that ends without one. The map is centred only on the
            // first valid fix after a button press, because currentPositionButtonClicked is
            // cleared at once.
            private boolean wasSuccessful = false;

            @Override
            public void onNewCurrentOdv(Odv current) {
                if (current.hasValidCoordinates()) {
                    wasSuccessful = true;
                    if (currentPositionButtonClicked) {
                        currentPositionButtonClicked = false;

                        //Center map on user location
                        mdvMap.setViewport(current,
                                AppConfig.getInstance().Map_DefaultZoomlevelInterchange);
                    }
                }
            }

            @Override
            public void onUpdatesStopped(GlobalDataManager.CurrentOdvListener.LocationErrors error) {
                if (!wasSuccessful) {
                    Log.w("GPS", "No position found!");
                }
                currentPositionButtonClicked = false;
            }
        };
        if (this instanceof DetailsFragment) {
            mapCopyright = (TextView) getBottomSheetViews(R.id.map_overlay_copyright);
            rootView.findViewById(R.id.map_overlay_copyright).setVisibility(View.GONE);
        } else {
            mapCopyright = (TextView) getBottomSheetViews(R.id.map_overlay_copyright);
        }
        // Uses the first available map type, so that list must not be empty when the map is set
        // up.
        updateMapCopyright(mdvMap.getAvailableMapTypes().get(0));

        //Resume map filters if they exist
        CompanionPoiFilter poiFilter = CompanionAppConfig.getInstance().Companion_Poi_Filter;
        // The POI filter object lives in the configuration singleton, so toggles made in the POI
        // dialog apply again to each new map. isUsingPoiHierarchy decides whether the enabled
        // items go to the map as hierarchies or as draw classes.
        if (poiFilter != null) {
            if (poiFilter.isUsingPoiHierarchy()) {
                mdvMap.setPoiHieararchies(poiFilter.getEnabledPois());
            } else {
                mdvMap.setPoiDrawClasses(poiFilter.getEnabledPois());
            }
        }
    }

    /**
     * Each tap on a row flips that item's enabled flag on the shared filter object at once and
     * redraws the list. Only OK passes the enabled set to the map. The flags stay as toggled even
     * when the dialog is closed another way; the map receives them at the next OK or initMap.
     */
    private void poiFilterButtonClicked() {
        final CompanionPoiFilter poiFilter = CompanionAppConfig.getInstance().Companion_Poi_Filter;
        final AlertDialog.Builder builderSingle = new AlertDialog.Builder(getContext());
        builderSingle.setTitle(R.string.gis_poi_dialog_title);
        final PoiListAdapter poiListAdapter = new PoiListAdapter(getContext(), R.layout.poi_item_layout);
        poiListAdapter.addAll(poiFilter.getPoiItems());
        poiListAdapter.setClickListener(new PoiListAdapter.PoiListAdapterListener() {
            @Override
            public void onRowclicked(int which) {
                CompanionPoiItem poiItem = (CompanionPoiItem) poiListAdapter.getItem(which);
                //Toggle the state manually
                poiItem.setEnabled(!poiItem.isEnabled());
                poiListAdapter.notifyDataSetChanged();
            }
        });

        // The dialog gets no item listener because the adapter handles row clicks itself.
        builderSingle.setAdapter(
                poiListAdapter,
                null);

        builderSingle.setPositiveButton(
                I18n.get("Ok"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (poiFilter.isUsingPoiHierarchy()) {
                            mdvMap.setPoiHieararchies(poiFilter.getEnabledPois());
                        } else {
                            mdvMap.setPoiDrawClasses(poiFilter.getEnabledPois());
                        }
                    }
                });

        builderSingle.show();
    }

    protected void mapFilterButtonClicked() {
        // Builds parallel title and checked arrays in list order, so the indexSelected of a tick
        // is also the index into Map_Filter_List. Map_Filter_List from CompanionAppConfig must not
        // be null here.
        String[] items = new String[CompanionAppConfig.getInstance().Map_Filter_List.size()];
        boolean[] checkedItems = new boolean[CompanionAppConfig.getInstance().Map_Filter_List.size()];
        for (int i = 0; i < CompanionAppConfig.getInstance().Map_Filter_List.size(); i++) {
            MapFilter filter = CompanionAppConfig.getInstance().Map_Filter_List.get(i);
            items[i] = filter.getTitle();
            checkedItems[i] = filter.isEnabled();
        }

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(getContext().getResources().getString(R.string.map_filter_dialog_title))
                .setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int indexSelected, boolean isChecked) {
                        // Each tick enables or disables its filter right away, before OK is
                        // pressed.
                        if (isChecked) {
                            // If the user checked the item, enable the filter
                            CompanionAppConfig.getInstance().Map_Filter_List.get(indexSelected).onMapFilterEnabled();
                        } else {
                            CompanionAppConfig.getInstance().Map_Filter_List.get(indexSelected).onMapFilterDisabled();
                        }
                    }
                })
                        // Set the action buttons
                .setPositiveButton(I18n.get("Ok"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // OK does not change any filter; it only redraws the map and the vehicle
                        // location layer so the filter changes become visible.
                        mdvMap.refreshMap();
                        mdvMap.refreshVehicleLocationLayer();
                    }
                })
                .create();

        dialog.show();
    }


    protected void mapCurrentPositionButtonClicked() {
        Odv current = GlobalDataManager.getInstance().getCurrentOdv();
        // With a known position that has valid coordinates, the map is centred at the interchange
        // zoom level with no search.
        if (current.hasValidCoordinates()) {
            mdvMap.setViewport(current, AppConfig.getInstance().Map_DefaultZoomlevelInterchange);
        } else {
            // When isLocationServiceEnabled reports false, the button does nothing.
            if (isLocationServiceEnabled()) {
                Snackbar snackbar = Snackbar.make(getCoordinatorLayout(), I18n.get("GPS.SearchingPosition"), Snackbar.LENGTH_LONG);
                snackbar.show();

                currentPositionButtonClicked = true;

                // The flag set just above lets the on-demand listener centre the map on the next
                // valid fix. stopMap removes this listener.
                GlobalDataManager.getInstance().startLocationListeners(currentLocationOnDemandListener, Long.MAX_VALUE);
            }
        }
    }

    /**
     * Opens map type selection dialog
     */
    public void showMapTypeDialog() {
        //Open the dialog
        {
            // Each command stores an index into getAvailableMapTypes in the form
            // !!maptype_<index>. onItemSelected splits the command on the underscore and parses
            // the second part, so !!maptype_2 selects the third type. The list of map types must
            // not change while the dialog is open.
            String title = I18n.get("ChooseWhichMap");
            ArrayList<String> labels = new ArrayList();
            ArrayList<String> commands = new ArrayList();
            for (int j = 0; j < mdvMap.getAvailableMapTypes().size(); j++) {
                MapType mapType = mdvMap.getAvailableMapTypes().get(j);
                labels.add(getContext().getString(mapType.getLocalizedName()));
                commands.add("!!maptype_" + j);
            }

            showDialogChoice(title, labels, commands, new MdvTabActivity.DialogResponseListener() {
                @Override
                public void onItemSelected(String chosenCommand) {
                    if (chosenCommand.equals("Map")) {

                    } else if (chosenCommand.startsWith("!!maptype")) {
                        String[] parts = chosenCommand.split("_");

                        MapType mapType = mdvMap.getAvailableMapTypes().get(Integer.parseInt(parts[1]));
                        mdvMap.switchMapType(mapType, true);
                        updateMapCopyright(mapType);
                    }
                }

                @Override
                public void onCancel() {

                }
            });
        }
    }

    protected void mapLayersButtonClicked() {
        showMapTypeDialog();
    }

    @Override
    public boolean onLongClick(View view) {
        // A long press on a places row only shows a hint, and returning true stops it from also
        // counting as a click.
        Snackbar snackbar = Snackbar.make(getCoordinatorLayout(), R.string.history_lists_on_long_click_hint, Snackbar.LENGTH_LONG);
        snackbar.show();
        return true;
    }

    protected void reloadOdvList() {
        ArrayList<Odv> lastOdvs = ProfileManager.getInstance(getActivity().getApplicationContext()).getLastOdvs();
        ArrayList<FavoriteOdv> pinnedOdvs = ProfileManager.getInstance(getActivity().getApplicationContext()).getFavoriteOdvs();
        reloadOdvList(pinnedOdvs, lastOdvs);
    }

    /**
     * Clears the adapter and resets favouriteLastIndex to -1 before rebuilding, so repeated calls
     * do not duplicate rows. Pinned favourites are added first as pinned copies, then the history
     * entries.
     */
    protected void reloadOdvList(ArrayList<FavoriteOdv> pinnedOdvs, ArrayList<Odv> lastOdvs) {
        //clear adapter, as reloadOdvList will be called multiple x from different places
        odvHistoryFavouriteRVAdapter.clear();
        odvHistoryFavouriteRVAdapter.favouriteLastIndex = -1;

        for (FavoriteOdv odv : pinnedOdvs) {
            FavoriteOdv fav = new FavoriteOdv(odv);
            fav.setPinned(true);
            odvHistoryFavouriteRVAdapter.addFavorite(fav);
        }

        // History entries that ProfileManager reports as favourites are skipped, because they
        // already appear in the pinned part.
        for (Odv odv : lastOdvs) {
            if (!ProfileManager.getInstance().isFavoriteOdv(odv)) {
                odvHistoryFavouriteRVAdapter.add(new FavoriteOdv(odv));
            }
        }

        // Shows either the list or the empty text, never both.
        if (odvHistoryFavouriteRVAdapter.getItemCount() > 0) {
            emptyOdvListTextView.setVisibility(View.GONE);
            placesRecyclerView.setVisibility(View.VISIBLE);
        } else {
            emptyOdvListTextView.setVisibility(View.VISIBLE);
            placesRecyclerView.setVisibility(View.GONE);
        }

    }

    /**
     * Centres the map, records the point with STATUS_ODV, opens the point sheet when the sheet is
     * hidden and returns true. showCustomPointOnMap comes last because prepareBottomSheetForOdv
     * removes any custom point; called earlier, it would take the new point straight off the map.
     */
    @Override
    public boolean showContextView(Odv odv) {
        prepareMapForPoint(odv);
        prepareBottomSheetForOdv(odv);

        if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN) {
            showPointSheet(odvForBottomSheet);
        }
        showCustomPointOnMap(odv);

        return true;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The helper needs an activity, so it is created in onCreate, not in the constructors.
        this.bottomsheetDepartureHelper = new DepartureHelper(getActivity(), this);
    }

    @Override
    public void onDepartureError(int errorCode) {
        this.handleDepartureRequestError(errorCode);
    }

    protected void handleDepartureRequestError(int errorCode) {

    }

    /**
     * The errorCode is not used. The adapter is notified through runOnUiThread so that the change
     * happens on the UI thread.
     */
    @Override
    public void onDepartureRequestFinished(int errorCode) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handleDepartureRequestFinished();
            }
        });
    }

    private void handleDepartureRequestFinished() {
        if (this.bottomsheetDeparturesRVAdapter != null) {
            this.bottomsheetDeparturesRVAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onNewDeparture(final Departure dep) {
        // Departures are dropped once the fragment is detached, and when the sheet no longer shows
        // a STATUS_ODV point. This keeps late results for a closed or changed sheet out of the
        // list.
        if (getActivity() != null && this.bottomSheetStatus == STATUS_ODV) {
            this.hideBottomSheetProgressview();
            getActivity().runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    handleNewDeparture(dep);
                }
            });
        }
    }

    private void handleNewDeparture(Departure dep) {
        this.refreshDeparturesByStop(dep);
    }

    private void hideBottomSheetProgressview() {
    }

    @Override
    public void onFragmentChanged() {
        super.onFragmentChanged();
        this.clearBottomSheet();
        // Beyond clearing the sheet, the share button is hidden so it does not stay on the next
        // screen.
        shareButton.setVisibility(View.GONE);
    }

    /**
     * Picks the kind of sheet from the point type. Any type starting with veloc takes the veloc
     * branch, and poi_point takes the POI branch only when a POI filter is configured. Every other
     * point, including poi_point without a filter, is prepared as an ordinary point. Only state is
     * prepared here; nothing opens the sheet.
     */
    @Override
    public void onPointClicked(Odv odv) {
        prepareMapForPoint(odv);
        if (odv.getType().startsWith("veloc")) {
            prepareBottomSheetForVeloc(odv);
        } else if (CompanionAppConfig.getInstance().Companion_Poi_Filter != null && "poi_point".equals(odv.getType())) {
            prepareBottomSheetForPOI(odv);
        } else {
            prepareBottomSheetForOdv(odv);
        }
    }

    protected void prepareMapForPoint(Odv odv) {
        this.mdvMap.setViewport(odv);
    }

    /**
     * Setting the header to GONE and then VISIBLE requests a new layout pass for it. isAdded keeps
     * the callback from touching views after the fragment has been detached.
     */
    @Override
    public void onStateChanged(@NonNull View bottomSheet, int newState) {
        //Redraw the header when the bottom sheet gets collapsed
        if (isAdded() && newState == BottomSheetBehavior.STATE_COLLAPSED) {
            bottomSheetHeaderLayout.setVisibility(View.GONE);
            bottomSheetHeaderLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSlide(@NonNull View bottomSheet, float slideOffset) {
    }

    /**
     * Hides the sheet, empties the header and the content, detaches the departure adapter, and
     * resets the point and the status. Because the status returns to defaultStatus, departures
     * that arrive later are ignored.
     */
    protected void clearBottomSheet() {
        bottomSheetHehaviorHide();
        bottomSheetHeaderLayout.removeAllViews();
        bottomSheetContentLayout.removeAllViews();
        recyclerView.setAdapter(null);
        this.odvForBottomSheet = null;
        this.bottomSheetStatus = this.defaultStatus;
    }

    /**
     * Makes the sheet hideable before asking for STATE_HIDDEN, the order that BottomSheetBehavior
     * requires.
     */
    private void bottomSheetHehaviorHide() {
        bottomSheetBehavior.setHideable(true);
        this.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    /**
     * removeCustomPointFromMap runs before odvForBottomSheet is overwritten, so it clears the
     * highlight of the previous point, not the new one. The prepareBottomSheetFor methods all
     * share these steps and differ only in the status they store; the disruption variant stores
     * STATUS_ODV as well.
     */
    protected void prepareBottomSheetForOdv(Odv odv) {
        removeCustomPointFromMap();
        if (shareButton != null) {
            shareButton.setVisibility(View.GONE);
        }
        this.bottomSheetStatus = STATUS_ODV;
        bottomSheetBehavior.setHideable(true);
        this.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        this.odvForBottomSheet = odv;
    }

    protected void prepareBottomSheetForVeloc(Odv odv) {
        removeCustomPointFromMap();
        if (shareButton != null) {
            shareButton.setVisibility(View.GONE);
        }
        this.bottomSheetStatus = STATUS_VELOC;
        bottomSheetBehavior.setHideable(true);
        this.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        this.odvForBottomSheet = odv;
    }

    protected void prepareBottomSheetForPOI(Odv odv) {
        removeCustomPointFromMap();
        if (shareButton != null) {
            shareButton.setVisibility(View.GONE);
        }
        this.bottomSheetStatus = STATUS_POI;
        bottomSheetBehavior.setHideable(true);
        this.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        this.odvForBottomSheet = odv;
    }

    private void prepareBottomSheetForDisruptionReport(Odv odv) {
        removeCustomPointFromMap();

        if (shareButton != null) {
            shareButton.setVisibility(View.GONE);
        }
        this.bottomSheetStatus = AbstractRouteFragment.STATUS_ODV;
        bottomSheetBehavior.setHideable(true);
        this.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        this.odvForBottomSheet = odv;
    }

    /**
     * The adapter must exist; showPointSheet creates it before asking for departures. The origin
     * is set again for each departure and then the departure is appended.
     */
    private void refreshDeparturesByStop(Departure dep) {
        if (getActivity() != null) {
            this.bottomsheetDeparturesRVAdapter.setOrigin(this.stopForDepartures);
            this.bottomsheetDeparturesRVAdapter.addToSimpleList(dep);
        }
    }

    /**
     * Registers each listener for the default orientation sensor at game rate. When registration
     * fails, for example because the device has no such sensor, it is only logged. A null array
     * does nothing. The same listeners should later go to unRegisterOrientationSensor.
     */
    protected void registerOrientationSensor(SensorEventListener... listeners) {
        if (listeners != null) {
            SensorManager sm = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);

            for (SensorEventListener listener : listeners) {
                if (!sm.registerListener(listener, sm.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME)) {
                    MDVLogger.d("Map", "Could not register a sensor listener! " + listener.toString());
                }
            }
        }
    }

    /**
     * Does nothing while no stop is set. The time comes from DateTimeHelper. Arrivals are
     * requested only when the departure/arrival choice is not suppressed and the global
     * DepartureOrArrivalTime equals arr; null or any other value means departures.
     */
    protected void requestDeparturesForStop(int numberOfDepartures, boolean allowAssignedStops) {
        if (this.stopForDepartures != null) {
            long departureTime = DateTimeHelper.getDateTimeInMilisForDeparture();
            boolean isArrival = false;
            if (!AppConfig.getInstance().Departures_SuppressDepArrChoice) {
                String depOrArr = (String) GlobalDataManager.getInstance().getGlobalValue("DepartureOrArrivalTime");
                if (depOrArr != null && depOrArr.equals("arr")) {
                    isArrival = true;
                } else {
                    isArrival = false;
                }
            }

            // When allowAssignedStops is true, the request goes without the proximity footwalk
            // option; when false, it goes without assigned stops.
            if (allowAssignedStops) {
                this.bottomsheetDepartureHelper.requestDeparturesWithoutProxFootwalk(this.stopForDepartures, departureTime, isArrival, numberOfDepartures);
            } else {
                this.bottomsheetDepartureHelper.requestDeparturesWithoutAssignedStops(this.stopForDepartures, departureTime, isArrival, numberOfDepartures);
            }
        }
    }

    /**
     * Only stop points, TYPE_ODV_STOP or TYPE_ODV_ANY_STOP compared without case, can be dragged
     * and get a handle that toggles the sheet. Every other point gets a sheet the user cannot
     * drag. Reads odvForBottomSheet, so a prepare method must have set it first.
     */
    protected void setBottomSheetBehaviour() {
        //set behaviour
        if (Odv.TYPE_ODV_STOP.equalsIgnoreCase(odvForBottomSheet.getType())
            || Odv.TYPE_ODV_ANY_STOP.equalsIgnoreCase(odvForBottomSheet.getType())) {
            // The handle sends a collapsed sheet to expanded and any other state to collapsed, so
            // a half-expanded sheet collapses on a tap.
            bottomSheetBehavior.setAllowUserDragging(true);
            bottomSheetHandlerLayout = getBottomSheetViews(R.id.bottom_sheet_handler_layout);
            if (bottomSheetHandlerLayout != null) {
                bottomSheetHandlerLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //toggle between collapsed and expanded
                        if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                        } else {
                            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        }
                    }
                });
            }
        } else {
            bottomSheetBehavior.setAllowUserDragging(false);
        }
    }

    /**
     * With a custom point: if it carries the DisruptionReport tag, the highlight of the current
     * sheet point is turned off first, and then the point is removed. Without a custom point: the
     * sheet point's highlight is turned off, which clears the highlight set by showVelocSheet. The
     * map is refreshed in both cases.
     */
    protected void removeCustomPointFromMap() {
        if (customPointOdv != null) {
            if (customPointOdv.hasTag("DisruptionReport")) {
                mdvMap.disableHighlight(odvForBottomSheet);
            }

            this.mdvMap.removePoint(customPointOdv);
            this.mdvMap.refreshMap();
            customPointOdv = null;
        } else {
            //make sure every highlight is cleared from the map
            mdvMap.disableHighlight(odvForBottomSheet);
            mdvMap.refreshMap();

        }
    }

    /**
     * Builds the shared text: a header naming the first trip's origin and destination, then for
     * each trip a line with date, times and duration, followed by its events. Only the start
     * event, vehicle legs and walks produce text. Returns null for a null or empty list.
     */
    private String createContentForSharing(ArrayList<Trip> trips) {

        if (trips == null || trips.size() == 0) {
            return null;
        }

        String content = "";


        Trip first = trips.get(0);

        String header = I18n.get("ShareTripsWhatsAppHeader");
        header = header.replaceAll("<ORIGIN>", first.getOrigin().getFullNameWithoutPlatform());
        header = header.replaceAll("<DESTINATION>", first.getDestination().getFullNameWithoutPlatform());
        content += header + "\n\n";

        for (int i = 0; i < trips.size(); i++) {
            Trip trip = trips.get(i);
            // Each trip opens with a line shaped as date, departure time - arrival time
            // (duration), using the app's timeformat resource for the times.
            content += DateTimeHelper.getDateString(trip.getPlannedDepartureStamp(), null) + ", " + DateTimeHelper.getTimeString(trip.getPlannedDepartureStamp(), getContext().getString(R.string.timeformat)) + " - " + DateTimeHelper.getTimeString(trip.getPlannedArrivalStamp(), getContext().getString(R.string.timeformat)) + " (" + DateTimeHelper.getDurationString(trip.getPlannedDepartureStamp(), trip.getPlannedArrivalStamp(), false) + "):\n\n";

            List<TripEvent> events = TripEvent.generateFromTrip(trip, false);
            for (int j = 0; j < events.size(); j++) {
                TripEvent event = events.get(j);
                if (event.getAction() == TripEvent.Action.STARTING_AT) {
                    content += I18n.get("TripAction." + event.getActionName()) + " " + event.getLocation().getFullName() + "\n\n";
                } else if (event.getAction() == TripEvent.Action.ENTER_VEHICLE) {

                    // Looks ahead for the next EXIT_VEHICLE event and moves j along with k, so the
                    // outer loop continues after that exit and skips the events in between. With
                    // no exit, j reaches the last index, the outer loop ends and the leg is left
                    // out.
                    TripEvent exit = null;
                    for (int k = j + 1; k < events.size(); k++) {
                        j++;
                        if (events.get(j).getAction() == TripEvent.Action.EXIT_VEHICLE) {
                            exit = events.get(j);
                            break;
                        }
                    }

                    if (exit != null) {

                        String lineName = event.getDisplayLineName();
                        String motKey = "Mot_" + event.getMot();
                        String motName = I18n.get(motKey);
                        if (!motName.equals(motKey) && motName.length() > 0 && !lineName.contains(motName)) {
                            lineName = motName + " " + lineName;
                        }

                        // A leg reads: planned start time, line, direction text and the stop
                        // summary, then a line with an arrow, the exit time and the exit location.
                        content += DateTimeHelper.getTimeString(event.getPlannedTime(), getContext().getString(R.string.timeformat)) + " " + lineName + " " + event.getTowardsText() + setPassedStops(event) + "\n -> " + DateTimeHelper.getTimeString(exit.getPlannedTime(), getContext().getString(R.string.timeformat)) + " " + exit.getLocation().getFullName() + "\n\n";
                    }

                } else if (event.getAction() == TripEvent.Action.WALK) {
                    // A walk prints its action and location, then a footpath summary in
                    // parentheses, then one indented line for each turn instruction. A blank line
                    // is added here only when there are no instructions.
                    content += I18n.get("TripAction." + event.getActionName()) + " " + event.getLocation().getFullName() + "\n";
                    content += "(" + setWalkingInformationForSharing(event) + ")\n";
                    if (event.getChildEvents().size() == 0) {
                        content += "\n";
                    }

                    DecimalFormat df = new DecimalFormat("0.00");

                    for (int k = 0; k < event.getChildEvents().size(); k++) {
                        TripEvent pred;
                        // Each instruction after the first begins with the distance stored on the
                        // previous instruction. That distance is shown in miles with two decimals
                        // when App_UnitOfLength is ft, and in metres otherwise.
                        if (k == 0) {
                            pred = null;
                        } else {
                            pred = event.getChildEvents().get(k - 1);
                        }
                        TripEvent ti = event.getChildEvents().get(k);

                        content += "    - ";

                        if (pred != null) {
                            String dist = I18n.get("TurnInstruction.After");
                            if ("ft".equals(AppConfig.getInstance().App_UnitOfLength)) {
                                dist = dist.replaceAll("<distance>", df.format(convertMetersToMiles(pred.getDistance())) + "mi.");
                            } else {
                                dist = dist.replaceAll("<distance>", pred.getDistance() + "m");
                            }
                            content += dist + " ";
                        }

                        String action = I18n.get("TripAction." + ti.getActionName());
                        // The WithLocation wording is used only when the instruction has a
                        // location with a non-empty name and that key exists in I18n.
                        if (ti.getLocation() != null && ti.getLocation().getFullName().length() > 0 && I18n.has("TripAction." + ti.getActionName() + ".WithLocation")) {
                            action = I18n.get("TripAction." + ti.getActionName() + ".WithLocation");
                        }
                        // When the default locale's language displays as English, the first letter
                        // is lowercased so the action can follow the distance phrase; Turn left
                        // becomes turn left. This also applies to the first instruction, which has
                        // no distance phrase.
                        if (action.length() > 1) {
                            if (Locale.getDefault().getDisplayLanguage().equals("English")){
                                action = action.substring(0, 1).toLowerCase() + action.substring(1);
                            }
                        }
                        content += action + (ti.getLocation() != null ? " " + ti.getLocation().getFullName() : "") + "\n";
                    }
                }
            }

            // The separator goes only between trips, so a single trip ends without one.
            if (i < trips.size() - 1) {
                content += "\n----\n";
            }
        }
        return content;
    }

    /**
     * Returns the Footpath word, then a colon with distance and unit when the distance is
     * positive, then the duration when it is positive. The comma appears only when a distance came
     * first. For example, 400 metres plus a duration gives the translated Footpath: 400 Meters,
     * followed by the duration. When both are zero, only the Footpath word is returned.
     */
    private String setWalkingInformationForSharing(TripEvent tripEvent) {
        StringBuilder sb = new StringBuilder();
        sb.append(I18n.get("Footpath"));
        //check if walking information should be shown
        int distance = tripEvent.getDistance();
        if (distance > 0) {
            if ("ft".equals(AppConfig.getInstance().App_UnitOfLength)) {
                DecimalFormat df = new DecimalFormat("0.00");
                sb.append(": ");
                sb.append(df.format(convertMetersToMiles(distance)));
                sb.append(" ");
                sb.append(I18n.get("Miles"));
            } else {
                sb.append(": ");
                sb.append(distance);
                sb.append(" ");
                sb.append(I18n.get("Meters"));
            }
        }
        long duration = tripEvent.getDuration();
        if (duration > 0) {
            //only show comma, if distance was set before
            if (distance > 0) {
                sb.append(",");
            }
            sb.append(" ");
            // The two AppConfig flags choose between a numbers-only duration and the formatted
            // one, which may be wrapped in parentheses.
            if (AppConfig.getInstance().TripView_ShowDurationWithJustNumbers) {
                String durationString = DateTimeHelper.getDurationStringJustNumbers(duration);
                sb.append(durationString);
            } else {
                String durationString = DateTimeHelper.getDurationString(duration, false);
                if (AppConfig.getInstance().TripView_ShowDurationParenthesis) {
                    sb.append("(");
                    sb.append(durationString);
                    sb.append(")");
                } else {
                    sb.append(durationString);
                }
            }
        }
        return sb.toString();
    }

    /**
     * Converts through feet: metres × 3.2808399 / 5280. For example, 1000 m gives 3280.84 ft,
     * about 0.621 mi. The result is never below 0.01, so 5 m (0.0031 mi) becomes 0.01 and never
     * prints as 0.00; negative input also becomes 0.01.
     */
    public double convertMetersToMiles(double distance) {
        //conversion factor 1 meter = 3.2808399 feet
        //conversion factor 1 mile = 5280 feet
        double miles = (distance * 3.2808399) / 5280.0;
        if (miles < 0.01) {
            miles = 0.01;
        }
        return miles;
    }

    /**
     * Returns an empty string for a leg without child events. Otherwise it returns a parenthesised
     * stop count and, when positive, a duration. The count is the number of child events plus one,
     * so 3 children give 4 stops.
     */
    private String setPassedStops(TripEvent tripEvent) {
        String result = "";
        if (tripEvent.hasChildEvents()) {
            ArrayList<TripEvent> childEvents = tripEvent.getChildEvents();

            // -1 marks that there is no successor; the positive check below then leaves the
            // duration out.
            long duration = -1;
            //duration until the successor event
            if (tripEvent.getSuccessor() != null) {
                // The gap runs from this event's time to the successor's time. When the successor
                // is a CONNECTION_INFO_97 event, its location's real time is used instead.
                if (tripEvent.getSuccessor().getAction() == TripEvent.Action.CONNECTION_INFO_97) {
                    //subtract real time if available
                    duration = tripEvent.getSuccessor().getLocation().getRealTime() - tripEvent.getTime();
                } else {
                    //subtracts planned time
                    duration = tripEvent.getSuccessor().getTime() - tripEvent.getTime();
                }
            }
            StringBuilder sb = new StringBuilder();
            sb.append(" (");
            sb.append(childEvents.size() + 1);
            sb.append(" ");
            sb.append(getString(R.string.stops));
            sb.append(",");

            if (duration > 0) {
                sb.append(" ");
                if (AppConfig.getInstance().TripView_ShowDurationWithJustNumbers) {
                    String durationString = DateTimeHelper.getDurationStringJustNumbers(duration);
                    sb.append(durationString);
                } else {
                    String durationString = DateTimeHelper.getDurationString(duration, false);
                    if (AppConfig.getInstance().TripView_ShowDurationParenthesis) {
                        sb.append("(" + durationString + ")");
                    } else {
                        sb.append(durationString);
                    }
                }
            }
            sb.append(")");
            result = sb.toString();
        }
        return result;
    }

    /**
     * Wraps the single trip in a list for createContentForSharing and sends the text as text/plain
     * through a chooser titled with the menu_share string.
     */
    protected void shareTrip(Trip trip) {
        ArrayList<Trip> trips = new ArrayList<>();
        trips.add(trip);
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, createContentForSharing(trips));
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.menu_share)));
    }

    /**
     * Switches StateManager to DateTime while the picker is open and back to StateManagerKey when
     * it is dismissed. The picker starts at the global DateTime or at now, in arrival mode when
     * DepartureOrArrivalTime equals arr. The caller decides whether the departure/arrival toggle
     * is shown.
     */
    public void showDateTimeDialog(boolean suppressDepArr) {
        StateManager.getInstance().changeToState("DateTime");
        Long dt = (Long) GlobalDataManager.getInstance().getGlobalValue("DateTime");
        if (dt == null) {
            dt = System.currentTimeMillis();
        }

        String depArr = (String) GlobalDataManager.getInstance().getGlobalValue("DepartureOrArrivalTime");
        boolean isArrival;
        if (depArr != null && depArr.equals("arr")) {
            isArrival = true;
        } else {
            isArrival = false;
        }


        CompanionDateTimePickerDialog dialog = new CompanionDateTimePickerDialog(getContext(),
                dt,
                isArrival,
                1);
        {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setShowDepArrToggle(!suppressDepArr);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    StateManager.getInstance().changeToState(StateManagerKey);
                }
            });
            dialog.setListener(new CompanionDateTimePickerDialog.DatePickerDialogListener() {
                @Override
                public void datePickerDoneButtonClicked(Date selectedDate, boolean didChangeDate, boolean isArrival) {
                    if (isArrival) {
                        GlobalDataManager.getInstance().saveGlobalValue("DepartureOrArrivalTime", "arr");
                    } else {
                        GlobalDataManager.getInstance().saveGlobalValue("DepartureOrArrivalTime", "dep");
                    }
                    // A selected time of -1 means now: DateTime is removed, and setDateTimeText
                    // then shows the Now label. Otherwise the time is stored only when the user
                    // changed the date. dateTimeChanged runs in both of these cases but not when
                    // nothing changed. The arr/dep choice is saved every time.
                    if (selectedDate.getTime() == -1) {
                        GlobalDataManager.getInstance().removeGlobalValue("DateTime");
                        dateTimeChanged();

                    } else if (didChangeDate) {
                        GlobalDataManager.getInstance().saveGlobalValue("DateTime", selectedDate.getTime());
                        dateTimeChanged();
                    }

                    if (isAdded()) {
                        setDateTimeText();
                    }
                }
            });

            dialog.show();
        }
    }

    /**
     * Works like the boolean overload, except that the toggle is hidden when the global
     * DateTimeSupressDepArr value is true; a missing value shows the toggle.
     */
    public void showDateTimeDialog() {
        StateManager.getInstance().changeToState("DateTime");
        Long dt = (Long) GlobalDataManager.getInstance().getGlobalValue("DateTime");
        if (dt == null) {
            dt = System.currentTimeMillis();
        }

        boolean suppressDepArr = false;
        if (GlobalDataManager.getInstance().hasGlobalValue("DateTimeSupressDepArr")) {
            suppressDepArr = (Boolean) GlobalDataManager.getInstance().getGlobalValue("DateTimeSupressDepArr");
        }

        String depArr = (String) GlobalDataManager.getInstance().getGlobalValue("DepartureOrArrivalTime");
        boolean isArrival;
        if (depArr != null && depArr.equals("arr")) {
            isArrival = true;
        } else {
            isArrival = false;
        }


        CompanionDateTimePickerDialog dialog = new CompanionDateTimePickerDialog(getContext(),
                dt,
                isArrival,
                1);
        {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setShowDepArrToggle(!suppressDepArr);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    StateManager.getInstance().changeToState(StateManagerKey);
                }
            });
            dialog.setListener(new CompanionDateTimePickerDialog.DatePickerDialogListener() {
                @Override
                public void datePickerDoneButtonClicked(Date selectedDate, boolean didChangeDate, boolean isArrival) {
                    if (isArrival) {
                        GlobalDataManager.getInstance().saveGlobalValue("DepartureOrArrivalTime", "arr");
                    } else {
                        GlobalDataManager.getInstance().saveGlobalValue("DepartureOrArrivalTime", "dep");
                    }
                    if (selectedDate.getTime() == -1) {
                        GlobalDataManager.getInstance().removeGlobalValue("DateTime");
                        dateTimeChanged();

                    } else if (didChangeDate) {
                        GlobalDataManager.getInstance().saveGlobalValue("DateTime", selectedDate.getTime());
                        dateTimeChanged();
                    }

                    if (isAdded()) {
                        setDateTimeText();
                    }
                }
            });

            dialog.show();
        }
    }

    /**
     * Hook called after the picker stores or removes DateTime; it does nothing in this class.
     */
    protected void dateTimeChanged() {

    }

    /**
     * Preselects the point already stored globally under Origin, Destination or Via for that type.
     * It then asks the controller to show the suggest fragment through a SHOW_LOWER_PAGE command
     * with the fragment as PARAMETER_PAGE.
     */
    protected void showOdvSuggestFragment(OdvSuggestFragment2.OdvSuggestType type) {
        Odv odv = null;
        if (type == OdvSuggestFragment2.OdvSuggestType.ORIGIN) {
            odv = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
        } else if (type == OdvSuggestFragment2.OdvSuggestType.DESTINATION) {
            odv = (Odv) GlobalDataManager.getInstance().getGlobalValue("Destination");
        } else if (type == OdvSuggestFragment2.OdvSuggestType.VIA) {
            odv = (Odv) GlobalDataManager.getInstance().getGlobalValue("Via");
        }

        OdvSuggestFragment2 odvSuggestFragment = new OdvSuggestFragment2(this.getAppFragmentController(), type);
        if (odv != null) {
            odvSuggestFragment.setPreselectedOdv(odv);
        }

        Command cmd = new Command("SHOW_LOWER_PAGE");
        cmd.setParameter("PARAMETER_PAGE", odvSuggestFragment);
        this.getAppFragmentController().onCommandTriggered(this, cmd);
    }
    
    /**
     * The text and the selected or unselected background show whether a point is set; a null point
     * clears the field. setBackground exists from API 16 (JELLY_BEAN), so older versions use
     * setBackgroundDrawable.
     */
    protected void setTextField(Odv odv, TextView field) {
        if (odv != null) {
            field.setText(odv.getFullNameWithoutPlatform());
            Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.trip_overview_textfield_backround_selected);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                field.setBackground(drawable);
            } else {
                //noinspection deprecation
                field.setBackgroundDrawable(drawable);
            }
        } else {
            field.setText("");
            Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.trip_overview_textfield_backround);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                field.setBackground(drawable);
            } else {
                //noinspection deprecation
                field.setBackgroundDrawable(drawable);
            }
        }
    }

    /**
     * Builds the label from the departure or arrival word and then either the stored date and time
     * or the translated Now. The arrival word appears only when the stored value exists, is not
     * dep and showAlwaysDeparture is false, so a null value counts as departure.
     */
    protected void setDateTimeText(boolean showAlwaysDeparture) {
        Long dt = (Long) GlobalDataManager.getInstance().getGlobalValue("DateTime");
        String depOrArr = (String) GlobalDataManager.getInstance().getGlobalValue("DepartureOrArrivalTime");

        String dateString = DateTimeHelper.getDateString(dt != null ? dt : System.currentTimeMillis(), null);
        StringBuilder sb = new StringBuilder();
        String timeString = "";
        if (depOrArr != null && !depOrArr.equals("dep") && !showAlwaysDeparture) {
            sb.append(getResources().getString(R.string.arrival));
            sb.append(" ");
        } else {
            sb.append(getResources().getString(R.string.departure));
            sb.append(" ");
        }

        if (dt == null) {
            timeString = timeString + " " + I18n.get("Now");
        } else {
            sb.append(dateString);
            sb.append(" ");
            timeString = timeString + " " + DateTimeHelper.getTimeString(dt, null);
        }

        sb.append(timeString);
        dateTimeTextView.setText(sb.toString());
    }

    protected void setDateTimeText() {
        setDateTimeText(false);
    }

    /**
     * Tracks the point so that removeCustomPointFromMap can take it off the map. A second call
     * replaces the tracked reference.
     */
    protected void showCustomPointOnMap(Odv odv) {
        customPointOdv = odv;
        mdvMap.addPointWithHighlight(odv);
    }

    /**
     * The map part runs only when a map was created, but the on-demand location listener is
     * removed in every case.
     */
    protected void stopMap() {
        if (mdvMap != null) {
            mapButtonLayout.setVisibility(View.GONE);
            mdvMap.stopMap();
        }

        GlobalDataManager.getInstance().removeLocationListener(currentLocationOnDemandListener);
    }

    /**
     * The LowerPage argument tells the settings fragment how it was opened, and the command also
     * puts it on the back stack. isSettingsButtonClicked is cleared again in onPause.
     */
    protected void openSettingsFragmentAsLowerPage() {
        SettingsFragment fragment = new SettingsFragment(this.getAppFragmentController());
        Bundle bundle = new Bundle();
        bundle.putBoolean("LowerPage", true);
        fragment.setArguments(bundle);

        Command cmd = new Command("SHOW_LOWER_PAGE");
        cmd.setParameter("PARAMETER_ADD_TO_BACKSTACK", true);
        cmd.setParameter("PARAMETER_PAGE", fragment);
        this.getAppFragmentController().onCommandTriggered(this, cmd);
        isSettingsButtonClicked = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        isSettingsButtonClicked = false;
        // Removes currentPositionListener so location updates stop while the fragment is paused.
        GlobalDataManager.getInstance().removeLocationListener(currentPositionListener, false);
    }

    /**
     * Uses getToolbarCustomView, which returns null in this class, so a subclass must override it
     * before calling this. Tapping the layout opens the settings as a lower page.
     */
    protected void createChangedSettingsLayout() {
        changedSettingsLayout = getToolbarCustomView().findViewById(R.id.mot_options_layout);
        int backgroundColor = CompanionAppConfig.getInstance().Color_Customizer.getChangedSettingsColor(getContext());
        changedSettingsLayout.setBackgroundColor(backgroundColor);
        changedSettingsTextView = getToolbarCustomView().findViewById(R.id.mot_options_text);
        changedSettingsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSettingsFragmentAsLowerPage();
            }
        });
    }

    /**
     * Base hook with no toolbar view; createChangedSettingsLayout needs an override that returns
     * the view holding mot_options_layout.
     */
    @SuppressWarnings("WeakerAccess")
    protected View getToolbarCustomView() {
        return null;
    }

    /**
     * Does nothing before createChangedSettingsLayout has run. A text that differs from the last
     * one, ignoring case, sets reCalculateAfterChangedSettings. A non-empty text is shown when
     * allowed. Otherwise the default label appears when Settings_ShowSettingsInfoOnTripsFragment
     * is set, and the layout is hidden in any other case.
     */
    protected void resetChangedSettings(boolean showIfAnythingChanged) {
        if (changedSettingsLayout != null) {
            String text = ProfileManager.getInstance().getChangedSettingsText();
            // changedSettingsText starts out empty, so the first non-empty text always requests a
            // recalculation.
            if (!changedSettingsText.equalsIgnoreCase(text)) {
                reCalculateAfterChangedSettings = true;
            }
            changedSettingsText = text;
            if (changedSettingsText.length() > 0 && showIfAnythingChanged) {
                changedSettingsLayout.setVisibility(View.VISIBLE);
                changedSettingsTextView.setText(changedSettingsText);
            } else if (AppConfig.getInstance().Settings_ShowSettingsInfoOnTripsFragment) {
                changedSettingsLayout.setVisibility(View.VISIBLE);
                changedSettingsTextView.setText(getResources().getString(R.string.default_settings_label));
            } else {
                changedSettingsLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Restores the default status, lets the user drag again after setBottomSheetBehaviour may have
     * blocked it, hides the sheet and removes the custom point. Unlike clearBottomSheet it keeps
     * the views and odvForBottomSheet, so removeCustomPointFromMap can still turn off that point's
     * highlight.
     */
    protected void closePointSheet() {
        this.bottomSheetStatus = defaultStatus;
        bottomSheetBehavior.setAllowUserDragging(true);
        this.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        removeCustomPointFromMap();
    }

    /**
     * Shows a sheet with only a header for the point: the close icon, the action row and the
     * handle are hidden, and no content list is added. A configured Veloc_BottomSheetCustomizer
     * fills the header; otherwise standardVelocHeaderCustomization does. The point is highlighted
     * on the map.
     */
    protected void showVelocSheet(Odv odv) {
        bottomSheetHeaderLayout.removeAllViews();
        bottomSheetContentLayout.removeAllViews();
        setBottomSheetBehaviour();

        //disable handler
        getBottomSheetViews(R.id.bottom_sheet_handler_layout).setVisibility(View.GONE);

        final LinearLayout odvBottomSheetView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.bottomsheet_odv_header, bottomSheetHeaderLayout, false);
        odvBottomSheetView.findViewById(R.id.close_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closePointSheet();
            }
        });

        odvBottomSheetView.findViewById(R.id.bottom_sheet_action_layout).setVisibility(View.GONE);

        ImageView odvIcon = odvBottomSheetView.findViewById(R.id.point_icon);

        TextView odvName = odvBottomSheetView.findViewById(R.id.point_name);
        TextView delayTextView = odvBottomSheetView.findViewById(R.id.point_place_name);


        if (CompanionAppConfig.getInstance().Veloc_BottomSheetCustomizer != null) {
            CompanionAppConfig.getInstance().Veloc_BottomSheetCustomizer.customizeHeader(odvBottomSheetView, odv);
        } else {
            this.standardVelocHeaderCustomization(odvName, delayTextView, odvIcon, odv);
        }

        bottomSheetHeaderLayout.addView(odvBottomSheetView);

        //show custom view
        mdvMap.enableHighlight(odv);

        boolean addHandlerHeight = false;

        // Computed before the delayed task, so the task only applies a finished value.
        final int totalPeekHeight = calculatePeakHeightForVelocSheet(addHandlerHeight);

        // The peek height and the collapsed state are applied 200 ms later through the header's
        // message queue, after the new header has been added.
        bottomSheetHeaderLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                bottomSheetBehavior.setPeekHeight(totalPeekHeight);
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                Log.d("KA", "postDelay: ");
            }
        }, 200);
    }

    /**
     * The peek height is the header's minimum height, plus 24 dp from Lollipop on. For example,
     * with a 72 px header at density 2 the result is 72 + 48 = 120 px.
     */
    @SuppressWarnings("SameParameterValue")
    protected int calculatePeakHeightForVelocSheet(boolean addHandlerHeight) {
        int totalPeekHeight;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            totalPeekHeight = getResources().getDimensionPixelSize(R.dimen.bottom_sheet_odv_header_layout_min_height)
                              + UIHelper.convertDpToPixelAsInt(24, getContext());
        } else {
            totalPeekHeight = getResources().getDimensionPixelSize(R.dimen.bottom_sheet_odv_header_layout_min_height);
        }

        return totalPeekHeight;
    }


    /**
     * The icon comes from the icon customizer when configured, then from a bitmap named map_type_
     * plus the type, then from a bitmap named as the type. The delay text is the description,
     * unless a tag containing DELAY_ exists; then it is the first such tag with DELAY_ removed and
     * trimmed.
     */
    protected void standardVelocHeaderCustomization(TextView headerNameView, TextView delayTextView, ImageView odvIcon, Odv odv) {
        Bitmap icon = null;
        if (AppConfig.getInstance().Map_IconCustomizer != null) {
            icon = AppConfig.getInstance().Map_IconCustomizer.generateVelocIcon(odv, this.getContext());
        }
        if (icon == null) {
            icon = ImageHelper.getBitmap(getContext(), "map_type_" + odv.getType());
        }

        if (icon == null) {
            icon = ImageHelper.getBitmap(getContext(), odv.getType());
        }

        odvIcon.setImageBitmap(icon);

        headerNameView.setText(this.getVelocDisplayText(odv));

        String delay = odv.getDescription();
        for (String t : odv.getTags()) {
            if (t.contains("DELAY_")) {
                delay = t;
                break;
            }
        }

        // Types ending in rt count as real-time vehicles.
        boolean isRealTime = odv.getType().endsWith("rt");
        boolean showDelay = true;
        delay = delay.replace("DELAY_", "").trim();

        // A real-time delay of zero is shown as "+0" in green. Non-real-time vehicles and
        // negative or unknown delays are shown in red.
        if (isRealTime && delay.replaceAll("\\D", "").equals("0")) {
            delay = "+0";
            delayTextView.setTextColor(0xff00aa00);//green
        } else if (delay.contains("-")
                || delay.contains(I18n.get("Veloc_UnknownVehiclePosition"))
                || !isRealTime) {
            delayTextView.setTextColor(Color.RED);
        } else if (delay.contains("+")) {
            delayTextView.setTextColor(Color.RED);
        } else {
            showDelay = false;
        }

        // The unknown-position text is replaced by the app's unknown_delay string before it is
        // displayed.
        if (delay.contains(I18n.get("Veloc_UnknownVehiclePosition"))) {
            delay = getResources().getString(R.string.unknown_delay);
        }

        // A hidden delay view stays hidden; nothing here makes it visible again.
        if (showDelay && delay != null && delay.length() > 0) {
            delayTextView.setText(delay);
        } else {
            delayTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Puts the additional name before the name unless it is null or already part of the name. For
     * example, S1 with Airport gives S1 Airport, while a name S1 Airport stays as it is.
     */
    public String getVelocDisplayText(Odv odv) {
        String result;
        if (odv.getAdditionalName() != null && !odv.getName().contains(odv.getAdditionalName())) {
            StringBuilder combinedLineName = new StringBuilder(odv.getAdditionalName());
            combinedLineName.append(" ");
            combinedLineName.append(odv.getName());
            result = combinedLineName.toString();
        } else {
            result = odv.getName();
        }

        return result;
    }

    /**
     * Shows the header with its close icon and the handle, and hides the departure list.
     * Everything else happens only when POI_Customizer is configured; without it, no sheet state
     * is requested here.
     */
    protected void showPoiSheet(final Odv odvForBottomSheet) {
        bottomSheetHeaderLayout.removeAllViews();
        bottomSheetContentLayout.removeAllViews();
        setBottomSheetBehaviour();

        //enable handler
        getBottomSheetViews(R.id.bottom_sheet_handler_layout).setVisibility(View.VISIBLE);


        final LinearLayout odvBottomSheetView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.bottomsheet_odv_header, bottomSheetHeaderLayout, false);
        odvBottomSheetView.findViewById(R.id.close_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closePointSheet();
            }
        });
        bottomSheetHeaderLayout.addView(odvBottomSheetView);
        recyclerView.setVisibility(View.GONE);
        // The customizer fills the header and content views, and its return value sets the peek
        // height and whether the handle stays visible.
        if (CompanionAppConfig.getInstance().POI_Customizer != null) {
            // The customizer fills the views. Its return value decides whether the handler stays
            // visible and whether the sheet opens half expanded or collapsed.
            final boolean addHandlerHeight = CompanionAppConfig.getInstance().POI_Customizer.showPoiSheet(getContext(), odvForBottomSheet, odvBottomSheetView, bottomSheetContentLayout, bottomSheetHeaderLayout);

            final int totalPeekHeight = calculatePeakHeightForBottomSheet(addHandlerHeight);

            if (!addHandlerHeight) {
                getBottomSheetViews(R.id.bottom_sheet_handler_layout).setVisibility(View.GONE);
            }
            View startPoint = odvBottomSheetView.findViewById(R.id.start_point);
            startPoint.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    useOdvAsStartPoint(odvForBottomSheet);
                    removeCustomPointFromMap();
                }
            });

            View destinationPoint = odvBottomSheetView.findViewById(R.id.destination_point);
            destinationPoint.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    useOdvAsDestinationPoint(odvForBottomSheet);
                    removeCustomPointFromMap();
                }
            });

            View departurePoint = odvBottomSheetView.findViewById(R.id.use_departure);
            departurePoint.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    useOdvAsDeparturePoint(odvForBottomSheet);
                }
            });

            View moreButton = odvBottomSheetView.findViewById(R.id.more_button);
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showMoreButtonDialog(odvForBottomSheet);
                }
            });
            // The more button is shown only when via points are enabled, because its dialog offers
            // nothing else.
            moreButton.setVisibility(CompanionAppConfig.getInstance().TripCalculation_ViaEnabled ? View.VISIBLE : View.GONE);

            // The state is applied 200 ms after the call, and again 200 ms after the header's
            // first global layout, so the peek height also applies once the customized content has
            // been measured.
            bottomSheetHeaderLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bottomSheetBehavior.setPeekHeight(totalPeekHeight);
                    if (addHandlerHeight) {
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
                    } else {
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    }

                    rootView.requestLayout();
                }
            }, 200);

            final ViewTreeObserver viewTreeObserver = bottomSheetHeaderLayout.getViewTreeObserver();
            if (viewTreeObserver.isAlive()) {
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        bottomSheetHeaderLayout.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                bottomSheetBehavior.setPeekHeight(totalPeekHeight);
                                if (addHandlerHeight) {
                                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
                                } else {
                                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                                }

                                rootView.requestLayout();
                            }
                        }, 200);
                        // The listener removes itself after its first call, so later layouts do
                        // not reset a state the user chose.
                        viewTreeObserver.removeOnGlobalLayoutListener(this);
                    }
                });
            }
        }


    }


    /**
     * Rebuilds the header for a map point: close icon, icon, name, place name, and buttons to use
     * the point as start, destination or departure point, or to open the more dialog. For some
     * points it also lists up to 30 departures. It then applies the peek height and the requested
     * state after 200 ms.
     */
    protected void showPointSheet(final Odv odv, final int state) {
        bottomSheetHeaderLayout.removeAllViews();
        bottomSheetContentLayout.removeAllViews();
        setBottomSheetBehaviour();

        //disable handler
        getBottomSheetViews(R.id.bottom_sheet_handler_layout).setVisibility(View.GONE);

        final LinearLayout odvBottomSheetView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.bottomsheet_odv_header, bottomSheetHeaderLayout, false);
        odvBottomSheetView.findViewById(R.id.close_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closePointSheet();
            }
        });


        // The icon lookup tries bottom_sheet_type_ plus the type, then map_type_ plus the type,
        // then stop plus the major mot when Odv_UseMajorMOTForIcon is set, and otherwise the bare
        // type. The first bitmap found wins.
        ImageView odvIcon = odvBottomSheetView.findViewById(R.id.point_icon);

        //Use bottom_sheet_type_ in order to get a more detailed Bottom Sheet Icon
        Bitmap icon = ImageHelper.getBitmap(getContext(), "bottom_sheet_type_" + odv.getType());

        if (icon == null) {
            icon = ImageHelper.getBitmap(getContext(), "map_type_" + odv.getType());
        }

        if (icon == null && AppConfig.getInstance().Odv_UseMajorMOTForIcon) {
            icon = ImageHelper.getBitmap(getContext(), "stop" + odv.getMajorMot());
        } else if (icon == null) {
            icon = ImageHelper.getBitmap(getContext(), odv.getType());
        }

        if (icon == null) {
            if ("bus_point".equals(odv.getType())) {
                icon = ImageHelper.getBitmap(getContext(), odv.getType());
            }
        }

        odvIcon.setImageBitmap(icon);

        TextView odvName = odvBottomSheetView.findViewById(R.id.point_name);
        //noinspection ConstantConditions
        odvName.setText(odv.getNameWithoutPlatform());

        TextView odvPlaceame = odvBottomSheetView.findViewById(R.id.point_place_name);
        odvPlaceame.setText(odv.getPlaceName());

        // Disruption points show their description in place of the place name, and the
        // delay_on_map icon.
        if (odv.hasTag("DisruptionReport")) {
            odvPlaceame.setText(odv.getDescription());
            odvIcon.setImageBitmap(ImageHelper.getBitmap(getContext(), "delay_on_map"));
        }

        View startPoint = odvBottomSheetView.findViewById(R.id.start_point);
        startPoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                useOdvAsStartPoint(odv);
                removeCustomPointFromMap();
            }
        });

        View destinationPoint = odvBottomSheetView.findViewById(R.id.destination_point);
        destinationPoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                useOdvAsDestinationPoint(odv);
                removeCustomPointFromMap();
            }
        });

        View departurePoint = odvBottomSheetView.findViewById(R.id.use_departure);
        departurePoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                useOdvAsDeparturePoint(odv);
            }
        });

        View moreButton = odvBottomSheetView.findViewById(R.id.more_button);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMoreButtonDialog(odv);
            }
        });
        // The more button is hidden unless via points are enabled, matching the only option its
        // dialog offers.
        moreButton.setVisibility(CompanionAppConfig.getInstance().TripCalculation_ViaEnabled ? View.VISIBLE : View.GONE);

        bottomSheetHeaderLayout.addView(odvBottomSheetView);

        //set listener (only for stops)
        if (Odv.TYPE_ODV_STOP.equalsIgnoreCase(odvForBottomSheet.getType())
            || Odv.TYPE_ODV_ANY_STOP.equalsIgnoreCase(odvForBottomSheet.getType())) {
            // The header toggles between collapsed and expanded only for stop types. The check
            // reads odvForBottomSheet, so callers prepare the point before showing its sheet.
            odvBottomSheetView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //toggle between collapsed and expanded
                    if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    } else {
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    }
                }
            });
        }
        //handle bottom sheet content
        boolean addHandlerHeight = false;
        // Departures are listed when two-step departures are off, when the point is a stop, when
        // either coordinate is -1, or when its type is in the ignore list. In that case the handle
        // is shown and its height is added to the peek height.
        if (!AppConfig.getInstance().DepartureRequest_UseTwoStepDepartures
                || odv.getType().equals(Odv.TYPE_ODV_STOP)
                    || odv.getType().equals(Odv.TYPE_ODV_ANY_STOP)
                    || odv.getCoordX() == -1
                    || odv.getCoordY() == -1
                    || AppConfig.getInstance().DepartureRequest_IgnoreTwoStepDeparturesForTypes.contains(odv.getType())
                ) {

            addHandlerHeight = true;

            getBottomSheetViews(R.id.bottom_sheet_handler_layout).setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
            LinearLayoutManager llm = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(llm);
            // A new adapter for each sheet, so departures from a previous stop do not stay in the
            // list.
            bottomsheetDeparturesRVAdapter = new SegmentedDeparturesRVAdapter();
            bottomsheetDeparturesRVAdapter.setSingleStop(true);
            bottomsheetDeparturesRVAdapter.setShowDistance(false);
            bottomsheetDeparturesRVAdapter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AbstractRouteFragment.this.departureClickedFromBottomSheet(((DepartureView) view).getDeparture());
                }
            });
            recyclerView.setAdapter(bottomsheetDeparturesRVAdapter);

            // stopForDepartures is set before the request because requestDeparturesForStop reads
            // it. The request asks for 30 departures and allows assigned stops.
            stopForDepartures = odv;
            requestDeparturesForStop(30, true);
        }

        // The peek height and the caller's state are applied 200 ms later through the header's
        // message queue.
        final int totalPeekHeight = calculatePeakHeightForBottomSheet(addHandlerHeight);

        //show custom view
        bottomSheetHeaderLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                bottomSheetBehavior.setPeekHeight(totalPeekHeight);
                bottomSheetBehavior.setState(state);
            }
        }, 200);
    }

    /**
     * Adds the header's minimum height, the button row height, the handle height when requested,
     * and 24 dp from Lollipop on. For example, with 72, 48 and 24 px at density 2: 72 + 48 + 24 +
     * 48 = 192 px, or 168 px without the handle.
     */
    @SuppressWarnings("SameParameterValue")
    protected int calculatePeakHeightForBottomSheet(boolean addHandlerHeight) {
        int totalPeekHeight;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            totalPeekHeight = getResources().getDimensionPixelSize(R.dimen.bottom_sheet_odv_header_layout_min_height)
                    + getResources().getDimensionPixelSize(R.dimen.bottom_sheet_odv_header_layout_buttons_height);

            if (addHandlerHeight) {
                totalPeekHeight += getResources().getDimensionPixelSize(R.dimen.bottom_sheet_handler_height);
            }

            totalPeekHeight += UIHelper.convertDpToPixelAsInt(24, getContext());

        } else {
            totalPeekHeight = getResources().getDimensionPixelSize(R.dimen.bottom_sheet_odv_header_layout_min_height)
                    + getResources().getDimensionPixelSize(R.dimen.bottom_sheet_odv_header_layout_buttons_height);

            if (addHandlerHeight) {
                totalPeekHeight += getResources().getDimensionPixelSize(R.dimen.bottom_sheet_handler_height);
            }
        }
        return totalPeekHeight;
    }

    /**
     * Offers the UseAsVia command only when via points are enabled, and uses the point's full name
     * as the title. The chosen command goes to handleMoreButtonDialogClick.
     */
    private void showMoreButtonDialog(final Odv odv) {
        ArrayList<String> labels = new ArrayList();
        ArrayList<String> commands = new ArrayList();

        if (CompanionAppConfig.getInstance().TripCalculation_ViaEnabled) {
            labels.add("als Via");
            commands.add("UseAsVia");
        }

        showDialogChoice(odv.getFullNameWithoutPlatform(), labels, commands, new MdvTabActivity.DialogResponseListener() {
            @Override
            public void onItemSelected(String chosenCommand) {
                handleMoreButtonDialogClick(odv, chosenCommand);
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Only UseAsVia has an effect: the point is handed to useOdvAsViaPoint and then taken off the
     * map.
     */
    private void handleMoreButtonDialogClick(Odv odv, String chosenCommand) {
        if ("UseAsVia".equals(chosenCommand)) {
            useOdvAsViaPoint(odv);
            removeCustomPointFromMap();
        }
    }

    protected void showPointSheet(Odv odv) {
        this.showPointSheet(odv, BottomSheetBehavior.STATE_COLLAPSED);
    }

    /**
     * Stops the toolbar from scrolling, stores the departure globally under Departure, and opens a
     * DetailsFragment as a lower page whose Type argument is TYPE_DEPARTURE_DETAILS.
     */
    protected void departureClickedFromBottomSheet(Departure departure) {
        changeAppBarScrollability(false);
        GlobalDataManager.getInstance().saveGlobalValue("Departure", departure);
        DetailsFragment tripDetailsFragment = new DetailsFragment(this.getAppFragmentController());

        Bundle args = new Bundle();
        args.putString("Type", "TYPE_DEPARTURE_DETAILS");
        tripDetailsFragment.setArguments(args);
        Command cmd = new Command("SHOW_LOWER_PAGE");
        cmd.setParameter("PARAMETER_PAGE", tripDetailsFragment);
        this.getAppFragmentController().onCommandTriggered(this, cmd);
    }

    /**
     * Acts only when a stop was stored under OpenedBottomSheetStopOdv. It reopens that stop's
     * sheet fully expanded and centres the map on the stop at the minimum surroundings zoom
     * through rootView.post. The key is then removed, so the sheet reopens only once.
     */
    protected void openBottomSheetAfterNotesDetail() {
        if (GlobalDataManager.getInstance().hasGlobalValue("OpenedBottomSheetStopOdv")) {
            final Odv bottomSheetStopOdv = (Odv) GlobalDataManager.getInstance().getGlobalValue("OpenedBottomSheetStopOdv");
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    mdvMap.setViewport(bottomSheetStopOdv, AppConfig.getInstance().Map_Surroundings_MinZoomlevel);
                }
            });
            prepareBottomSheetForOdv(bottomSheetStopOdv);
            showPointSheet(bottomSheetStopOdv, BottomSheetBehavior.STATE_EXPANDED);
            GlobalDataManager.getInstance().removeGlobalValue("OpenedBottomSheetStopOdv");
        }
    }

    /**
     * With true the toolbar scrolls away and comes back at once; with false the scroll flags
     * become 0 and it stays fixed. The same params object is then set on the toolbar and on
     * toolbarContainer, which must already be assigned.
     */
    protected void changeAppBarScrollability(boolean canScroll) {
        Toolbar toolbar = getActivity().findViewById(R.id.main_toolbar);
        AppBarLayout.LayoutParams p = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        if (canScroll) {
            p.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
        } else {
            p.setScrollFlags(0);
        }
        toolbar.setLayoutParams(p);
        toolbarContainer.setLayoutParams(p);
    }

    /**
     * Unregisters each listener from every sensor; a null array does nothing.
     */
    protected void unRegisterOrientationSensor(SensorEventListener... listeners) {
        if (listeners != null) {
            SensorManager sm = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);

            for (SensorEventListener listener : listeners) {
                sm.unregisterListener(listener);
            }
        }
    }

    /**
     * Fills the field with the current label and puts the cursor at the end. OK trims the text,
     * saves it as the label, reloads the list and hides the keyboard. A cancel, which cannot come
     * from a touch outside since that is disabled, also reloads the list and hides the keyboard.
     */
    protected void showRenameDialog(final FavoriteOdv odv) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(I18n.get("Rename"));

        final EditText edit = new EditText(getActivity());
        edit.setSingleLine();
        edit.setText(odv.getLabel());
        edit.setSelection(edit.getText().length());
        builder.setView(edit);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                reloadOdvList();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
            }
        });
        builder.setPositiveButton(I18n.get("Ok"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String s = edit.getText().toString().trim();
                ProfileManager.getInstance().updateFavoriteOdv(odv, s);
                reloadOdvList();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
            }
        });
        final AlertDialog dialog = builder.create();
        // When the field gains focus, the dialog window asks for the soft keyboard to be shown at
        // all times.
        edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

    }

    /**
     * Looks up stops near the point's coordinates, level and map name. This fragment is the
     * listener, so the result arrives in onResponseReceived or onAborted.
     */
    private void fireStopFinderRequest(Odv odv) {
        StopFinderRequest stopFinderRequest = new StopFinderRequest(odv.getCoordX(), odv.getCoordY(), odv.getLevel(), odv.getMapName(), true, this);
        stopFinderRequest.start();
    }

    //------------------------------------------------------------------------------------------
    //---------------------- MdvRecyclerViewSwipeListener--------------------------------------
    //------------------------------------------------------------------------------------------
    @Override
    public void swipeRight(Object object) {
        // A right swipe on a places row opens the rename dialog for that entry.
        showRenameDialog((FavoriteOdv) object);
    }

    /**
     * A left swipe removes the entry from both the favourite list and the history list in the
     * profile.
     */
    @Override
    public void swipeLeft(Object object) {
        ProfileManager.getInstance().removeFavoriteOdv((FavoriteOdv) object);
        ProfileManager.getInstance().removeLastOdv((FavoriteOdv) object);
    }

    @Override
    public void onClick(View view) {

    }


    @Override
    public void onLongPressed(OdvView source) {

    }

    /**
     * Only FavoriteOdv rows count. With isFavorite true, the entry is removed from favourites and
     * unpinned, moved to the current favouriteLastIndex, that position is notified, the index is
     * then decremented, and the list is reloaded. With false, the entry is stored as a favourite
     * with an empty label, pinned, and moved just after the last favourite.
     */
    @Override
    public void onStateToggled(OdvView source, boolean isFavorite) {
        if (source != null && source.getOdv() != null && source.getOdv() instanceof FavoriteOdv) {
            FavoriteOdv odv = (FavoriteOdv) source.getOdv();
            if (isFavorite) {
                ProfileManager.getInstance().removeFavoriteOdv(odv);
                odv.setPinned(false);
                int index = odvHistoryFavouriteRVAdapter.getIndex(odv);
                odvHistoryFavouriteRVAdapter.updateFavoriteOdvPosition(index, odvHistoryFavouriteRVAdapter.favouriteLastIndex);
                odvHistoryFavouriteRVAdapter.notifyItemChanged(odvHistoryFavouriteRVAdapter.favouriteLastIndex--);
                this.reloadOdvList();
            } else {
                ProfileManager.getInstance().updateFavoriteOdv(odv, "");
                odv.setPinned(true);
                // For example, with favourites at positions 0 to 2 (favouriteLastIndex 2), pinning
                // the history row at 5 moves it to 3, and favouriteLastIndex becomes 3 before that
                // position is notified.
                int index = odvHistoryFavouriteRVAdapter.getIndex(odv);
                //noinspection ReuseOfLocalVariable
                odvHistoryFavouriteRVAdapter.updateFavoriteOdvPosition(index, ++odvHistoryFavouriteRVAdapter.favouriteLastIndex);
                odvHistoryFavouriteRVAdapter.notifyItemChanged(odvHistoryFavouriteRVAdapter.favouriteLastIndex);

            }
        }
    }

    /**
     * Required from every subclass.
     */
    protected abstract void setOriginToCurrentPosition();

    /**
     * Base hooks only close the sheet when it shows a STATUS_ODV point; subclasses override them
     * to use the point. The parameter shadows the field of the same name.
     */
    protected void useOdvAsStartPoint(Odv odvForBottomSheet) {
        if (this.bottomSheetStatus == STATUS_ODV) {
            this.closePointSheet();
        }
    }

    protected void useOdvAsViaPoint(Odv odvForBottomSheet) {
        if (this.bottomSheetStatus == STATUS_ODV) {
            this.closePointSheet();
        }
    }

    protected void useOdvAsDestinationPoint(Odv odvForBottomSheet) {
        if (this.bottomSheetStatus == STATUS_ODV) {
            this.closePointSheet();
        }
    }

    protected void useOdvAsDeparturePoint(Odv odvForBottomSheet) {
        if (this.bottomSheetStatus == STATUS_ODV) {
            this.closePointSheet();
        }
    }

    /**
     * Each fix it receives triggers a StopFinderRequest. When updates stop, it deregisters itself,
     * reports the position as not found and removes the global UseCurrentLocation. onPause removes
     * it as well.
     */
    protected GlobalDataManager.CurrentOdvListener currentPositionListener = new GlobalDataManager.CurrentOdvListener() {

        @Override
        public void onNewCurrentOdv(Odv current) {
            fireStopFinderRequest(current);
        }

        @Override
        public void onUpdatesStopped(GlobalDataManager.CurrentOdvListener.LocationErrors error) {
            GlobalDataManager.getInstance().removeLocationListener(currentPositionListener, false);
            handleCurrentPositionNotFound();
            //noinspection SpellCheckingInspection
            GlobalDataManager.getInstance().removeGlobalValue("UseCurrentLocation");
        }
    };

    /**
     * Works once: it deregisters on the first fix and starts the stop lookup. When updates stop,
     * it deregisters and reports failure only if no fix had arrived.
     */
    protected GlobalDataManager.CurrentOdvListener currentPositionListenerForRoutePanelButton = new GlobalDataManager.CurrentOdvListener() {

        @Override
        public void onNewCurrentOdv(Odv current) {
            GlobalDataManager.getInstance().removeLocationListener(currentPositionListenerForRoutePanelButton, false);
            isCurrentLocationForRoutePanelAvailable = true;
            fireStopFinderRequest(current);
        }

        @Override
        public void onUpdatesStopped(GlobalDataManager.CurrentOdvListener.LocationErrors error) {
            GlobalDataManager.getInstance().removeLocationListener(currentPositionListenerForRoutePanelButton, false);
            if (!isCurrentLocationForRoutePanelAvailable) {
                handleCurrentPositionNotFound();
            }
        }
    };

    //------------------------------------------------------------------------------------------
    //---------------------- HTTP Listener --------------------------------------
    //------------------------------------------------------------------------------------------

    @Override
    public void onAborted(HttpRequest request) {
        // Any aborted request is treated as a failed current-position lookup, and
        // UseCurrentLocation is removed.
        handleCurrentPositionNotFound();
        //noinspection SpellCheckingInspection
        GlobalDataManager.getInstance().removeGlobalValue("UseCurrentLocation");
    }

    /**
     * Does nothing once detached. Otherwise it hides the progress dialog from
     * currentLocationButtonClicked and shows a snackbar anchored to the sheet's recycler view.
     */
    private void handleCurrentPositionNotFound() {
        if (isAdded()) {
            hideProgressDialog();
            Snackbar.make(recyclerView, I18n.get("CurrentLocationUnavailable"), Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public void onContentUpdate(HttpRequest request) {

    }

    /**
     * Only StopFinderRequest results count. The first match becomes the origin through the
     * setOrigin hook, an empty result is reported as not found, and UseCurrentLocation is removed
     * in both cases.
     */
    @Override
    public void onResponseReceived(HttpRequest request) {
        if (request instanceof StopFinderRequest) {
            StopFinderRequest stopFinderRequest = (StopFinderRequest) request;
            if (stopFinderRequest.getPossibleMatches().size() > 0) {
                setOrigin(stopFinderRequest.getPossibleMatches().get(0));
                GlobalDataManager.getInstance().removeGlobalValue("UseCurrentLocation");
            } else {
                //noinspection SpellCheckingInspection
                GlobalDataManager.getInstance().removeGlobalValue("UseCurrentLocation");
                handleCurrentPositionNotFound();
            }
        }
    }

    /**
     * Hook that receives the stop found for the current position; it does nothing in this class.
     */
    protected void setOrigin(Odv odv) {
    }

    protected void updateMapCopyright(MapType mapType) {
        if (mapCopyright != null) {
            Spanned osmText = Html.fromHtml("\u00A9<a href=\"http://www.openstreetmap.org/copyright\">OpenStreetMap</a>-" + getResources().getString(R.string.osm_contributors));
            if (AppConfig.getInstance().Map_Copyright == null) {
                if ("map".equals(mapType.getCacheName())) {
                    if (AppConfig.getInstance().Map_OSM_Layer1_Copyright != null) {
                        if ("OSM".equalsIgnoreCase(AppConfig.getInstance().Map_OSM_Layer1_Copyright)) {
                            mapCopyright.setText(osmText);
                        } else {
                            mapCopyright.setText(AppConfig.getInstance().Map_OSM_Layer1_Copyright);
                        }
                    }
                }
                if ("sat".equals(mapType.getCacheName())) {
                    mapCopyright.setText(Html.fromHtml(AppConfig.getInstance().Map_Satellite_Layer1_Copyright));
                }
            } else if ("OSM".equalsIgnoreCase(AppConfig.getInstance().Map_Copyright) || "OSM".equalsIgnoreCase(AppConfig.getInstance().Map_MapTypes)) {
                mapCopyright.setText(osmText);
                mapCopyright.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                String search = "</a>";
                mapCopyright.setText(Html.fromHtml(AppConfig.getInstance().Map_Copyright));
                if (AppConfig.getInstance().Map_Copyright.contains(search)) {
                    mapCopyright.setMovementMethod(LinkMovementMethod.getInstance());
                }
            }
            mapCopyright.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on the UI thread when the fragment is attached at call time. It hides the progress
     * dialog and adds one full-width button per action. Labels and actions must both be non-null
     * to add buttons, and equal in size, or an IllegalArgumentException is thrown on the UI
     * thread. errorDialog always holds the dialog built last.
     */
    public void generateErrorDialog(final String title, final String description, final ArrayList<String> actionLabels, final ArrayList<Runnable> actions) {

        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideProgressDialog();
                    LinearLayout dialogLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.dialog_route_fragment_error, null);

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setView(dialogLayout);
                    errorDialog = builder.create();

                    TextView titleTextView = dialogLayout.findViewById(R.id.menu_dialog_title);
                    titleTextView.setText(title);

                    TextView descriptionTextView = dialogLayout.findViewById(R.id.menu_dialog_description);
                    descriptionTextView.setText(description);

                    LinearLayout additionalButtonsLayout = dialogLayout.findViewById(R.id.menu_dialog_additional_buttons_layout);
                    if (actionLabels != null && actions != null) {
                        if (actionLabels.size() != actions.size()) {
                            throw new IllegalArgumentException("Number of action labels does not match number of actions!");
                        }
                        for (int i = 0; i < actions.size(); i++) {
                            Button b = new Button(getContext());
                            b.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT));
                            b.setGravity(Gravity.CENTER);
                            // A null transformation method keeps the label's own casing in place
                            // of the button's default transformation.
                            b.setTransformationMethod(null);
                            // The padding values are raw pixels, not dp.
                            b.setPadding(0, 5, 0, 5);
                            // Copied into a final local so each click listener runs the action at
                            // its own index.
                            final int index = i;
                            b.setText(actionLabels.get(i));
                            b.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Runnable r = actions.get(index);
                                    r.run();
                                    // An action button runs its action first and then dismisses
                                    // the dialog.
                                    errorDialog.dismiss();
                                }
                            });
                            additionalButtonsLayout.addView(b);
                        }
                    }

                    // The new button calls its hook before dismissing; the restart button below
                    // dismisses first. Cancelling the dialog, for example with back, calls the
                    // same hook as the new button.
                    TextView newButton = dialogLayout.findViewById(R.id.menu_dialog_new);
                    newButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            errorDialogNewButtonClicked();
                            errorDialog.dismiss();
                        }
                    });
                    TextView refreshButton = dialogLayout.findViewById(R.id.menu_dialog_restart);
                    refreshButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            errorDialog.dismiss();
                            errorDialogRefreshButtonClicked();
                        }
                    });

                    errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            errorDialogNewButtonClicked();
                        }
                    });
                    errorDialog.show();
                }
            });
        }
    }

    /**
     * Sets the view 5 dp wide and 15 dp tall, or 50 dp tall when expand is true. Its layout params
     * are cast to LinearLayout.LayoutParams, so the view's parent must be a LinearLayout.
     */
    protected void preLollipopBottomSheetHack(boolean expand) {
        if (bottomSheetHackView != null) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bottomSheetHackView.getLayoutParams();
            params.width = UIHelper.convertDpToPixelAsInt(5, getContext());
            if (!expand) {
                params.height = UIHelper.convertDpToPixelAsInt(15, getContext());
            } else {
                params.height = UIHelper.convertDpToPixelAsInt(50, getContext());
            }
            bottomSheetHackView.setLayoutParams(params);
        }
    }

    /**
     * Empty hooks for the error dialog's restart and new buttons; subclasses override them to
     * retry or start over.
     */
    protected void errorDialogRefreshButtonClicked() {

    }

    protected void errorDialogNewButtonClicked() {

    }

}
