/*
 * Holds app-wide settings as public mutable fields in one instance, which a subclass fills in and
 * installs through init; getInstance then serves it to any caller. Defaults come from field
 * initialisers. The constructor registers one backend configuration under the key Efa1, so a
 * lookup of that key works before the subclass adds more. No field is checked, and arrays, lists
 * and strings without a default stay null.
 */
package com.ixvatro.common.util;

import com.ixvatro.MdvCompanion.customizer.MapIconCustomizer;
import com.ixvatro.MdvCompanion.customizer.TicketingCustomizer;
import com.ixvatro.common.map.filter.MapFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * App configuration singleton: public settings fields, set by the app's subclass and read everywhere.
 */
public class AppConfig {

    /**
     * Static and unsynchronised: getInstance returns whichever config init installed last.
     */
    private static AppConfig instance;

    /** Server settings of one trip-planning backend; reached through {@link #EfaConfigs}. */
    public class EfaConfig {
        /**
         * EfaConfig is an inner (non-static) class, so each instance needs an enclosing AppConfig,
         * as in config.new EfaConfig(); the constructor creates Efa1 this way.
         */
        public String BaseUrl;
        public String DepartureRequest_BaseUrl;
        public String URLEncoding = "UTF_8";
        public String XMLEncoding = "UTF_8";
        public String TripRequest_AdditionalParameters;
        public String LineFinderRequest_AdditionalParameters;
        public boolean StatRequest_Enabled;
    }

    /**
     * Keyed by backend name. A subclass may add or replace entries, but assigning a new map drops
     * the Efa1 entry the constructor put in.
     */
    public Map<String, EfaConfig> EfaConfigs = new HashMap<String, EfaConfig>();

    public String App_UnitOfLength = "m";

    public boolean AugmentedReality_Enabled;
    public String[] AugmentedReality_POICategoryLabel;
    public String[] AugmentedReality_POICategoryDrawClasses;

    public boolean DepartureRequest_ForceUsingTypeAsMOT;
    public boolean DepartureRequest_UseTwoStepDepartures;
    /**
     * Starts empty rather than null, so it can be searched without a null check unless a subclass
     * assigns null.
     */
    public List<String> DepartureRequest_IgnoreTwoStepDeparturesForTypes = new ArrayList<String>();
    public boolean Departures_Detail_ShowContextMenuOnDetail;
    public boolean Departures_ShowDepartureRouteOnMap = true;
    public String[] Departures_ShowNotesForMots;
    public boolean Departures_SuppressDepArrChoice;
    public boolean Disruptions_ShowReferenceLinks;

    public String GoogleAnalytics_UA;
    public String HelpForm_Info_URL;
    public String HelpForm_OnlineHelpURL;
    public boolean HERMES_Support_Enabled;
    public boolean LineStopSequence_Enabled = true;

    /** The plain stand-in map draws no map data, so it credits none. */
    public String Map_Copyright = "Plain map: stops and routes only";
    public int Map_DefaultZoomlevelInterchange;
    /**
     * Null unless the subclass supplies filters; the list holds the MapFilter objects themselves,
     * so enabling or disabling one shows through the list.
     */
    public List<MapFilter> Map_Filter_List;
    public MapIconCustomizer Map_IconCustomizer;
    public int Map_InitX;
    public int Map_InitY;
    public int Map_InitZoomlevel;
    public String Map_Layer1_BaseUrl;
    public String Map_Layer1_ConfigFile;
    public String Map_MapTypes;
    public String Map_Name;
    public String Map_OSM_Layer1_Copyright;
    public String Map_Satellite_Layer1_Copyright;
    public String Map_StopMapBaseURL;
    public int Map_Surroundings_MinZoomlevel;
    public int Map_Surroundings_POI_MinZoomlevel;
    public String Map_Surroundings_POIDrawClasses;
    public boolean Map_TripOpenTooltipOnStart;

    public String MobileCommunity_Departures_BaseUrl;
    public String MobileCommunity_Disruptions_BaseUrl;
    /**
     * Semicolon-separated values allowed for disruption reports; four by default.
     */
    public String MobileCommunity_Disruptions_AllowedValues = "SLIGHTLY_DELAYED;HEAVILY_DELAYED;EARLY;CANCELED";

    public boolean Odv_UseMajorMOTForIcon;
    public boolean Settings_ShowSettingsInfoOnTripsFragment;

    public boolean Ticket_ForceShowTicketList;
    public String[] Ticketing_Backends;
    public TicketingCustomizer Ticketing_Customizer;

    public boolean TimetableRequest_EnableDownload;
    public int[] TimetableRequest_SuppressDownloadForMots;
    public String TimetableRequest_Type;

    /**
     * Both trip options default to true and stay on unless the subclass turns them off.
     */
    public boolean TripCalculation_OnwardTripEnabled = true;
    public boolean TripCalculation_ShiftTripEnabled = true;
    public int TripCalculation_TripOverviewMotCharacterNum;
    public boolean TripCalculation_UsePartialTripFareInformation;
    public int[] TripCalculation_ViaDwellTimes;
    public boolean TripCalculation_ViaEnabled;
    public boolean TripCalculation_ViaRestrictedToStops;
    public boolean TripDetail_UseTicketingCustomizerForShowingTicket;
    public String[] TripEvents_ForceShortLineNameForMOTs;
    public List<String> TripRequest_DisableRouteAlternativesForNets = new ArrayList<String>();
    public boolean TripRequest_ForceUsingTypeAsMOT;
    public boolean TripView_ShowDurationParenthesis;
    public boolean TripView_ShowDurationWithJustNumbers;

    /**
     * Protected, so only subclasses or this package build a config. Field initialisers run before
     * this body, so EfaConfigs already exists when Efa1 is put.
     */
    protected AppConfig() {
        EfaConfigs.put("Efa1", new EfaConfig());
    }

    /** Installs the configuration; later calls replace it. */
    public static void init(AppConfig config) {
        // No null check: init(null) makes the next getInstance throw again.
        instance = config;
    }

    /** The installed configuration; IllegalStateException before {@link #init}. */
    public static AppConfig getInstance() {
        // Fails fast instead of returning null, so a missing init shows up at the first read.
        if (instance == null) {
            throw new IllegalStateException("AppConfig not initialised");
        }
        return instance;
    }
}
