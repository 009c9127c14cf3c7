/*
 * Installs the Chicago configuration and builds the sidebar menu for the shared companion
 * activity. onCreate hands a new ChicagoAppConfig to CompanionAppConfig.init before the base
 * onCreate runs. initSidebarItems then adds Departures, Trips and Disruptions, an optional AR
 * entry, then Settings and Info. Each item pairs a text key, a drawable looked up by name through
 * ImageHelper, and the fragment to show.
 */
package com.ixvatro.ChicagoCompanion;

import android.os.Bundle;

import com.ixvatro.MdvCompanion.Companion4Activity;
import com.ixvatro.MdvCompanion.CompanionAppConfig;
import com.ixvatro.MdvCompanion.fragments.DepartureFragment2;
import com.ixvatro.MdvCompanion.fragments.DisruptionFragment2;
import com.ixvatro.MdvCompanion.fragments.HelpFormFragment;
import com.ixvatro.MdvCompanion.fragments.MdvAugmentedRealityFragment;
import com.ixvatro.MdvCompanion.fragments.SettingsFragment;
import com.ixvatro.MdvCompanion.fragments.TripFragment;
import com.ixvatro.MdvCompanion.ui.SidebarAdapter;
import com.ixvatro.MdvCompanion.ui.SidebarMenuItem;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ImageHelper;

public class ChicagoActivity extends Companion4Activity {
	
  /**
   * The config is installed before super.onCreate so that anything the base class reads from it
   * during creation already holds the Chicago values.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
  	
  	// initialize app-specific properties
  	CompanionAppConfig.init(new ChicagoAppConfig());  	

    super.onCreate(savedInstanceState);
  }
	
	@Override
	protected void initSidebarItems(SidebarAdapter sidebarAdapter) {
		
		// Departures
    SidebarMenuItem departures = new SidebarMenuItem(
        	"Sidebar.Departures", 
        	ImageHelper.getDrawableId(this, "sidebar_departures_vec"), 
        	new DepartureFragment2(this));
    sidebarAdapter.add(departures);
    
    // Trips
    SidebarMenuItem trip = new SidebarMenuItem(
        	"Sidebar.Trips", 
        	ImageHelper.getDrawableId(this, "sidebar_trips_vec"), 
        	new TripFragment(this));
    sidebarAdapter.add(trip);
    
    // Disruptions
    SidebarMenuItem disruption = new SidebarMenuItem(
          	"Sidebar.Disruptions", 
          	ImageHelper.getDrawableId(this, "sidebar_disruption_2_vec"), 
          	new DisruptionFragment2(this));
    sidebarAdapter.add(disruption);
    
    // AR (if configured)
    if (AppConfig.getInstance().AugmentedReality_Enabled) {
      MdvAugmentedRealityFragment arFragment = new MdvAugmentedRealityFragment(this);      
      // ChicagoAppConfig sets both category arrays to empty, so the fragment gets no POI
      // categories here.
      arFragment.setPoiCategories(AppConfig.getInstance().AugmentedReality_POICategoryLabel, AppConfig.getInstance().AugmentedReality_POICategoryDrawClasses);
      
      SidebarMenuItem aR = new SidebarMenuItem(
            "Sidebar.AR", 
            ImageHelper.getDrawableId(this, "sidebar_ar_vec"), 
            arFragment);
      sidebarAdapter.add(aR);
    }
    
    // Settings
    SidebarMenuItem settings = new SidebarMenuItem(
          	"Sidebar.Settings", 
          	ImageHelper.getDrawableId(this, "sidebar_settings_vec"), 
          	new SettingsFragment());
    sidebarAdapter.add(settings);
    
    // Info
    SidebarMenuItem info = new SidebarMenuItem(
          	"Sidebar.Info", 
          	ImageHelper.getDrawableId(this, "sidebar_infos_vec"), 
          	new HelpFormFragment(this));
    sidebarAdapter.add(info);

    // Any further items are added after Info, because this runs after every add above.
    initAdditionalSidebarItems();    
	}
}
