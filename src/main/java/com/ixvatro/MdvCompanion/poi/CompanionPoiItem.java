package com.ixvatro.MdvCompanion.poi;

/**
 * One switchable point-of-interest category of the POI filter.
 */
public class CompanionPoiItem {

    private boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
