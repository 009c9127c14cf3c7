/*
 * Runs one details page with a map and a draggable bottom sheet, for a trip, a departure, a line,
 * or a single stop shown on the map. onCreate reads the "Type" argument and picks the page's
 * default sheet status. It also pulls the trip, departure and line from GlobalDataManager.
 * onResume then builds the matching header and content and draws the matching objects on the map.
 * Content is swapped by hiding the sheet and letting onStateChanged rebuild it from
 * bottomSheetStatus, so that field has to be set before the state change. Taps on trip events open
 * a context menu handled by handleTripEventCommand; shift requests come back through the
 * TripHelper callbacks, which merge the new partial trips into the shown trip.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvatro.MdvCompanion.Companion4Activity;
import com.ixvatro.MdvCompanion.CompanionAppConfig;
import com.ixvatro.MdvCompanion.R;
import com.ixvatro.MdvCompanion.hermes.HermesFragment;
import com.ixvatro.MdvCompanion.ui.NoteTeaserView;
import com.ixvatro.MdvCompanion.ui.tripevent.CompanionTripEventView;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.map.MapSurfaceView;
import com.ixvatro.common.map.MdvMap;
import com.ixvatro.common.map.MdvMapViewPort;
import com.ixvatro.common.ui.views.tripevent.TripEventContentView;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.BookingInfo;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Link;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.content.MdvTabActivity;
import com.ixvatro.efa.content.TripHelper;
import com.ixvatro.efa.http.linestop.LineStopsRequest;
import com.ixvatro.efa.http.stat.StatHelper;
import com.ixvatro.efa.http.timetable.TimetableRequest;
import com.ixvatro.efa.http.timetable.TimetableXmlMap;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.sharing.trips.TripCalendarProvider;
import com.ixvatro.efa.social.disruptions.data.Report;
import com.ixvatro.efa.ui.views.departure.DepartureView;
import com.ixvatro.efa.ui.views.trip.TripView;
import com.ixvatro.template.CreateDisruptionReport;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Registers itself as listener on every CompanionTripEventView row it creates and on its
 * TripHelper, so event taps and shifted-trip answers both come back into this page.
 */
public class DetailsFragment extends AbstractRouteFragment implements TripEventContentView.TripEventViewClickListener, TripHelper.TripListenerListener {


    /**
     * Values of the "Type" argument. onCreate maps each one to a sheet status, and onResume maps
     * each one to what is drawn. onCreate compares the trip and departure types ignoring case,
     * while onResume does so only for the trip type.
     */
    public static final String TYPE_TRIP_DETAILS = "TYPE_TRIP_DETAILS";
    public static final String TYPE_DEPARTURE_DETAILS = "TYPE_DEPARTURE_DETAILS";
    public static final String TYPE_LINE_DETAILS = "TYPE_LINE_DETAILS";
    public static final String TYPE_SHOW_ODV_ON_MAP = "TYPE_SHOW_ODV_ON_MAP";
    public static final String TYPE_SHOW_LINE_DETAILS_ODV_ON_MAP = "TYPE_SHOW_LINE_DETAILS_ODV_ON_MAP";

    /**
     * Section tag that both constructors write into sectionTag.
     */
    public static final String TAB_TAG = "details";

    /**
     * Read from GlobalDataManager in onCreate. departureClickedFromBottomSheet swaps it for a
     * picked departure, and onStateChanged puts the original back.
     */
    private Departure departure;
    private Trip trip;
    /**
     * Value of the "Type" argument, matched against the TYPE_ constants in onCreate, onResume,
     * initLayout, onSlide, onCreateOptionsMenu and eventDetailClicked.
     */
    private String type;
    private Line line;

    //UI Components
    private LinearLayout tripDetailTicketLayout;

    private TextView textView;


    //mapState
    private MdvMapViewPort currentViewPort;

    //TripHelper
    private TripHelper tripHelper;
    /**
     * Regenerated from this.trip on every showTripEvents call; only that method reads it.
     */
    private List<TripEvent> tripEventList;

    //Flag for if extra layout view is visible
    boolean isExtraLayoutVisible=true;

    /**
     * Set in onFragmentChanged and not reset in this class. Once it is set, onSlide no longer
     * brings the share button back when the sheet is dragged down.
     */
    private boolean exitingFragment=false;

    /**
     * The Serializable "OdvToShow" argument. It is read only for the two show-on-map types;
     * setOdvOnMap prepares the sheet for it and zooms to it.
     */
    private Odv odvToShowOnMap;


    /**
     * Fallback position for the distance checks that offer the report action, used when the live
     * position has no valid coordinates. rememberPositionWhenOpeningTripEvents fills it, and sets
     * it to (-1, -1) when location updates stop with an error.
     */
    private Odv positionWhenOpeningTripDetails = new Odv();

    /**
     * One of "normal", "shiftEarlier" or "shiftLater". The shift methods set it before sending the
     * request, so onNewTrip knows which way to merge the answer. onTripError sets it back to
     * "normal", and so does a merged public-transport answer.
     */
    protected String tripCalculationMode = "normal";


    /**
     * Keeps the departure this page was opened for while a departure picked from the sheet is
     * shown, so the STATUS_DEPARTURE_DETAILS branch of onStateChanged can restore it.
     */
    private Departure tempDeparture;
    /**
     * True while a departure picked from a sheet is shown. The header then gets a close icon and
     * the sheet becomes hideable, and the route callbacks in setLineOnMapForDeparture skip zooming
     * to the stop. onStateChanged clears it when the original content is rebuilt.
     */
    private boolean showDepartureDetailsCloseButton = false;

    /**
     * Set when a trip or departure header is built and stays null before that. onStateChanged
     * checks it for null before swapping the slide icons.
     */
    private ImageView bottomSheetHandlerIcon;

    /**
     * Both constructors set the same section tag; the second one also hands the controller to the
     * superclass.
     */
    public DetailsFragment() {
        sectionTag = TAB_TAG;
    }

    public DetailsFragment(MdvFragment.AppFragmentController controller) {
        super(controller);
        sectionTag = TAB_TAG;
    }


    /**
     * Builds the fixed line header with the MOT icon, the line name and the direction. The handler
     * is hidden and dragging is switched off, so the sheet stays collapsed at a peek height equal
     * to the measured header. setLineOnMap calls this, and so do the line-related branches of
     * onStateChanged.
     */
    protected void addLineHeaderView()
    {
        bottomSheetHeaderLayout.removeAllViews();
        bottomSheetHandlerLayout = getBottomSheetViews(R.id.bottom_sheet_handler_layout);
        bottomSheetHandlerLayout.setVisibility(View.GONE);
        bottomSheetBehavior.setAllowUserDragging(false);


        // Inflated against the header layout only to get its layout params (attachToRoot is
        // false); it is added to the header explicitly further down.
        final LinearLayout odvBottomSheetView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.bottomsheet_line_detail_header, bottomSheetHeaderLayout, false);
        View lineHeaderView = getActivity().getLayoutInflater().inflate(R.layout.line_details_header_view, odvBottomSheetView.findViewById(R.id.line_info_container), false);
        // The icon is looked up from line name, net and MOT type. If it is null, mot_icon keeps
        // whatever the layout gives it.
        Bitmap icon = ImageHelper.getLineIcon(getContext(), line.getName(), line.getNet(), line.getMotType());
        ImageView motIcon = lineHeaderView.findViewById(R.id.mot_icon);
        if (icon != null)
        {
            motIcon.setImageBitmap(icon);
        }
        TextView lineName = lineHeaderView.findViewById(R.id.line_name);
        // The name takes precedence over the number. If both are null, the text view keeps its
        // layout text.
        if(line.getName() != null) {
            lineName.setText(line.getName());
        }else if(line.getNumber()!= null ){
            lineName.setText(line.getNumber());
        }

        TextView lineDirection = lineHeaderView.findViewById(R.id.line_direction);
        lineDirection.setText(I18n.get("towards") + " " + line.getDestination());

        ((LinearLayout)odvBottomSheetView.findViewById(R.id.line_info_container)).addView(lineHeaderView);
        bottomSheetHeaderLayout.addView(odvBottomSheetView);

        // The header has no height before its first layout pass, so the peek height is set from a
        // one-shot global layout listener.
        ViewTreeObserver viewTreeObserver = odvBottomSheetView.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself first, so later layout passes do not set the
                    // peek height again.
                    odvBottomSheetView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    int height = odvBottomSheetView.getHeight();
                    int totalHeight = height;

