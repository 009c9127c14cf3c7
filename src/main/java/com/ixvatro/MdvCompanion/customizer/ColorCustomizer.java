package com.ixvatro.MdvCompanion.customizer;

import android.content.Context;

/**
 * Supplies app-specific colours.
 */
public interface ColorCustomizer {
    /** Background colour of the "settings changed" bar on the trips page. */
    int getChangedSettingsColor(Context context);
}
