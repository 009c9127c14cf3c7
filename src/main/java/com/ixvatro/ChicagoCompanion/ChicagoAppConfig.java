/*
 * Holds the Chicago values that override the defaults inherited from CompanionAppConfig, all set
 * in the constructor. It points the "Efa1" server entry at the trip planner and sets its
 * encodings. It also sets departure and trip mode handling, the map start position and layers,
 * feet as the length unit, via dwell times, and augmented reality. The constructor is protected,
 * so instances come from this package: the activity, the widget service and the startup screen
 * each create one and pass it to an init call.
 */
package com.ixvatro.ChicagoCompanion;

import com.ixvatro.MdvCompanion.CompanionAppConfig;
import com.ixvatro.common.util.AppConfig;

public class ChicagoAppConfig extends CompanionAppConfig {
	
	protected ChicagoAppConfig() {
		AppConfig.EfaConfig e;
		
		// This relies on the inherited EfaConfigs already holding an "Efa1" entry; the lines below
		// set fields on the object it returns.
		e = EfaConfigs.get("Efa1");
		e.XMLEncoding = "ISO_8859_1"; 
		e.BaseUrl = "https://tripplanner.transit.example/mobile";		
    e.URLEncoding = "ISO_8859_1";
    e.TripRequest_AdditionalParameters = "calcMonoTrip=0";
    e.LineFinderRequest_AdditionalParameters = "&lineListSubnetwork=ccg"; 
    
		// Notes are shown for mode codes "0" to "11", given as strings.
		Departures_ShowNotesForMots = new String[] {"0","1","2","3","4","5","6","7","8","9","10","11"};
    DepartureRequest_ForceUsingTypeAsMOT = true;
    
    Disruptions_ShowReferenceLinks = true;
    
		GoogleAnalytics_UA = "UA-00000000-0";
		
    HelpForm_Info_URL = "http://transit.example/privacy-policy";
    HelpForm_OnlineHelpURL = "http://transit.example/about-us/contact-us";
		
    Map_Surroundings_POIDrawClasses = "36:37:38:39:40:41:42:43:44:45:46:47:48:49:50:51:52:53:54:55:56:57:58:59:60:61:62:63:64:65:66:67:68:69:70:71:72:78:79:80:81:82:83:84:85:88"; 
    Map_Surroundings_MinZoomlevel = 16;
    // Surrounding POIs appear from the same zoom level as the surroundings, 16.
    Map_Surroundings_POI_MinZoomlevel = Map_Surroundings_MinZoomlevel;    
    Map_InitZoomlevel = 9;
    Map_InitY = 6856268;
    Map_InitX = -9755777;   
    Map_DefaultZoomlevelInterchange = 9;
    Map_Layer1_ConfigFile = "https://tripplanner.transit.example/maps/map/mdvMapSettings_Transit_MRCV.js";
    Map_Layer1_BaseUrl = "https://tripplanner.transit.example/maps/map/";
    Map_TripOpenTooltipOnStart = false;
    Map_Name = "MRCV";
    
    App_UnitOfLength = "ft";
    
		TripCalculation_UsePartialTripFareInformation = true;
		TripCalculation_TripOverviewMotCharacterNum = 6;
		TripEvents_ForceShortLineNameForMOTs = new String[] {"8"};
		TripRequest_ForceUsingTypeAsMOT = true;
		
		TripCalculation_ViaEnabled = true;
		// dwell times from 0 to 180 minutes in steps of 5
		TripCalculation_ViaDwellTimes = new int[37];
    // The bound i <= 36 matches the array length of 37, so i=36 writes 180 into the last slot.
    // Changing one without the other either leaves zero entries at the end or throws
    // ArrayIndexOutOfBoundsException.
    for (int i=0; i <= 36; i++) {
      TripCalculation_ViaDwellTimes[i] = i*5;
    }
		TripCalculation_ViaRestrictedToStops = false;
		
		AugmentedReality_POICategoryLabel = new String[0];
		AugmentedReality_POICategoryDrawClasses = new String[0];
		AugmentedReality_Enabled = true;
	}	
}
