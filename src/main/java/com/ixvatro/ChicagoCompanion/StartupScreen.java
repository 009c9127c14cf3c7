/*
 * Installs ChicagoAppConfig and sets ChicagoActivity as the startup screen's main class.
 */
package com.ixvatro.ChicagoCompanion;

import com.ixvatro.common.util.AppConfig;

public class StartupScreen extends com.ixvatro.template.StartupScreen {
  
  public StartupScreen() {
    AppConfig.init(new ChicagoAppConfig());
    setMainClass(ChicagoActivity.class);
  }
}
