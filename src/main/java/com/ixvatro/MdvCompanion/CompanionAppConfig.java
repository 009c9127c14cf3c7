package com.ixvatro.MdvCompanion;

import android.content.Context;
import android.graphics.Color;

import com.ixvatro.MdvCompanion.customizer.ColorCustomizer;
import com.ixvatro.MdvCompanion.customizer.PoiCustomizer;
import com.ixvatro.MdvCompanion.customizer.VelocBottomSheetCustomizer;
import com.ixvatro.MdvCompanion.poi.CompanionPoiFilter;
import com.ixvatro.common.util.AppConfig;

/**
 * Configuration of the Companion apps: AppConfig plus the companion-only customizers.
 */
public class CompanionAppConfig extends AppConfig {

    public CompanionPoiFilter Companion_Poi_Filter;
    public PoiCustomizer POI_Customizer;
    public VelocBottomSheetCustomizer Veloc_BottomSheetCustomizer;
    /** Never null: by default an amber highlight. */
    public ColorCustomizer Color_Customizer = new ColorCustomizer() {
        @Override
        public int getChangedSettingsColor(Context context) {
            return Color.rgb(0xff, 0xc1, 0x07);
        }
    };

    protected CompanionAppConfig() {
    }

    /** The installed configuration (must be a CompanionAppConfig). */
    public static CompanionAppConfig getInstance() {
        return (CompanionAppConfig) AppConfig.getInstance();
    }
}
