/*
 * Ties the base departures widget to its own class and to ChicagoUpdateService. Before the base
 * update runs, the service installs ChicagoAppConfig if AppConfig has not been set up yet.
 */
package com.ixvatro.ChicagoCompanion;

import android.content.Intent;

import com.ixvatro.common.ui.views.widget.DeparturesWidget;
import com.ixvatro.common.util.AppConfig;

public class ChicagoDeparturesWidget extends DeparturesWidget {
  public ChicagoDeparturesWidget(){
    super();
    widgetClass = ChicagoDeparturesWidget.class;
    updateServiceClass = ChicagoUpdateService.class;
  }

  public static class ChicagoUpdateService extends DeparturesWidget.UpdateService {

    @Override
    public void onStart(Intent intent, int startId){
      
      // make sure AppConfig is initialized
      try {
        // Used only as a probe: an IllegalStateException is taken to mean no config exists yet.
        AppConfig.getInstance();
      } catch (IllegalStateException ex) {
        AppConfig.init(new ChicagoAppConfig());
      }
      
      super.onStart(intent,startId);
    }
  }
}
