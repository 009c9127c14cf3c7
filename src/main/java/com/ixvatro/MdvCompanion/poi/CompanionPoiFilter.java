package com.ixvatro.MdvCompanion.poi;

import java.util.ArrayList;

/**
 * The point-of-interest categories shown on the map and which of them are enabled.
 */
public class CompanionPoiFilter {

    private final ArrayList<CompanionPoiItem> poiItems = new ArrayList<CompanionPoiItem>();
    private final ArrayList<String> enabledPois = new ArrayList<String>();
    private boolean usingPoiHierarchy;

    public ArrayList<CompanionPoiItem> getPoiItems() {
        return poiItems;
    }

    /** Draw classes (or hierarchy names) of the enabled categories. */
    public ArrayList<String> getEnabledPois() {
        return enabledPois;
    }

    public boolean isUsingPoiHierarchy() {
        return usingPoiHierarchy;
    }
}
