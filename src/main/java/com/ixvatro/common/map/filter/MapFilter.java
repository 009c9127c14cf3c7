/*
 * Holds a filter's fixed title and a mutable on/off flag; the two onMapFilter callbacks only set
 * the flag, so calling either one twice leaves the state unchanged.
 */
package com.ixvatro.common.map.filter;

/**
 * A switchable map layer filter with a title.
 */
public class MapFilter {

    private final String title;
    private boolean enabled;

    public MapFilter(String title, boolean enabled) {
        this.title = title;
        this.enabled = enabled;
    }

    public String getTitle() {
        return title;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void onMapFilterEnabled() {
        enabled = true;
    }

    public void onMapFilterDisabled() {
        enabled = false;
    }
}
