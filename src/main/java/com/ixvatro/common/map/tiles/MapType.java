package com.ixvatro.common.map.tiles;

/**
 * A map layer the user can choose: its cache name ("map", "sat") and its display name.
 */
public class MapType {

    private final String cacheName;
    private final int localizedName;

    public MapType(String cacheName, int localizedName) {
        this.cacheName = cacheName;
        this.localizedName = localizedName;
    }

    public String getCacheName() {
        return cacheName;
    }

    /** String resource id of the name shown to the user. */
    public int getLocalizedName() {
        return localizedName;
    }
}
