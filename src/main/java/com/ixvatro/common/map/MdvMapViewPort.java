package com.ixvatro.common.map;

import com.ixvatro.efa.basic.Odv;

/**
 * A snapshot of the map's viewport: centre point and zoom level.
 */
public class MdvMapViewPort {

    private final Odv center;
    private final int zoomLevel;

    public MdvMapViewPort(Odv center, int zoomLevel) {
        this.center = center;
        this.zoomLevel = zoomLevel;
    }

    public Odv getCenter() {
        return center;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }
}