                    // From Lollipop on, 24dp are added to the measured header. For example, a
                    // 150px header at a density of 2 gives a peek height of 198px.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    {
                        totalHeight += UIHelper.convertDpToPixelAsInt(24, getContext());
                    }

                    bottomSheetBehavior.setPeekHeight(totalHeight);

                    // The state change is posted so it runs after the new peek height has taken
                    // effect. The isAdded check covers a page that was left in the meantime.
                    bottomSheetHeaderLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded())
                            {
                                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                                // Not hideable, so the line header cannot be swiped away.
                                bottomSheetBehavior.setHideable(false);
                                rootView.requestLayout();
                            }
                        }
                    });
                }
            });
        }

    }


    /**
     * Ignores addHandlerHeight and returns only the minimum header dimension.
     */
    @Override
    protected int calculatePeakHeightForVelocSheet(boolean addHandlerHeight) {
        return getResources().getDimensionPixelSize(R.dimen.bottom_sheet_odv_header_layout_min_height);
    }

    /**
     * Builds the departure header in bottomSheetHeaderLayout in this order: a DepartureView row
     * with an optional close icon and action buttons, a notes teaser, and a stop-sequence row if
     * that is enabled. The peek height is the measured row plus the handler height, applied after
     * layout.
     */
    protected void addDepartureHeaderView()
    {
        bottomSheetHeaderLayout.removeAllViews();
        bottomSheetBehavior.setAllowUserDragging(true);
        bottomSheetHandlerLayout = getBottomSheetViews(R.id.bottom_sheet_handler_layout);
        bottomSheetHandlerLayout.setVisibility(View.VISIBLE);
        bottomSheetHandlerIcon = (ImageView)getBottomSheetViews(R.id.bottom_sheet_handler);
        // A DepartureView inflated with the compact header layout, then padded by 5 pixels on the
        // left and right.
        DepartureView dv = new DepartureView(getContext(), R.layout.departure_view_details_header);
        dv.setDeparture(departure);

        dv.setPadding(5,0,5,0);

        dv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the row toggles the sheet only while STATUS_DEPARTURE_DETAILS is active
                // and accessibility mode is off. Collapsed and half expanded open fully, and any
                // other state collapses.
                if (bottomSheetStatus == STATUS_DEPARTURE_DETAILS) {
                    if (!((Companion4Activity)getActivity()).isAccesibilityModeOn()){
                        if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                        }else if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_HALF_EXPANDED) {
                            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                        }else{
                            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        }
                    }
                }
            }
        });

        final LinearLayout odvBottomSheetView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.bottomsheet_departure_detail_header, bottomSheetHeaderLayout, false);
        ((LinearLayout)odvBottomSheetView.findViewById(R.id.departure_view_container)).addView(dv);


        // The close icon is shown only while a picked departure is displayed
        // (departureClickedFromBottomSheet sets the flag).
        if (showDepartureDetailsCloseButton) {
            odvBottomSheetView.findViewById(R.id.close_icon).setVisibility(View.VISIBLE);

            odvBottomSheetView.findViewById(R.id.close_icon).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closePointSheet();
                }
            });
        }

        // With the context-menu flag off, the button row stays only when checkForAdditionalButtons
        // reports a report button, and the start and destination buttons are then hidden. With the
        // flag on, the start and destination buttons stay and are wired below.
        if (!AppConfig.getInstance().Departures_Detail_ShowContextMenuOnDetail) {
            if (!checkForAdditionalButtons(odvBottomSheetView, departure))
                odvBottomSheetView.findViewById(R.id.header_button_layout).setVisibility(View.GONE);
            else {
                odvBottomSheetView.findViewById(R.id.start_point).setVisibility(View.GONE);
                odvBottomSheetView.findViewById(R.id.destination_point).setVisibility(View.GONE);
            }
        } else {
            // Start and destination buttons hand the departure stop to useOdvAsStartPoint or
            // useOdvAsDestinationPoint. Those store it as "Origin" or "Destination" and open
            // trip_overview_2.
            View startPoint = odvBottomSheetView.findViewById(R.id.start_point);
            startPoint.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    useOdvAsStartPoint(departure.getDeparturePoint());
                }
            });

            View destinationPoint = odvBottomSheetView.findViewById(R.id.destination_point);
            destinationPoint.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    useOdvAsDestinationPoint(departure.getDeparturePoint());
                }
            });

            // The return value is not needed here: the row stays visible either way, and the
            // report button appears only near the stop.
            checkForAdditionalButtons(odvBottomSheetView, departure);
        }
        bottomSheetHeaderLayout.addView(odvBottomSheetView);

        // Peek height is the measured header row plus the handler dimension. For example, a 200px
        // row and a 40px handler give 240px.
        final ViewTreeObserver viewTreeObserver = odvBottomSheetView.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    odvBottomSheetView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    int height = odvBottomSheetView.getHeight();
                    Log.i("KA",""+height);
                    int totalHeight = height + calculatePeakHeightForTripHeader();

                    bottomSheetBehavior.setPeekHeight(totalHeight);

                    bottomSheetHeaderLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded())
                            {
                                // Restores the saved sheet state, which is expanded in
                                // accessibility mode. The sheet is hideable only while a picked
                                // departure is shown, so hiding it can close that view.
                                bottomSheetBehavior.setState(getBottomSheetStatus());
                                bottomSheetBehavior.setHideable(showDepartureDetailsCloseButton);
                                rootView.requestLayout();
                            }
                        }
                    });
                }
            });
        }

        // The teaser sits under the departure row at a fixed 60dp height. It lists the departure's
        // notes and reports, and a tap opens the notes page for the departure's line.
        NoteTeaserView teaserView = new NoteTeaserView(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UIHelper.convertDpToPixelAsInt(60, getContext()));
	    bottomSheetHeaderLayout.addView(teaserView, params);

        teaserView.setNotes(departure.getNotes());
        teaserView.setReports(departure.getReports());

        teaserView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNotes(departure.getLine(), departure.getNotes(), departure.getReports(), null);
            }
        });

        // Optional row that opens the line's stop sequence through showLineInfoFragment.
        if (AppConfig.getInstance().LineStopSequence_Enabled) {

            // Inflated with a null parent, so the root layout params from the XML are not applied
            // to the row.
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View showStopSequence = inflater.inflate(R.layout.show_line_stop_sequence_view, null);
            showStopSequence.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLineInfoFragment(departure.getLine());
                }
            });
            bottomSheetHeaderLayout.addView(showStopSequence);
        }
    }

    /**
     * Shows the header's report button and returns whether it did. The button needs the
     * context-menu flag, a community ID, and a departure stop less than 500 away from the current
     * or remembered position. If neither position has valid coordinates, dist stays
     * Integer.MAX_VALUE and the button stays hidden.
     */
    private boolean checkForAdditionalButtons(LinearLayout odvBottomSheetView, final Departure d)
    {
        ImageView buttonIcon = odvBottomSheetView.findViewById(R.id.additional_button_icon);
        TextView buttonText = odvBottomSheetView.findViewById(R.id.additional_button_text);
        View view = odvBottomSheetView.findViewById(R.id.additional_button);
        boolean moreIconNeeded = false;

        String userId = ProfileManager.getInstance().getMobileCommunityID();

        if (AppConfig.getInstance().Departures_Detail_ShowContextMenuOnDetail && userId != null) {
            int dist = Integer.MAX_VALUE;
            // The live position comes from the global "CurrentLocationOdv" value. The position
            // remembered when the page opened is used only when the live one is missing or
            // invalid.
            Odv current = (Odv) GlobalDataManager.getInstance().getGlobalValue("CurrentLocationOdv");
            if (current != null && current.hasValidCoordinates())
                dist = current.distanceTo(d.getDeparturePoint());
            else if(positionWhenOpeningTripDetails.hasValidCoordinates())
                dist = positionWhenOpeningTripDetails.distanceTo(d.getDeparturePoint());

            if (dist < 500)
            {
                view.setVisibility(View.VISIBLE);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Line and stop are stored under "SelectedLine" and "SelectedOdv" before
                        // the report activity is started.
                        Line line = new Line();
                        line.setName(d.getLineName());
                        line.setMotType(d.getMot());
                        line.setDestination(d.getTowardsText());
                        GlobalDataManager.getInstance().saveGlobalValue("SelectedLine", line);
                        GlobalDataManager.getInstance().saveGlobalValue("SelectedOdv", d.getDeparturePoint());

                        Intent intent = new Intent(getActivity().getApplicationContext(), CreateDisruptionReport.class);
                        getActivity().startActivity(intent);
                    }
                });

                buttonIcon.setImageResource(R.drawable.create_report_icon_small_vec);

                buttonText.setText(I18n.get("CreateReport"));

                moreIconNeeded = true;
            }
        }

        return moreIconNeeded;
    }


    /**
     * Shows disruptions, reports and booking hints for the given line.
     */
    private void showNotes(Line line, ArrayList<Note> notes, ArrayList<Report> reports, BookingInfo bookingInfo) {

        // The data goes to NoteDetailsFragment through global values. bookingInfo is null when
        // called from the departure header and comes from the event in handleTripEventCommand.
        GlobalDataManager.getInstance().saveGlobalValue("SelectedDisruptions", notes);
        GlobalDataManager.getInstance().saveGlobalValue("SelectedReports", reports);
        GlobalDataManager.getInstance().saveGlobalValue("SelectedBookingInfo", bookingInfo);
        GlobalDataManager.getInstance().saveGlobalValue("SelectedLine", line);
        final NoteDetailsFragment fragment = new NoteDetailsFragment(getAppFragmentController());
        // The page switch runs through runOnUiThread, so callers on other threads can use this
        // method.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Command cmd = new Command("SHOW_LOWER_PAGE");
                cmd.setParameter("PARAMETER_PAGE", fragment);
                cmd.setParameter("PARAMETER_ADD_TO_BACKSTACK", true);
                getAppFragmentController().onCommandTriggered(DetailsFragment.this, cmd);
            }
        });
    }


    /**
     * Builds the trip header: a TripView summary, plus a ticket summary strip when the ticketing
     * customizer fills one. Taps on the handler and on the summary toggle the sheet. The peek
     * height is the measured header plus the handler height, and the state is applied 100ms after
     * layout.
     */
    protected void addTripHeaderView()
    {


        bottomSheetHeaderLayout.removeAllViews();
        bottomSheetBehavior.setAllowUserDragging(true);
        bottomSheetHandlerLayout = getBottomSheetViews(R.id.bottom_sheet_handler_layout);
        bottomSheetHandlerLayout.setVisibility(View.VISIBLE);
        bottomSheetHandlerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The handler and the summary toggle the sheet only while STATUS_TRIP_DETAILS
                // is active. The summary also ignores taps in accessibility mode.
                if (bottomSheetStatus == STATUS_TRIP_DETAILS) {

                    if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }else if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_HALF_EXPANDED) {
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }else{
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    }
                }
            }
        });


        bottomSheetHandlerIcon = (ImageView)getBottomSheetViews(R.id.bottom_sheet_handler);
        // TripView in its summary layout, built for the trip held in the field at call time.
        TripView tv = new TripView(getActivity(), R.layout.trip_view_summary);
        tv.setTrip(trip);
        bottomSheetHeaderLayout.addView(tv);

        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bottomSheetStatus == STATUS_TRIP_DETAILS) {
                    if (!((Companion4Activity) getActivity()).isAccesibilityModeOn()) {
                        if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                        } else if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_HALF_EXPANDED) {
                            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                        } else {
                            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        }
                    }
                }
            }
        });

        // Container for the ticket summary, with a fixed light gray background; it is filled by
        // the customizer below.
        tripDetailTicketLayout = new LinearLayout(getContext());
        tripDetailTicketLayout.setBackgroundColor(Color.parseColor("#dcdcdc"));

        // The same listener is set on the strip and passed twice to fillTicketSummaryViewForTrip.
        // It opens tickets only when the customizer's shouldShowTickets returns true for the trip.
        final View.OnClickListener showTicketListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppConfig.getInstance().Ticketing_Customizer.shouldShowTickets(trip))
                    showTickets(true);
            }
        };
        tripDetailTicketLayout.setOnClickListener(showTicketListener);

        if (CompanionAppConfig.getInstance().Ticketing_Customizer != null)
        {

            // The strip is added only if filling succeeded, so the header never holds an empty
            // strip.
            boolean worked = CompanionAppConfig.getInstance().Ticketing_Customizer.fillTicketSummaryViewForTrip(getContext(), trip, tripDetailTicketLayout, showTicketListener, showTicketListener);
            if (worked) {
                bottomSheetHeaderLayout.addView(tripDetailTicketLayout );
            }
        }

        // Here the whole header layout is measured, so the peek height includes the ticket strip
        // when it is present.
        ViewTreeObserver viewTreeObserver = bottomSheetHeaderLayout.getViewTreeObserver();
        if(viewTreeObserver.isAlive()){
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    bottomSheetHeaderLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    int height = bottomSheetHeaderLayout.getHeight();
                    int totalHeight = height + calculatePeakHeightForTripHeader();

                    bottomSheetBehavior.setPeekHeight(totalHeight);

                    // Applied 100ms after layout rather than on the next frame; the isAdded check
                    // covers a page left during the delay.
                    bottomSheetHeaderLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded())
                            {
                                bottomSheetBehavior.setState(getBottomSheetStatus());
                                bottomSheetBehavior.setHideable(false);
                                rootView.requestLayout();
                            }
                        }
                    }, 100);
                }
            });
        }
    }

    /**
     * Opens ticket display through the ticketing customizer when backends are configured or the
     * config asks for the customizer. Otherwise it shows the built-in ticket list page.
     * removePreviouslySetTickets is true from the trip header, which reloads "Tickets" from the
     * selected trip, and false from the event menu, which keeps the event's tickets.
     */
    private void showTickets(boolean removePreviouslySetTickets) {
        String[] ticketingBackends = AppConfig.getInstance().Ticketing_Backends;
        if((ticketingBackends != null && ticketingBackends.length > 0) ||
                AppConfig.getInstance().TripDetail_UseTicketingCustomizerForShowingTicket)
        {
            //If the first ticketing backend is HandyTicket, preselect the most important ticket for a one-click purchase
            if(ticketingBackends != null && ticketingBackends.length > 0 && "HandyTicketDELib".equalsIgnoreCase(ticketingBackends[0]) && trip.getTickets().size()>0 && !AppConfig.getInstance().Ticket_ForceShowTicketList)
            {
                // Reached only if the trip has at least one ticket and Ticket_ForceShowTicketList
                // is off; the chosen ticket goes to the global one-click value.
                Ticket ticket = (Ticket) AppConfig.getInstance().Ticketing_Customizer.getMostImportantTicket(trip);
                GlobalDataManager.getInstance().saveGlobalValue("TabbedTicketingActivity.OneClickPurchase", ticket);
            }
            AppConfig.getInstance().Ticketing_Customizer.showTicketing(getActivity());
        }
        else
        {
            if (removePreviouslySetTickets)
            {
                GlobalDataManager.getInstance().removeGlobalValue("Tickets");
                // The ticket list is refilled from the trip stored under "SelectedTrip".
                Trip trip = ((Trip)GlobalDataManager.getInstance().getGlobalValue("SelectedTrip"));
                GlobalDataManager.getInstance().saveGlobalValue("Tickets", trip.getTickets());
            }
            MentzTicketListFragment fragment = new MentzTicketListFragment(getAppFragmentController());
            Command cmd = new Command("SHOW_LOWER_PAGE");
            cmd.setParameter("PARAMETER_ADD_TO_BACKSTACK", true);
            cmd.setParameter("PARAMETER_PAGE", fragment);
            getAppFragmentController().onCommandTriggered(DetailsFragment.this, cmd);
        }
    }

    /**
     * The handler height dimension; the header builders add it to their measured height.
     */
    protected int calculatePeakHeightForTripHeader()
    {
        return getResources().getDimensionPixelSize(R.dimen.bottom_sheet_handler_height);

    }

    /**
     * Minimum header plus button row, plus the handler height when addHandlerHeight is set. Both SDK
     * branches compute the same sum.
     */
    @Override
    protected int calculatePeakHeightForBottomSheet(boolean addHandlerHeight)
    {
        // For example, a 100px header, 50px buttons and a 30px handler give 180 with the handler
        // and 150 without it.
        int height = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {

            height += getResources().getDimensionPixelSize(R.dimen.bottom_sheet_odv_header_layout_min_height) +
                    getResources().getDimensionPixelSize(R.dimen.bottom_sheet_odv_header_layout_buttons_height) +
                    (addHandlerHeight ? getResources().getDimensionPixelSize(R.dimen.bottom_sheet_handler_height) : 0);
        }
        else {
            height += getResources().getDimensionPixelSize(R.dimen.bottom_sheet_odv_header_layout_min_height) +
                    getResources().getDimensionPixelSize(R.dimen.bottom_sheet_odv_header_layout_buttons_height) +
                    (addHandlerHeight ? getResources().getDimensionPixelSize(R.dimen.bottom_sheet_handler_height) : 0);
        }


        return height;
    }



    /**
     * Used for a half-expanded sheet: the trip is zoomed with zoomToTripForAnchor, and only in the
     * trip-details status.
     */
    private void adjustMapForAnchoredBottomSheet()
    {

        if(bottomSheetStatus == STATUS_TRIP_DETAILS)
            mdvMap.zoomToTripForAnchor(trip);
        else if (bottomSheetStatus == STATUS_TRIP_DETAILS)
        {

        }

    }

    /**
     * Used for a collapsed or expanded sheet: plain zoomToTrip, again only in the trip-details
     * status.
     */
    private void adjustMapForCollapseddBottomSheet()
    {
        if(bottomSheetStatus == STATUS_TRIP_DETAILS)
            mdvMap.zoomToTrip(trip);
    }

    /**
     * Walk-arrival child events are left out of the expandable child rows in showTripEvents.
     */
    private boolean canUseAsChildTripEvent(TripEvent childEvent){
            return childEvent.getAction() != TripEvent.Action.WALK_ARRIVE;
    }

    /**
     * The header goes in first, then showNextStops refills the content layout with next-stop rows.
     */
    private void initDepartureDetails()
    {
        addDepartureHeaderView();
        showNextStops();
    }




    /**
     * The map is destroyed together with the view. A later onCreateView inflates a new rootView
     * and sets the map up again through initLayout.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        mdvMap.destroyMap();
    }

    /**
     * Called from onCreateView once rootView is inflated. It enables the half-expanded (anchor)
     * state, sets the toolbar title, applies the MOT text length and initialises the map. It also
     * wires the share button; content is filled later in onResume.
     */
    @Override
    protected void initLayout()
    {
        super.initLayout();
        bottomSheetBehavior.setAnchorEnabled(true);

        if (TYPE_LINE_DETAILS.equals(type))
        {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(I18n.get("Sidebar.Lines"));
        } else
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.toolbar_details);

        // -1 keeps TripView's default. Any other value is written to a static field, so all
        // TripView instances share it.
        int maxMotDescriptionLength = AppConfig.getInstance().TripCalculation_TripOverviewMotCharacterNum;
        if(maxMotDescriptionLength!=-1)
        {
            TripView.MAX_MOT_DESCRIPTION_LENGTH=maxMotDescriptionLength;
        }

        initMap();

        // The map starts under a gray cover; the set*OnMap methods remove it 100ms after placing
        // their content.
        mdvMap.showGrayBackgroundForMap(rootView);

        mdvMap.setMapVisibility(View.VISIBLE);


        // The trip field is read at click time, so after a shift merge the merged trip is the one
        // shared.
        shareButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                shareTrip(trip);
            }
        });


    }


    /**
     * Wraps the shown trip in a one-element list for TripCalendarProvider, sets the context, and
     * calls share.
     */
    private void addToCalendar()
    {
        TripCalendarProvider provider = new TripCalendarProvider();
        ArrayList<Trip> trips = new ArrayList<>();
        trips.add(trip);
        provider.setContext(getContext());
        provider.setTrips(trips);
        provider.share();
    }

    /**
     * Starts an onward trip. The old destination becomes the new origin and the time is this
     * trip's real-time arrival. Via, dwell time, destination and the result flag are cleared, and
     * RemoveViaField is set. The trip overview then opens with the stack cleared.
     */
    private void onNextTrip()
    {
        // Read before the removals below, which clear "Destination".
        Odv destination = (Odv)GlobalDataManager.getInstance().getGlobalValue("Destination");

        GlobalDataManager.getInstance().removeGlobalValue("Origin");
        GlobalDataManager.getInstance().removeGlobalValue("Destination");
        GlobalDataManager.getInstance().removeGlobalValue("Via");
        GlobalDataManager.getInstance().removeGlobalValue("ViaDwellTime");
        GlobalDataManager.getInstance().removeGlobalValue("ShowingTripResults");

        GlobalDataManager.getInstance().saveGlobalValue("RemoveViaField", true);
        GlobalDataManager.getInstance().saveGlobalValue("Origin", destination);
        GlobalDataManager.getInstance().saveGlobalValue("DateTime", trip.getRealtimeArrivalStamp());
        Command cmd = new Command("SHOW_PAGE");
        cmd.setParameter("PARAMETER_PAGE_TAG", "trip_overview_2");
        cmd.setParameter("PARAMETER_CLEAR_STACK", true);
        getAppFragmentController().onCommandTriggered(DetailsFragment.this, cmd);
    }

    /**
     * Clears origin, destination, via and the result flag, then opens the trip overview with a
     * cleared stack. Unlike onNextTrip, it leaves "ViaDwellTime" and "DateTime" untouched.
     */
    private void onNewTrip()
    {
        GlobalDataManager.getInstance().removeGlobalValue("Origin");
        GlobalDataManager.getInstance().removeGlobalValue("Destination");
        GlobalDataManager.getInstance().removeGlobalValue("Via");
        GlobalDataManager.getInstance().removeGlobalValue("ShowingTripResults");

        Command cmd = new Command("SHOW_PAGE");
        cmd.setParameter("PARAMETER_PAGE_TAG", "trip_overview_2");
        cmd.setParameter("PARAMETER_CLEAR_STACK", true);
        getAppFragmentController().onCommandTriggered(DetailsFragment.this, cmd);
    }

    /**
     * In accessibility mode the sheet is always expanded. Otherwise the last saved state is used,
     * collapsed by default.
     */
    protected int getBottomSheetStatus()
    {
        return getActivity() != null && ((Companion4Activity) getActivity()).isAccesibilityModeOn() ? BottomSheetBehavior.STATE_EXPANDED : ProfileManager.getInstance().getAppPreferences().getInt("bottom_sheet_status", BottomSheetBehavior.STATE_COLLAPSED);
    }

    /**
     * Not saved in accessibility mode, so the forced expanded state does not overwrite the user's
     * saved choice.
     */
    protected void saveBottomSheetStatus(int newState)
    {
        // SharedPreferences.commit writes synchronously on the calling thread.
        if (!((Companion4Activity)getActivity()).isAccesibilityModeOn())
            ProfileManager.getInstance().getAppPreferences().edit().putInt("bottom_sheet_status", newState).commit();
    }

    /**
     * Reads the type argument and the selected objects, then sets defaultStatus and the app state
     * name for the type. For trips it may start stat requests; for departures it stores the start
     * viewport at the stop. Finally it creates the TripHelper that serves shift requests.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null here, since the page cannot work out its type otherwise.
        type = getArguments().getString("Type");
        trip = (Trip)GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
        departure = (Departure) GlobalDataManager.getInstance().getGlobalValue("Departure");
        line = (Line) GlobalDataManager.getInstance().getGlobalValue("SelectedLine");

        if (TYPE_TRIP_DETAILS.equalsIgnoreCase(type))
        {
            defaultStatus = STATUS_TRIP_DETAILS;
            StateManager.getInstance().changeToState("Trip.Details");

            String efaKey = ProfileManager.getInstance().getActiveEfaKey();

            // The active EFA config is looked up by key. Stat requests are skipped when the trip
            // already carries the "stat_requests_sent" generic attribute.
            if(AppConfig.getInstance().EfaConfigs.get(efaKey).StatRequest_Enabled && (!trip.getGenericAttributes().containsKey("stat_requests_sent")))
            {
                StatHelper statHelper = new StatHelper(trip);
                statHelper.startStatReuqests();
            }

        }
        else if (TYPE_DEPARTURE_DETAILS.equalsIgnoreCase(type))
        {
            // Stores the initial map viewport at the departure stop with the surroundings zoom
            // level; onFragmentChanged removes it again.
            GlobalDataManager.getInstance().saveGlobalValue("MapStartViewPort", new MapSurfaceView.MapViewPort(departure.getDeparturePoint(), AppConfig.getInstance().Map_Surroundings_MinZoomlevel));
            defaultStatus = STATUS_DEPARTURE_DETAILS;
            StateManager.getInstance().changeToState("Departure.Details");
        }
        else if (TYPE_LINE_DETAILS.equals(type))
        {
            defaultStatus = STATUS_LINE_DETAILS;
        }
        else if (TYPE_SHOW_ODV_ON_MAP.equals(type))
        {
            defaultStatus = STATUS_SHOW_ODV_ON_MAP;
            odvToShowOnMap = (Odv) getArguments().getSerializable("OdvToShow");
        }
        else if (TYPE_SHOW_LINE_DETAILS_ODV_ON_MAP.equals(type))
        {
            defaultStatus = STATUS_SHOW_LINE_DETAILS_ODV_ON_MAP;
            odvToShowOnMap = (Odv) getArguments().getSerializable("OdvToShow");
        }
        // bottomSheetStatus starts at the status for this page's type, and clearBottomSheet
        // returns to it.
        bottomSheetStatus = defaultStatus;
        // Built with this page as listener; the shift methods set the listener again before each
        // request.
        tripHelper = new TripHelper(getActivity(), this);
        tripHelper.setFirstLastTreatedDifferently(false);



    }






    /**
     * Rebuilds the sheet once it is hidden, which is the state requested to swap content
     * (see departureClickedFromBottomSheet). The rebuild depends on bottomSheetStatus. In the other
     * states it updates the handler icon and share button, and saves the state for trip and
     * departure details only.
     */
    @Override
    public void onStateChanged(@NonNull View bottomSheet, int newState) {

        if (isAdded()) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                preLollipopBottomSheetHack(true);

                // Coming back from a picked departure: the map is cleared before the original
                // content is drawn again.
                if (showDepartureDetailsCloseButton) {

                    mdvMap.clearMap();
                }

                // Both layouts are emptied, so every branch below builds from scratch.
                bottomSheetHeaderLayout.removeAllViews();
                bottomSheetContentLayout.removeAllViews();

                // The point, Veloc and POI sheets are built by superclass methods, and the share
                // button is hidden for them.
                if (bottomSheetStatus == STATUS_ODV) {
                    shareButton.setVisibility(View.GONE);
                    showPointSheet(odvForBottomSheet);
                } else if (bottomSheetStatus == STATUS_VELOC) {
                    shareButton.setVisibility(View.GONE);
                    showVelocSheet(odvForBottomSheet);
                } else if (bottomSheetStatus == STATUS_POI) {
                    shareButton.setVisibility(View.GONE);
                    showPoiSheet(odvForBottomSheet);
                } else if (bottomSheetStatus == STATUS_TRIP_DETAILS) {
                    // Trip content lives in the content layout, so the recycler list used by the
                    // point sheets is hidden.
                    recyclerView.setVisibility(View.GONE);

                    // Closing a picked departure on a trip page: the flag is cleared and the trip
                    // is redrawn on the map before the trip sheet is rebuilt.
                    if (showDepartureDetailsCloseButton) {
                        showDepartureDetailsCloseButton = false;
                        setTripOnMap();
                    }

                    initTripDetails();
                } else if (bottomSheetStatus == STATUS_DEPARTURE_DETAILS) {
                    recyclerView.setVisibility(View.GONE);

                    // A non-null tempDeparture means a picked departure was shown over the page's
                    // own departure, so it is restored and its route redrawn.
                    if (tempDeparture != null) {
                        departure = tempDeparture;
                        tempDeparture = null;
                        showDepartureDetailsCloseButton = false;
                        setLineOnMapForDeparture();
                    }
                    initDepartureDetails();
                } else if (bottomSheetStatus == STATUS_LINE_DETAILS) {
                    // setLineOnMap also adds the line header, so the header is rebuilt here
                    // together with the map.
                    recyclerView.setVisibility(View.GONE);

                    if (showDepartureDetailsCloseButton)
                        showDepartureDetailsCloseButton = false;
                    setLineOnMap();
                } else if (bottomSheetStatus == STATUS_SHOW_ODV_ON_MAP) {
                    setOdvOnMap();
                } else if (bottomSheetStatus == STATUS_SHOW_LINE_DETAILS_ODV_ON_MAP) {
                    addLineHeaderView();
                } else if (bottomSheetStatus == STATUS_TEMP_DEPARTURE_DETAILS) {
                    // The picked departure is already in the departure field. The close flag stays
                    // set, so the rebuilt header shows the close icon.
                    recyclerView.setVisibility(View.GONE);
                    setLineOnMapForDeparture();
                    initDepartureDetails();
                }

                // The rebuilt sheet rises from the bottom, so a visible handler shows the slide-up
                // icon.
                if (getBottomSheetViews(R.id.bottom_sheet_handler_layout).getVisibility() == View.VISIBLE && bottomSheetHandlerIcon != null)
                {
                    bottomSheetHandlerIcon.setImageResource(R.drawable.slide_up_vec);
                }

            } else if (newState == BottomSheetBehavior.STATE_HALF_EXPANDED) {
                // Half-expanded and collapsed show the slide-up icon; expanded shows slide-down.
                if (getBottomSheetViews(R.id.bottom_sheet_handler_layout).getVisibility() == View.VISIBLE && bottomSheetHandlerIcon != null) {
                    bottomSheetHandlerIcon.setImageResource(R.drawable.slide_up_vec);
                }

                // For trips the share button is visible while collapsed or half-expanded and
                // hidden while expanded.
                if (bottomSheetStatus == STATUS_TRIP_DETAILS) {
                    shareButton.setVisibility(View.VISIBLE);
                }

                // Only the trip and departure statuses are saved, and saveBottomSheetStatus itself
                // skips saving in accessibility mode.
                if (bottomSheetStatus == STATUS_DEPARTURE_DETAILS || bottomSheetStatus == STATUS_TRIP_DETAILS)
                    saveBottomSheetStatus(newState);
            } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                preLollipopBottomSheetHack(true);

                // Setting GONE and then VISIBLE, followed by requestLayout, forces the header to
                // be laid out again after collapsing.
                bottomSheetHeaderLayout.setVisibility(View.GONE);
                bottomSheetHeaderLayout.setVisibility(View.VISIBLE);
                rootView.requestLayout();

                if (getBottomSheetViews(R.id.bottom_sheet_handler_layout).getVisibility() == View.VISIBLE && bottomSheetHandlerIcon != null)
                {
                    bottomSheetHandlerIcon.setImageResource(R.drawable.slide_up_vec);
                }

                if (bottomSheetStatus == STATUS_TRIP_DETAILS) {
                    shareButton.setVisibility(View.VISIBLE);
                }
                if (bottomSheetStatus == STATUS_DEPARTURE_DETAILS || bottomSheetStatus == STATUS_TRIP_DETAILS)
                    saveBottomSheetStatus(newState);
            } else if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                // Expanded: the handler shows slide-down, because the next drag goes down.
                if (getBottomSheetViews(R.id.bottom_sheet_handler_layout).getVisibility() == View.VISIBLE && bottomSheetHandlerIcon != null) {
                    bottomSheetHandlerIcon.setImageResource(R.drawable.slide_down_vec);
                }

                if (bottomSheetStatus == STATUS_TRIP_DETAILS) {
                    shareButton.setVisibility(View.GONE);
                }

                if (bottomSheetStatus == STATUS_DEPARTURE_DETAILS || bottomSheetStatus == STATUS_TRIP_DETAILS)
                    saveBottomSheetStatus(newState);
            }
        }
    }

    /**
     * Looks in the whole page view, not only in the sheet.
     */
    @Override
    public View getBottomSheetViews(int id) {
        return rootView.findViewById(id);
    }

    /**
     * Resets to this page's own status, so the next rebuild in onStateChanged after a hide draws
     * the original content again.
     */
    @Override
    protected void clearBottomSheet() {
        recyclerView.setAdapter(null);
        odvForBottomSheet = null;
        bottomSheetStatus = defaultStatus;
    }

    /**
     * Called when the page is left. It marks exitingFragment so onSlide stops showing the share
     * button, and it drops the departure start viewport.
     */
    @Override
    public void onFragmentChanged() {
        mdvMap.hackMapSurfaceView(rootView);
        exitingFragment=true;
        GlobalDataManager.getInstance().removeGlobalValue("MapStartViewPort");

        super.onFragmentChanged();
    }

    /**
     * On trip pages the share button hides when the slide offset goes above 0.85 and returns below
     * it. isExtraLayoutVisible makes each change happen once per crossing: dragging from 0.5 to
     * 0.9 hides it once, and going back to 0.6 shows it again unless the page is being left.
     * Exactly 0.85 changes nothing.
     */
    @Override
    public void onSlide(@NonNull View bottomSheet, float slideOffset) {

        super.onSlide(bottomSheet, slideOffset);

        if(TYPE_TRIP_DETAILS.equals(type) && bottomSheetStatus == STATUS_TRIP_DETAILS)
        {
            if (slideOffset > 0.85 && isExtraLayoutVisible)
            {
                isExtraLayoutVisible = false;
                shareButton.setVisibility(View.GONE);
            }
            else if(slideOffset < 0.85 && !isExtraLayoutVisible && !exitingFragment) {
                isExtraLayoutVisible = true;
                shareButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void shareTrip(Trip trip)
    {
        super.shareTrip(trip);
    }


    /**
     * The trip menu is inflated only for trip details; the null checks below cover pages where it
     * is missing. Navigation becomes visible when HERMES support is on, and the onward-trip entry
     * is hidden when that feature is off.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {

        super.onCreateOptionsMenu(menu, inflater);

        if (type.equalsIgnoreCase(DetailsFragment.TYPE_TRIP_DETAILS))
        {
            inflater.inflate(R.menu.menu_trip_details, menu);
        }

        if (AppConfig.getInstance().HERMES_Support_Enabled)
        {
            MenuItem m = menu.findItem(R.id.menu_start_navigation);
            if (m != null)
                m.setVisible(true);
        }

        if(!AppConfig.getInstance().TripCalculation_OnwardTripEnabled)
        {
            MenuItem contineMenuEntry = menu.findItem(R.id.menu_next_trip);
            if(contineMenuEntry!=null) {
                contineMenuEntry.setVisible(false);
            }
        }
    }

    /**
     * Empty body: calling this does nothing on this page.
     */
    @Override
    protected void setOriginToCurrentPosition() {

    }

    /**
     * Stores the stop as "Origin" and opens the departures page.
     */
    @Override
    protected void useOdvAsDeparturePoint(Odv odv)
    {
        GlobalDataManager.getInstance().saveGlobalValue("Origin", odv);
        ((Companion4Activity) getActivity()).showFragment("departures_2", false);
    }


    /**
     * Stores the stop as "Destination" and opens the trip overview; any stored origin is kept.
     */
    @Override
    protected void useOdvAsDestinationPoint(Odv odv)
    {
        if (TYPE_DEPARTURE_DETAILS.equals(type))
        {

        }
        GlobalDataManager.getInstance().saveGlobalValue("Destination", odv);
        ((Companion4Activity) getActivity()).showFragment("trip_overview_2", false);
    }

    /**
     * Stores the stop as "Origin" and opens the trip overview; any stored destination is kept.
     */
    @Override
    protected void useOdvAsStartPoint(Odv odv)
    {
        GlobalDataManager.getInstance().saveGlobalValue("Origin", odv);
        ((Companion4Activity) getActivity()).showFragment("trip_overview_2", false);

    }

    /**
     * The superclass runs first, then the stop is stored as "Via" and the trip overview is opened.
     */
    @Override
    protected void useOdvAsViaPoint(Odv odv)
    {
        super.useOdvAsViaPoint(odv);
        GlobalDataManager.getInstance().saveGlobalValue("Via", odv);
        ((Companion4Activity) getActivity()).showFragment("trip_overview_2", false);
    }

    /**
     * Rebuilds the header and event rows from this.trip. The share button follows
     * isExtraLayoutVisible, so a rebuild while the sheet is high keeps it hidden.
     */
    protected void initTripDetails()
    {
        addTripHeaderView();
        showTripEvents(trip);
        if(!isExtraLayoutVisible){
            shareButton.setVisibility(View.GONE);
        }else{
            shareButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Toggles the child rows of the tapped event. showTripEvents tags each child row with its
     * parent event, and the match uses identity (==), so only rows built from this very TripEvent
     * object change.
     */
    @Override
    public void motInstructionsClicked(final TripEvent tripEvent)
    {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                for(int i = 0; i < bottomSheetContentLayout.getChildCount(); i++) {
                    View childView = bottomSheetContentLayout.getChildAt(i);

                    // Each matching child flips independently, so rows of one parent stay in step
                    // only because showTripEvents creates them all with the same visibility.
                    if(childView.getTag() == tripEvent) {
                        if (childView.getVisibility() == View.VISIBLE)
                            childView.setVisibility(View.GONE);
                        else
                            childView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }


    @Override
    public void progressViewClicked(TripEvent tripEvent)
    {
    }

    /**
     * On trip pages, builds a context menu as parallel label and command lists, shows it, and
     * passes the chosen command to handleTripEventCommand. On departure pages, depending on the
     * config flag, it either collapses the sheet and zooms to the stop or opens
     * showNextStopsDialog.
     */
    @Override
    public void eventDetailClicked(final TripEvent tripEvent)
    {

        if (!TYPE_DEPARTURE_DETAILS.equals(type))
        {
            // Every entry adds a label and its command together, so both lists keep the same order
            // and length.
            final ArrayList<String> labels = new ArrayList<>();

            final ArrayList<String> commands = new ArrayList<>();

            boolean hasTickets = false;
            // Tickets count only if at least one has a fare above 0; free tickets alone do not
            // offer ShowTickets.
            for (Ticket t : tripEvent.getTickets())
            {
                if (t.getFare() > 0)
                {
                    hasTickets = true;
                    break;
                }
            }

            String userId = ProfileManager.getInstance().getMobileCommunityID();

            // The report entry needs a community ID, a non-IT event with line and location
            // information, and a position less than 500 from the event's stop. Without a valid
            // position, dist stays Integer.MAX_VALUE.
            if (userId != null && !tripEvent.isITEvent() && tripEvent.hasLineInformation() && tripEvent.hasLocationInformation()) {
                int dist = Integer.MAX_VALUE;
                Odv current = GlobalDataManager.getInstance().getCurrentOdv();
                if (current.hasValidCoordinates())
                    dist = current.distanceTo(tripEvent.getLocation());
                else if(positionWhenOpeningTripDetails.hasValidCoordinates())
                    dist = positionWhenOpeningTripDetails.distanceTo(tripEvent.getLocation());

                if (dist < 500)
                {
                    labels.add(I18n.get("CreateReport"));
                    commands.add("CreateReport");
                }
            }

            if (hasTickets)
            {
                labels.add(I18n.get("ShowTickets"));
                commands.add("ShowTickets");
            }

            int numNotes = (tripEvent.getNotes() == null)? 0 : tripEvent.getNotes().size();
            boolean hasReports = tripEvent.getReports() != null && tripEvent.getReports().size() > 0;




            // Notes and reports share a single ShowHints entry: it is added once for notes, or for
            // reports only when there are no notes.
            boolean showNotesShown = false;
            if(numNotes > 0)
            {
                labels.add(I18n.get("ShowHints"));
                commands.add("ShowHints");
                showNotesShown = true;
            }

            if (!showNotesShown)
            {
                if(hasReports)
                {
                    labels.add(I18n.get("ShowHints"));
                    commands.add("ShowHints");
                }
            }

            // ShowOnMap needs a location with valid coordinates.
            if (tripEvent.getLocation() != null && tripEvent.getLocation().hasValidCoordinates())
            {
                labels.add(I18n.get("ShowOnMap"));
                commands.add("ShowOnMap");
            }

            // A route without this line is offered unless the line's net, which is the first field
            // of the line ID, is in the disabled list. <lineName> in the label is replaced by the
            // display line name.
            if(tripEvent.getLineID() != null && !tripEvent.isITEvent())
            {
                String net = tripEvent.getLineIDFields(0);
                if(!AppConfig.getInstance().TripRequest_DisableRouteAlternativesForNets.contains(net))
                {
                    String lineName = tripEvent.getDisplayLineName();
                    String label = I18n.get("CalculateTripWithoutLine");
                    label = label.replaceAll("<lineName>",lineName);
                    labels.add(label);
                    commands.add("CalculateTripWithoutLine");
                }
            }

            // Shift entries appear only for enter-vehicle events. Earlier is offered if a
            // public-transport part follows, later if one precedes. For parts walk, bus, walk,
            // train, tapping the bus (index 1) finds the train after it and offers earlier only;
            // tapping the train (index 3) offers later only.
            if(AppConfig.getInstance().TripCalculation_ShiftTripEnabled && !tripEvent.isITEvent() && tripEvent.getAction() == TripEvent.Action.ENTER_VEHICLE) {
                int ptIndex = tripEvent.getPartialTripIndex();
                boolean hasPTAfterThisOne = false;
                for (int i = ptIndex + 1; i < trip.getPartialTripCount(); i++) {
                    if (!trip.getPartialTrip(i).isIndividualTransport())
                        hasPTAfterThisOne = true;
                }

                // A partial trip index of -1 blocks both shift entries, whatever the loops found.
                if (hasPTAfterThisOne && tripEvent.getPartialTripIndex() != -1) {
                    labels.add(I18n.get("ShiftPartialTripEarlier"));
                    commands.add("ShiftPartialTripEarlier");
                }

                boolean hasPTBeforeThisOne = false;
                for (int i = 0; i < ptIndex; i++) {
                    if (!trip.getPartialTrip(i).isIndividualTransport())
                        hasPTBeforeThisOne = true;
                }

                if (hasPTBeforeThisOne && tripEvent.getPartialTripIndex() != -1) {
                    labels.add(I18n.get("ShiftPartialTripLater"));
                    commands.add("ShiftPartialTripLater");
                }
            }

            // A stop map needs an "SM" link on the location and a configured base URL;
            // downloadStopMap joins the two.
            if (tripEvent.getLocation() != null && tripEvent.getLocation().hasLinkOfType("SM") && AppConfig.getInstance().Map_StopMapBaseURL != null)
            {
                labels.add(I18n.get("DownloadStopMap"));
                commands.add("DownloadStopMap");
            }

            if(tripEvent.getImageURL() != null && tripEvent.getImageURL().length()>0)
            {
                labels.add(I18n.get("ShowImage"));
                commands.add("ShowImage");
            }

            // Offered only for MOT values from 0 to 96.
            if (AppConfig.getInstance().LineStopSequence_Enabled && tripEvent.getMot() >= 0 && tripEvent.getMot() < 97)
            {
                labels.add(I18n.get("Line.ShowLineInfo"));
                commands.add("ShowLineInfo");
            }

            // Timetable download is offered when enabled and a line ID exists. It is suppressed if
            // the MOT is in the suppression list, or, for the "table" type, if the line name has
            // no entry in the timetable map.
            if (AppConfig.getInstance().TimetableRequest_EnableDownload && tripEvent.getLineID()!=null && tripEvent.getLineID().length()>0)
            {
                boolean enableDownload = true;

                if(AppConfig.getInstance().TimetableRequest_SuppressDownloadForMots != null)
                {
                    for(int mot:AppConfig.getInstance().TimetableRequest_SuppressDownloadForMots) {
                        if (mot == tripEvent.getMot()) { //if this mot is to be suppressed
                            enableDownload = false;
                            break;
                        }
                    }
                }

                if(AppConfig.getInstance().TimetableRequest_Type.equalsIgnoreCase("table"))
                {
                    if(!TimetableXmlMap.getInstance(getActivity()).getTimetableMap().containsKey(tripEvent.getLineName())) {
                        enableDownload= false;
                    }
                }

                if(enableDownload)
                {
                    labels.add(I18n.get("DownloadTimetable"));
                    commands.add("DownloadTimetable");
                }
            }

            // With a ContextMenuTitle template, <lineName> becomes the long line name. When there
            // is no line name, the tag and every comma are removed instead. For example,
            // "<lineName>, <fullName>" with no line name becomes " <fullName>", and then " Stop A"
            // if the location has valid coordinates.
            String lineName = tripEvent.getLongLineName();
            String title = "";
            if(I18n.has("ContextMenuTitle")) {

                String contextMenuTitleTemplate = I18n.get("ContextMenuTitle");

                if (contextMenuTitleTemplate.contains("<lineName>") && lineName != null && lineName.length() > 0) {

                    contextMenuTitleTemplate = contextMenuTitleTemplate.replaceAll("<lineName>", lineName);

                } else {
                    contextMenuTitleTemplate = contextMenuTitleTemplate.replaceAll("<lineName>", "");
                    contextMenuTitleTemplate = contextMenuTitleTemplate.replaceAll(",", "");
                }

                if (contextMenuTitleTemplate.contains("<fullName>") && tripEvent.getLocation() != null && tripEvent.getLocation().hasValidCoordinates()) {

                    contextMenuTitleTemplate = contextMenuTitleTemplate.replaceAll("<fullName>", tripEvent.getLocation().getFullNameWithoutPlatform());

                }

                title+=contextMenuTitleTemplate;
            }
            else
            {
                // Without a template the title is "<line> near <stop>", or just the line followed
                // by a space, or just the location text.
                if (lineName != null && lineName.length() > 0) {
                    title += lineName + " ";
                }

                if (tripEvent.getLocation() != null && tripEvent.getLocation().hasValidCoordinates()) {
                    if (lineName != null && lineName.length() > 0)
                        title += I18n.get("near") + " ";

                    title += tripEvent.getLocationText();
                }
            }

            // Cancel does nothing; a picked entry goes to handleTripEventCommand with its command
            // string.
            showDialogChoice(title, labels, commands, new MdvTabActivity.DialogResponseListener()
            {
                @Override
                public void onItemSelected(String chosenCommand)
                {
                    handleTripEventCommand(tripEvent, chosenCommand);
                }


                @Override
                public void onCancel() {
                }
            });
        }else{

            // On departure pages the menu is replaced by a zoom or by the fixed next-stops dialog.
            if (!AppConfig.getInstance().Departures_Detail_ShowContextMenuOnDetail) {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                mdvMap.zoomToPoint(tripEvent.getLocation());
            }else{
                showNextStopsDialog(tripEvent);
            }
        }
    }

    /**
     * Four fixed entries whose order must match the switch: 0 uses the stop as departure point, 1
     * as origin, 2 as destination, 3 collapses the sheet and zooms to the stop.
     */
    protected void showNextStopsDialog(final TripEvent tripEvent)
    {
        final Odv odv = tripEvent.getLocation();
        CharSequence[] items = {I18n.get("UseAsDeparturePoint"), I18n.get("UseAsOrigin"), I18n.get("UseAsDestination"), I18n.get("ShowOnMap")};


        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(odv.getFullNameWithoutPlatform());
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The dialog is dismissed before the chosen action runs, since the first three
                // switch pages.
                dialogInterface.dismiss();
                switch (i)
                {
                    case 0:
                        useOdvAsDeparturePoint(odv);
                        break;

                    case 1:
                        useOdvAsStartPoint(odv);
                        break;

                    case 2:
                        useOdvAsDestinationPoint(odv);
                        break;

                    case 3:
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        mdvMap.zoomToPoint(tripEvent.getLocation());
                        break;
                }
            }
        });
        builder.create().show();
    }

    /**
     * Runs the command picked in the context menu; a string that matches none of the branches does
     * nothing.
     */
    protected void handleTripEventCommand(TripEvent tripEvent, String chosenCommand)
    {
        if(chosenCommand.equals("ShowOnMap")) {
            showOnMap(tripEvent.getLocation(), true);
        } else if(chosenCommand.equals("ShowTickets")) {
            // "Tickets" is replaced by this event's tickets; showTickets(false) keeps them on the
            // list path instead of reloading the whole trip's tickets.
            GlobalDataManager.getInstance().removeGlobalValue("Tickets");
            GlobalDataManager.getInstance().saveGlobalValue("Tickets", tripEvent.getTickets());
            showTickets(false);
        }
        else if(chosenCommand.equals("ShowHints"))
        {
            // The notes page needs a Line, so a placeholder is built from the event. With no line
            // name it uses the localized "Mot_<mot>" text if that key exists, or an empty name;
            // MOT 5, for example, looks up "Mot_5".
            Line dummy = new Line();
            dummy.setName(tripEvent.getLineName());
            dummy.setMotType(tripEvent.getMot());

            if (dummy.getName() == null)
            {
                dummy.setName("");

                if (I18n.has("Mot_"+dummy.getMotType()))
                    dummy.setName(I18n.get("Mot_"+dummy.getMotType()));
            }

            showNotes(dummy, tripEvent.getNotes(), tripEvent.getReports(), tripEvent.getBookingInfo());
        }
        else if (chosenCommand.equals("CreateReport")){

            // Same handover to the report activity as the header button, filled from the event
            // instead of a departure.
            Line line = new Line();
            line.setName(tripEvent.getLineName());
            line.setMotType(tripEvent.getMot());
            line.setDestination(tripEvent.getTowardsText());
            GlobalDataManager.getInstance().saveGlobalValue("SelectedLine", line);
            GlobalDataManager.getInstance().saveGlobalValue("SelectedOdv", tripEvent.getLocation());


            Intent intent = new Intent(getActivity().getApplicationContext(), CreateDisruptionReport.class);
            getActivity().startActivity(intent);

        }else if (chosenCommand.equals("ShowLineInfo")) {
            // Name and number both take the event's line name, and the EFA line ID is attached
            // before the line info page is opened.
            Line line = new Line();
            line.setName(tripEvent.getLineName());
            line.setNumber(tripEvent.getLineName());
            line.setMotType(tripEvent.getMot());
            line.setDestination(tripEvent.getTowardsText());
            line.setFromEfaID(tripEvent.getLineID());

            showLineInfoFragment(line);

        }
        else if(chosenCommand.equals("ShiftPartialTripEarlier")) {

            // Walks back from the event's part to the closest earlier public-transport part, or
            // keeps the event's own part if there is none. With parts bus(0), walk(1), train(2)
            // and the event on part 2, the index becomes 0.
            int ptIndex = tripEvent.getPartialTripIndex();
            for (int i = ptIndex - 1; i >= 0; i--) {
                if (!trip.getPartialTrip(i).isIndividualTransport()) {
                    ptIndex = i;
                    break;
                }
            }
            final PartialTrip pt = trip.getPartialTrip(ptIndex);
            shiftPartialTripEarlier(trip, pt);

            return;
        }
        else if(chosenCommand.equals("ShiftPartialTripLater")) {
            int ptIndex = tripEvent.getPartialTripIndex();
            // Shifting later acts on the event's own part.
            final PartialTrip pt = trip.getPartialTrip(ptIndex);
            shiftPartialTripLater(trip, pt);
        }
        else if(chosenCommand.equals("ShowImage")) {
            // The dialog title comes from the parent event's action under "TripAction.". The text
            // is the event's plain text, or the "TipAction." key for its action.
            Dialog dialog = new Dialog(getActivity());
            dialog.setContentView(R.layout.turn_instruction_dialog);
            String parentAction = I18n.get("TripAction."+tripEvent.getParentEvent().getActionName());
            dialog.setTitle(parentAction);
            TextView text = dialog.findViewById(R.id.turn_instruction_text);

            if(tripEvent.getAction() == TripEvent.Action.PLAIN_TEXT)
                text.setText(tripEvent.getAdditionalText());
            else
                text.setText(I18n.get("TipAction."+tripEvent.getActionName()));

            ImageView view = dialog.findViewById(R.id.turn_instruction_image);

            dialog.show();
        }
        else if(chosenCommand.equals("CalculateTripWithoutLine")) {
            // Stores the excluded line and goes back a page.
            showTripOverviewWithoutLine(tripEvent.getLineID());
        }
        else if(chosenCommand.equals("DownloadTimetable"))
        {
            // "TTB" requests the timetable and shows the returned link in a PDF page that deletes
            // its local file on exit. "table" opens the mapped address for the line name in an
            // external viewer.
            if(AppConfig.getInstance().TimetableRequest_Type.equalsIgnoreCase("TTB")) {
                showProgressDialog();
                TimetableRequest request = new TimetableRequest(new IHttpListener() {
                    @Override
                    public void onAborted(HttpRequest request) {
                        hideProgressDialog();
                    }

                    @Override
                    public void onContentUpdate(HttpRequest request) {

                    }

                    @Override
                    public void onResponseReceived(HttpRequest request) {
                        // The progress dialog is hidden only for a TimetableRequest response. The
                        // PDF page is built in the callback, and only the page switch is posted to
                        // the UI thread.
                        if (request instanceof TimetableRequest) {
                            hideProgressDialog();
                            final TimetableRequest ttb = (TimetableRequest) request;

                            File baseDir = new File(getActivity().getFilesDir(), "pdf");

                            final PdfViewerFragment pdf = new PdfViewerFragment(getAppFragmentController(), baseDir, null, I18n.get("Timetable"));
                            pdf.setFilenameToLoad(ttb.getTimetableLink(), ttb.getCookie());
                            pdf.setDeleteLocalFileUponExit(true);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Command cmd = new Command("SHOW_LOWER_PAGE");
                                    cmd.setParameter("PARAMETER_PAGE", pdf);
                                    cmd.setParameter("PARAMETER_ADD_TO_BACKSTACK", true);
                                    getAppFragmentController().onCommandTriggered(DetailsFragment.this, cmd);
                                }
                            });
                        }
                    }
                });

                // The request gets a Line that carries only the event's line ID.
                Line line = new Line();
                line.setId(tripEvent.getLineID());
                request.setLine(line);
                request.start();
            }else if(AppConfig.getInstance().TimetableRequest_Type.equalsIgnoreCase("table")){

                // The address comes from the timetable map by line name; eventDetailClicked offers
                // this entry for the "table" type only when that key exists.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(TimetableXmlMap.getInstance(getActivity()).getTimetableMap().get(tripEvent.getLineName())));
                startActivity(i);

            }
        }
        else if (chosenCommand.equals("DownloadStopMap"))
        {
            downloadStopMap(tripEvent.getLocation());
        }
    }

    /**
     * The line is passed through "SelectedLine", and the new page is marked as a lower page before
     * the show command is sent.
     */
    private void showLineInfoFragment(Line line){


        GlobalDataManager.getInstance().saveGlobalValue("SelectedLine", line);
        final LinesFragment2 fragment2 = new LinesFragment2(getAppFragmentController());
        fragment2.isLowerPage = true;
        Command cmd = new Command("SHOW_LOWER_PAGE");
        cmd.setParameter("PARAMETER_PAGE", fragment2);
        cmd.setParameter("PARAMETER_ADD_TO_BACKSTACK", true);
        getAppFragmentController().onCommandTriggered(DetailsFragment.this, cmd);
    }

    /**
     * Collapses the sheet so the map is visible, then centres the map on the location at the
     * surroundings zoom level.
     */
    private void showOnMap(Odv location, boolean waitForInitialization)
    {
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        mdvMap.setViewport(location, AppConfig.getInstance().Map_Surroundings_MinZoomlevel);
    }

    /**
     * Shows a progress dialog and stores the part under "ShiftedPartialTrip" for onNewTrip. It
     * sets the mode so the answer is merged as the earlier side, then registers this page as
     * listener again before sending the request.
     */
    protected void shiftPartialTripEarlier(Trip trip, final PartialTrip pt)
    {
        showProgressDialog();
        tripCalculationMode = "shiftEarlier";
        GlobalDataManager.getInstance().saveGlobalValue("ShiftedPartialTrip", pt);
        tripHelper.setListener(this);
        tripHelper.requestShiftedTripEarlier(trip, pt);
    }


    /**
     * Same as the earlier shift, with the mode set so onNewTrip merges the answer as the later
     * side.
     */
    protected void shiftPartialTripLater(Trip trip, final PartialTrip pt)
    {
        showProgressDialog();
        tripCalculationMode="shiftLater";
        GlobalDataManager.getInstance().saveGlobalValue("ShiftedPartialTrip", pt);
        tripHelper.setListener(this);
        tripHelper.requestShiftedTripLater(trip, pt);
    }

    /**
     * Stores the line ID as "ExcludedLine", then leaves the page through the activity's back
     * press.
     */
    private void showTripOverviewWithoutLine(final String lineID)
    {
        GlobalDataManager.getInstance().saveGlobalValue("ExcludedLine", lineID);

        this.getActivity().onBackPressed();
    }

    /**
     * Shows a departure picked from a sheet: it sets STATUS_TEMP_DEPARTURE_DETAILS and the close
     * button, then hides the sheet. onStateChanged rebuilds the sheet from those fields once it is
     * hidden.
     */
    @Override
    protected void departureClickedFromBottomSheet(Departure departure)
    {
        showDepartureDetailsCloseButton = true;
        // Set before hiding the sheet, because onStateChanged branches on this value.
        bottomSheetStatus = STATUS_TEMP_DEPARTURE_DETAILS;
        bottomSheetBehavior.setAllowUserDragging(true);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        removeCustomPointFromMap();

        // Keeps the original departure so closing can restore it (the
        // STATUS_DEPARTURE_DETAILS branch of onStateChanged).
        tempDeparture = this.departure;
        this.departure = departure;
    }

    /**
     * Uses the first "SM" link of the stop; without such a link nothing happens.
     */
    private void downloadStopMap(Odv odv)
    {

        Link sm = null;
        for(Link l : odv.getLinks())
        {
            if(l.getType().equals("SM"))
            {
                sm = l;
                break;
            }
        }

        if(sm!=null)
        {
            String fileDir = sm.getUrl();
            final String url = AppConfig.getInstance().Map_StopMapBaseURL + fileDir;

            // The joined base and link must contain a scheme separator; otherwise an error toast
            // is shown and no page opens.
            if(url.indexOf("://") == -1)
            {
                Toast.makeText(getActivity(), I18n.get("StopMap.Error"), Toast.LENGTH_LONG).show();
            }
            else
            {
                Command cmd = new Command("SHOW_LOWER_PAGE");
                // Addresses ending in .html or .htm open in a zoomable HTML viewer whose back
                // action navigates inside the page. Anything else is loaded as a PDF.
                if(url.endsWith(".html")||url.endsWith(".htm"))
                {
                    HtmlViewerFragment htmlFragment = new HtmlViewerFragment();
                    htmlFragment.setUrl(url);
                    htmlFragment.setSupportZoom(true);
                    htmlFragment.setBackAction(HtmlViewerFragment.BackAction.GOBACK);
                    cmd.setParameter("PARAMETER_PAGE", htmlFragment);
                }
                else
                {
                    File baseDir = new File(getActivity().getFilesDir(), "pdf");

                    // The PDF viewer gets the base URL and the relative file path separately, with
                    // the localized stop-map title.
                    final PdfViewerFragment pdf = new PdfViewerFragment(getAppFragmentController(), baseDir, AppConfig.getInstance().Map_StopMapBaseURL, I18n.get("DownloadStopMap"));
                    pdf.setFilenameToLoad(fileDir);
                    cmd.setParameter("PARAMETER_PAGE", pdf);
                }

                cmd.setParameter("PARAMETER_ADD_TO_BACKSTACK", true);
                getAppFragmentController().onCommandTriggered(DetailsFragment.this, cmd);
            }
        }
    }

    /**
     * Copies the current position if it is valid. Otherwise it starts location listeners with 3000
     * as the second argument and copies each valid position they report.
     */
    protected void rememberPositionWhenOpeningTripEvents()
    {
        Odv current = GlobalDataManager.getInstance().getCurrentOdv();
        if (current.hasValidCoordinates())
            positionWhenOpeningTripDetails.setCoords(current.getCoordX(), current.getCoordY());
        else
        {
            GlobalDataManager.getInstance().startLocationListeners(new GlobalDataManager.CurrentOdvListener() {
                @Override
                public void onNewCurrentOdv(Odv current)
                {
                    if(current.hasValidCoordinates())
                    {
                        positionWhenOpeningTripDetails.setCoords(current.getCoordX(), current.getCoordY());
                    }
                }

                @Override
                public void onUpdatesStopped(GlobalDataManager.CurrentOdvListener.LocationErrors error)
                {
                    // When updates stop with an error, the stored position is set to (-1, -1),
                    // even if a valid fix came earlier.
                    positionWhenOpeningTripDetails.setCoords(-1, -1);
                }
            }, 3000);
        }
    }

    /**
     * Only inflates the layout and runs initLayout; sheet and map content are filled in onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_details, container, false);
        initLayout();

        return rootView;
    }

    /**
     * The viewport is saved before the map stops, so setTripOnMap can restore it after the next
     * resume.
     */
    @Override
    public void onPause()
    {
        currentViewPort = mdvMap.getCurrentViewPort();
        stopMap();

        super.onPause();
    }


    /**
     * Rebuilds sheet and map content on every resume from the type and the current fields, so a
     * merged trip or a restored departure is what is shown again.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        startMap();

        if (TYPE_TRIP_DETAILS.equalsIgnoreCase(type)) {
            initTripDetails();
            setTripOnMap();
            if(!isExtraLayoutVisible)
                shareButton.setVisibility(View.GONE);
        }
        else if (TYPE_DEPARTURE_DETAILS.equals(type))
        {
            setLineOnMapForDeparture();
            initDepartureDetails();
        }
        else if (TYPE_LINE_DETAILS.equals(type))
        {
            setLineOnMap();
        }
        else if (TYPE_SHOW_ODV_ON_MAP.equals(type))
        {
            setOdvOnMap();
        }
        else if (TYPE_SHOW_LINE_DETAILS_ODV_ON_MAP.equals(type))
        {
            // The line's stop sequence is drawn before the stop is placed on the map.
            mdvMap.setLineStopSequence(line);
            setOdvOnMap();
        }
    }

    /**
     * The point sheet is shown directly only if the sheet is already hidden. Otherwise it is
     * left to onStateChanged.
     */
    private void setOdvOnMap() {
        prepareBottomSheetForOdv(odvToShowOnMap);
        if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN)
            showPointSheet(odvForBottomSheet);

        // After 300ms it zooms to the stop, and 100ms later removes the gray cover. Each step
        // checks isAdded because the page may have been left in between.
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded())
                {
                    mdvMap.zoomToPoint(odvToShowOnMap);

                    rootView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded())
                                mdvMap.hideGrayBackgroundForMap(rootView);
                        }
                    }, 100);
                }
            }
        }, 300);
    }

    /**
     * Draws the line's stop sequence and adds the fixed line header. After 300ms it zooms to the
     * line, and 100ms later removes the gray cover.
     */
    private void setLineOnMap() {

        mdvMap.setLineStopSequence(line);
        addLineHeaderView();
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded())
                {
                    mdvMap.zoomToLine(line);

                    rootView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded())
                                mdvMap.hideGrayBackgroundForMap(rootView);
                        }
                    }, 100);
                }
            }
        }, 300);
    }

    /**
     * Menu actions by item ID. Any item not listed goes back, and the method returns false in
     * every case.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int i = item.getItemId();
        if(i == R.id.menu_new_trip) {
            onNewTrip();
        } else if(i == R.id.menu_next_trip) {
            onNextTrip();
        }else if(i == R.id.menu_add_to_calendar) {
            addToCalendar();
        } else if(i == R.id.menu_share) {

            shareTrip(trip);
        }
        else if(item.getItemId() == R.id.menu_start_navigation) {

            HermesFragment fragment = new HermesFragment(getAppFragmentController());
            Command cmd = new Command("SHOW_LOWER_PAGE");
            cmd.setParameter("PARAMETER_PAGE", fragment);
            cmd.setParameter("PARAMETER_ADD_TO_BACKSTACK", true);
            getAppFragmentController().onCommandTriggered(DetailsFragment.this, cmd);
        }
        else{
            getActivity().onBackPressed();
        }
        return false;
    }



    /**
     * Draws the departure held in the field at call time.
     */
    private void setLineOnMapForDeparture()
    {
        setLineOnMapForDeparture(departure);
    }

    /**
     * Removes the gray cover after 100ms first. With route display on, it loads the line's stops
     * and draws the departure from the callback; otherwise it draws and zooms at once. Every path
     * clears "LastMapZoomlevel" and "LastMapCenter" before drawing.
     */
    private void setLineOnMapForDeparture(final Departure d)
    {
        rootView.postDelayed(new Runnable()
        {
            public void run() {
                if (isAdded())
                    mdvMap.hideGrayBackgroundForMap(rootView);
            }
        }, 100);

        // The request and its callbacks keep the departure passed in, not the field, so a later
        // swap of the field does not change what is drawn.
        if(AppConfig.getInstance().Departures_ShowDepartureRouteOnMap) {
            LineStopsRequest lsr = new LineStopsRequest(d.getLine(), true,  new IHttpListener()
            {
                @Override
                public void onResponseReceived(HttpRequest request)
                {
                    // If no lines come back, the departure keeps its own line.
                    LineStopsRequest lsr = (LineStopsRequest)request;
                    if(lsr.getLines().size() > 0)
                        d.setLine(lsr.getLines().get(0));

                    GlobalDataManager.getInstance().removeGlobalValue("LastMapZoomlevel");
                    GlobalDataManager.getInstance().removeGlobalValue("LastMapCenter");

                    // The page may have been left before the answer came.
                    if (getActivity() == null)
                        return;

                    getActivity().runOnUiThread(new Runnable()
                    {
                        public void run() {
                            if (getActivity() != null)
                            {
                                mdvMap.setDeparture(d);
                                if (!showDepartureDetailsCloseButton)
                                    mdvMap.zoomToPoint(d.getDeparturePoint());
                            }
                        }
                    });
                }

                @Override
                public void onContentUpdate(HttpRequest request) {
                }

                @Override
                public void onAborted(HttpRequest request) {
                    // If the request is aborted, the departure is still drawn with its own line.
                    if (getActivity() != null)
                    {
                        GlobalDataManager.getInstance().removeGlobalValue("LastMapZoomlevel");
                        GlobalDataManager.getInstance().removeGlobalValue("LastMapCenter");

                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                mdvMap.setDeparture(d);
                                if (!showDepartureDetailsCloseButton)
                                    mdvMap.zoomToPoint(d.getDeparturePoint());
                            }
                        });
                    }
                }
            });
            lsr.start();
        }
        else
        {
            // Here the map always zooms to the stop, whatever the close flag says.
            GlobalDataManager.getInstance().removeGlobalValue("LastMapZoomlevel");
            GlobalDataManager.getInstance().removeGlobalValue("LastMapCenter");
            mdvMap.setDeparture(d);
            mdvMap.zoomToPoint(d.getDeparturePoint());
        }
    }

    /**
     * A route length of 0, or an IllegalArgumentException from getRouteLength, means there is no
     * route: a toast is shown and only the gray cover is removed. Otherwise missing route ends are
     * patched and the trip is drawn. After 300ms the map zooms to suit the saved sheet state, and
     * 100ms after that the cover is removed.
     */
    private void setTripOnMap()
    {

        double routeLength = 0.0;
        // An IllegalArgumentException leaves routeLength at 0.0, which takes the no-route branch.
        try {
            routeLength = trip.getRouteLength();
        }catch (IllegalArgumentException e) {

        }
        if(routeLength == 0) {
            Toast.makeText(getContext(), R.string.no_route_on_map_for_this_trip, Toast.LENGTH_LONG).show();

            rootView.postDelayed(new Runnable()
            {
                public void run() {
                    if (isAdded())
                        mdvMap.hideGrayBackgroundForMap(rootView);
                }
            }, 100);
        }else {
            // Must run before setTrip: it adds the missing route points the map then draws, and
            // its result decides whether the partial-route toast is shown.
            if(isOnePartialTripOutOfArea())
                Toast.makeText(getContext(), R.string.partial_route_on_map_for_this_trip, Toast.LENGTH_LONG).show();

            mdvMap.setTrip(trip);

            rootView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isAdded())
                    {
                        // Expanded and collapsed both use the plain trip zoom; half-expanded uses
                        // the anchor zoom.
                        int status = getBottomSheetStatus();
                        if (status == BottomSheetBehavior.STATE_EXPANDED || status == BottomSheetBehavior.STATE_COLLAPSED)
                            adjustMapForCollapseddBottomSheet();
                        else if (status == BottomSheetBehavior.STATE_HALF_EXPANDED)
                            adjustMapForAnchoredBottomSheet();

                        // currentViewPort is set only in onPause. The first display uses the trip
                        // zoom, while a resumed page returns to the viewport it had.
                        if (currentViewPort != null)
                            mdvMap.setViewport(currentViewPort.getCenter(), currentViewPort.getZoomLevel());

                        rootView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (isAdded())
                                    mdvMap.hideGrayBackgroundForMap(rootView);
                            }
                        }, 100);
                    }
                }
            }, 300);
        }
    }

    /**
     * Besides returning a result, it changes routes. For public-transport parts with a MOT other
     * than 97 or 98, an empty route gets the origin and destination points. A first or last point
     * more than 500 from the part's origin or destination gets that endpoint added. It returns
     * true if any part was patched; for example, a route ending 800 from its destination gets the
     * destination appended.
     */
    private boolean isOnePartialTripOutOfArea()
    {
        boolean showPartialTripOutOfAreaToast = false;

        for(PartialTrip pt : trip.getPartialTrips())
        {
            // An empty route gets the origin inserted at index 0 and the destination appended, so
            // it has at least the two end points.
            if (!pt.isIndividualTransport() && pt.getMot() != 97 && pt.getMot() != 98 && pt.getRoute().getPoints().size() == 0) {
                showPartialTripOutOfAreaToast = true;
                pt.getRoute().getPoints().add(0, new RoutePoint(pt.getOrigin().getCoordX(), pt.getOrigin().getCoordY()));
                pt.getRoute().addPoint(pt.getDestination().getCoordX(), pt.getDestination().getCoordY());
            }
            else if (!pt.isIndividualTransport() && pt.getMot() != 97 && pt.getMot() != 98 && pt.getRoute().getPoints().size() > 0)
            {
                RoutePoint lastRoutePoint = pt.getRoute().getPoint(pt.getRoute().getPoints().size() - 1);
                RoutePoint firstRoutePoint = pt.getRoute().getPoint(0);

                // The end is checked before the start; appending at the end does not move index 0,
                // which holds the first point checked next.
                if (lastRoutePoint != null && pt.getDestination().distanceTo(lastRoutePoint.getX(), lastRoutePoint.getY()) > 500)
                {
                    pt.getRoute().addPoint(pt.getDestination().getCoordX(), pt.getDestination().getCoordY());
                    showPartialTripOutOfAreaToast = true;
                }

                if (firstRoutePoint != null && pt.getOrigin().distanceTo(firstRoutePoint.getX(), firstRoutePoint.getY()) > 500)
                {
                    pt.getRoute().getPoints().add(0, new RoutePoint(pt.getOrigin().getCoordX(), pt.getOrigin().getCoordY()));
                    showPartialTripOutOfAreaToast = true;
                }
            }
        }

        return showPartialTripOutOfAreaToast;
    }

    /**
     * Adds one row per next stop: the first marked as start, the last as end, the rest as
     * pass-through. With a single stop, that stop gets the start action. Tapping a row centres the
     * map on its stop.
     */
    private void showNextStops()
    {

        bottomSheetContentLayout.removeAllViews();
        if(departure.getNextStops() != null && departure.getNextStops().size() > 0){

            // The departure's current delay. It is used only for stops without real time, and only
            // if the departure stop has real time. For example, a 120000 delay and a stop planned
            // at 600000 give a real time of 720000.
            long delay = departure.getRealtimeDepartureTime() - departure.getPlannedDepartureTime();
            for(int i = 0; i < departure.getNextStops().size(); i++)
            {
                Odv nextStop = departure.getNextStops().get(i);
                if(nextStop.getRealTime() == -1 && departure.getDeparturePoint().getRealTime() != -1)
                {
                    nextStop.setRealTime(nextStop.getPlannedTime() + delay);
                }
                TripEvent te;
                if(i == 0)
                    te = new TripEvent(nextStop, TripEvent.Action.PASS_THROUGH_STOP_START);
                else if(i == departure.getNextStops().size()-1)
                    te = new TripEvent(nextStop, TripEvent.Action.PASS_THROUGH_STOP_END);
                else
                    te = new TripEvent(nextStop, TripEvent.Action.PASS_THROUGH_STOP);

                te.setPlannedTime(nextStop.getPlannedTime());
                te.setMot(departure.getMot());
                // Real time is marked as monitored only for a departure that is not an outfall and
                // only while that time is still in the future. Otherwise setTime is not called.
                if(!departure.isOutfall() && Calendar.getInstance().getTime().getTime()<nextStop.getRealTime() && nextStop.getRealTime()!=-1){
                    te.setRealtimeMonitored(true);
                    te.setTime(nextStop.getRealTime());
                }
                CompanionTripEventView childEventView = new CompanionTripEventView(getContext(), this);
                childEventView.setTripEvent(te);
                childEventView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        zoomToNextStop(((CompanionTripEventView)v).getTripEvent().getLocation());
                    }
                });
                bottomSheetContentLayout.addView(childEventView);
            }
        }
    }

    private void zoomToNextStop(Odv location)
    {
        mdvMap.setViewport(location, AppConfig.getInstance().Map_Surroundings_MinZoomlevel);
    }

    /**
     * Events are generated from the field this.trip, while the individual-transport checks below
     * use the trip argument; initTripDetails passes the field.
     */
    public void showTripEvents(Trip trip)
    {

        bottomSheetContentLayout.removeAllViews();

        // Route levels are updated from passed stops before the rows are built.
        tripEventList = TripEvent.generateFromTrip(this.trip, false);
        generateStructuralLevelsFromPassedStops();

        for (TripEvent tripEvent : tripEventList) {
            // Skips the starting event and any exit-vehicle event whose successor does not enter a
            // vehicle. Exit events therefore need a non-null successor here.
            if(tripEvent.getAction() != TripEvent.Action.STARTING_AT && !(tripEvent.getAction() == TripEvent.Action.EXIT_VEHICLE && tripEvent.getSuccessor().getAction() != TripEvent.Action.ENTER_VEHICLE)) {

                CompanionTripEventView tripEventView = new CompanionTripEventView(getContext(), this);

                // On individual-transport trips, walk rows start expanded and their children
                // visible. Elsewhere children start hidden until motInstructionsClicked toggles
                // them.
                if (tripEvent.getAction() == TripEvent.Action.WALK && trip.isIndividualTransportTrip()) {
                    tripEventView.setExpandChildEvents(true);
                }

                tripEventView.setTripEvent(tripEvent);
                bottomSheetContentLayout.addView(tripEventView);

                if ((tripEvent.getAction() == TripEvent.Action.ENTER_VEHICLE || tripEvent.getAction() == TripEvent.Action.WALK || tripEvent.getAction() == TripEvent.Action.CONNECTION_INFO_97) && tripEvent.hasChildEvents()) {
                    for (TripEvent childEvent : tripEvent.getChildEvents()) {
                        if (canUseAsChildTripEvent(childEvent)) {
                            CompanionTripEventView childEventView = new CompanionTripEventView(getContext(), this);
                            childEventView.setTripEvent(childEvent);

                            if (tripEvent.getAction() == TripEvent.Action.WALK && trip.isIndividualTransportTrip()) {
                                childEventView.setVisibility(View.VISIBLE);
                            } else
                                childEventView.setVisibility(View.GONE);

                            // The tag is the parent event object; motInstructionsClicked matches
                            // on it by identity.
                            childEventView.setTag(tripEvent);
                            bottomSheetContentLayout.addView(childEventView);
                        }
                    }
                }
            }
        }


    }

    /**
     * For each public-transport part with passed stops and a coordinate string or route, updates
     * the route's levels from the passed stops.
     */
    public void generateStructuralLevelsFromPassedStops()
    {
        for(PartialTrip pt : trip.getPartialTrips())
        {
            if (!pt.isIndividualTransport() && (pt.getCoordString() != null || pt.getRoute() != null) && pt.getPassedStops() != null)
                Route.updateRouteLevelsUsingPassedStops(pt.getRoute(), pt.getPassedStops());
        }
    }

    /**
     * Restarts the map for details use, shows the map buttons, and starts location listeners with
     * Long.MAX_VALUE as the second argument.
     */
    private void startMap()
    {
        if(mdvMap != null) {
            mdvMap.restartMap(MdvMap.MdvMapPurposeType.DETAILS);
            mapButtonLayout.setVisibility(View.VISIBLE);

            GlobalDataManager.getInstance().startLocationListeners(currentLocationOnDemandListener, Long.MAX_VALUE);
        }
    }


    /**
     * Merges the answer to a shift request. Only a public-transport answer is merged and resets
     * the mode. An individual-transport answer is dropped and leaves the mode set, though the
     * dialog is still hidden. In "normal" mode nothing happens.
     */
    @Override
    public void onNewTrip(Trip newTrip)
    {
        // Earlier: the new trip supplies the front and the shown trip the rest. Later: the shown
        // trip supplies the front and the new trip the rest.
        if (tripCalculationMode.equals("shiftEarlier")) {
            if(!newTrip.isIndividualTransportTrip()) {
                tripCalculationMode = "normal";
                PartialTrip shiftedPT = (PartialTrip) GlobalDataManager.getInstance().getGlobalValue("ShiftedPartialTrip");
                mergeAndReplaceTrip(newTrip, trip, shiftedPT, false);
            }
            hideProgressDialog();
        }
        else if (tripCalculationMode.equals("shiftLater"))
        {
            if (!newTrip.isIndividualTransportTrip())
            {
                tripCalculationMode = "normal";
                PartialTrip shiftedPT = (PartialTrip) GlobalDataManager.getInstance().getGlobalValue("ShiftedPartialTrip");
                mergeAndReplaceTrip(trip, newTrip, shiftedPT, true);
            }


            hideProgressDialog();
        }
    }

    /** A failed shift ends the wait; the shown trip stays as it is. */
    @Override
    public void onTripError(int errorCode)
    {
        tripCalculationMode = "normal";
        hideProgressDialog();
    }

    /**
     * Empty body: the end of a request needs no action here, since onNewTrip and onTripError
     * already handle the dialog.
     */
    @Override
    public void onTripRequestFinished(int errorCode)
    {

    }

    /**
     * Joins a front slice of firstTripPart and a back slice of secondTripPart around the shifted
     * part, then stores the list in one of the two trip objects. Given the calls in onNewTrip,
     * that object is the shown trip in both modes. For an earlier shift of P0 (bus X→Y) in [P0,
     * P1, P2], a new trip [N0 X→Y, ...] gives [N0, P1, P2].
     */
    protected void mergeAndReplaceTrip(Trip firstTripPart, Trip secondTripPart, PartialTrip shiftedPT, boolean shiftLater)
    {
        List<PartialTrip> newPartialTrips = new ArrayList<>();

        for (int i = 0; i < firstTripPart.getPartialTripCount(); i++)
        {
            PartialTrip pt = firstTripPart.getPartialTrip(i);
            // A later shift cuts before the first part with the shifted MOT and origin. An earlier
            // shift keeps everything up to and including the part ending at the shifted
            // destination. If no part matches, the front slice stays empty.
            if((shiftLater && pt.getMot() == shiftedPT.getMot() && pt.getOrigin().equalsForEFA(shiftedPT.getOrigin())) ||
                    (!shiftLater && pt.getDestination().equalsForEFA(shiftedPT.getDestination())))
            {
                int cutoffIndex;
                if(shiftLater)
                    cutoffIndex = i;
                else
                    cutoffIndex = i+1;

                for(int j=0; j<cutoffIndex; j++)
                    newPartialTrips.add(firstTripPart.getPartialTrip(j));
                break;
            }
        }

        // The back slice starts at the part with the shifted origin (later) or just after the part
        // with the shifted destination (earlier). Here only the stop is compared, not the MOT; if
        // nothing matches, the slice stays empty.
        for (int i = 0; i < secondTripPart.getPartialTripCount(); i++)
        {
            PartialTrip pt = secondTripPart.getPartialTrip(i);

            if((shiftLater && pt.getOrigin().equalsForEFA(shiftedPT.getOrigin())) ||
                    (!shiftLater && pt.getDestination().equalsForEFA(shiftedPT.getDestination())))
            {
                int startIndex;
                if(shiftLater)
                    startIndex = i;
                else
                    startIndex = i+1;

                for(int j=startIndex; j<secondTripPart.getPartialTripCount(); j++)
                    newPartialTrips.add(secondTripPart.getPartialTrip(j));
                break;
            }
        }

        // The list goes into the side that held the shown trip, so that trip object keeps its
        // other attributes.
        Trip trip;
        if(shiftLater)
            trip = firstTripPart;
        else
            trip = secondTripPart;

        trip.setPartialTrips(newPartialTrips);
        this.trip = trip;

        // The field is updated even after the page is left; the views are rebuilt on the UI thread
        // only while it is attached.
        if (isAdded())
        {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initTripDetails();
                    hideProgressDialog();
                }
            });
        }

    }

}
