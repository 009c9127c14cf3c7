package com.ixvatro.common.map;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.map.tiles.MapType;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.http.coord.CoordRequest;
import com.ixvatro.efa.http.linestop.LineStopsRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in map controller: keeps the viewport, points and overlays and shows them plainly on a
 * {@link MapSurfaceView} added to the container view. Map units are MRCV (spherical-Mercator
 * metres, y southward); at zoom z one pixel is about 156543 / 2^z metres.
 */
public class MdvMap {

    /** Receives taps on the map. */
    public interface MdvMapListener {
        /** A drawn point was tapped. */
        void onPointClicked(Odv odv);

        /** A long press at a map position, given as a "coord" Odv. */
        boolean showContextView(Odv odv);
    }

    /** What the map is shown for. */
    public enum MdvMapPurposeType { DETAILS }

    private static final double METRES_PER_PIXEL_ZOOM_0 = 156543.034;
    private static final int MAX_ZOOM = 18;
    private static final int TAP_RADIUS_DP = 24;
    private static final int FIT_PADDING_DP = 32;

    private final ViewGroup container;
    private final MapSurfaceView surface;
    private final List<MapType> mapTypes = Collections.singletonList(new MapType("map", R.string.map_type_map));
    private MdvMapListener listener;

    int centerX;
    int centerY;
    int zoom;
    boolean grayBackground;
    private boolean stopped;

    private final ArrayList<Odv> points = new ArrayList<>();
    private final ArrayList<Odv> highlighted = new ArrayList<>();
    private final ArrayList<Odv> surroundings = new ArrayList<>();
    private final ArrayList<Odv> tripStops = new ArrayList<>();
    private final ArrayList<List<RoutePoint>> tripLines = new ArrayList<>();
    private final ArrayList<Odv> lineStops = new ArrayList<>();
    private final ArrayList<Odv> departureStops = new ArrayList<>();
    private HttpRequest surroundingsRequest;
    private HttpRequest lineRequest;
    private boolean zoomToLinePending;

    /** Answers of the surroundings and line-stop requests (main thread); late answers are dropped. */
    private final IHttpListener httpListener = new IHttpListener() {
        @Override
        public void onResponseReceived(HttpRequest request) {
            if (request == surroundingsRequest) {
                surroundingsRequest = null;
                surroundings.clear();
                addValid(surroundings, ((CoordRequest) request).getResults());
            } else if (request == lineRequest) {
                lineRequest = null;
                lineStops.clear();
                addValid(lineStops, ((LineStopsRequest) request).getStops());
                if (zoomToLinePending) {
                    zoomToLinePending = false;
                    fit(toRoute(lineStops), false);
                }
            }
            surface.invalidate();
        }

        @Override
        public void onContentUpdate(HttpRequest request) {
        }

        @Override
        public void onAborted(HttpRequest request) {
            if (request == surroundingsRequest) {
                surroundingsRequest = null;
            } else if (request == lineRequest) {
                lineRequest = null;
                zoomToLinePending = false;
            }
        }
    };

    public MdvMap(View rootView, int mapViewId, Context context) {
        container = rootView.findViewById(mapViewId);
        surface = new MapSurfaceView(context, this);
        container.addView(surface, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Starts at the saved "MapStartViewPort", else at the configured initial viewport. */
    public void initializeMap() {
        Object start = GlobalDataManager.getInstance().getGlobalValue("MapStartViewPort");
        Odv center = start instanceof MdvMapViewPort ? ((MdvMapViewPort) start).getCenter() : null;
        if (center != null && center.hasValidCoordinates()) {
            setViewport(center, ((MdvMapViewPort) start).getZoomLevel());
        } else {
            AppConfig cfg = AppConfig.getInstance();
            moveTo(cfg.Map_InitX, cfg.Map_InitY, cfg.Map_InitZoomlevel);
        }
    }

    public void setMdvMapListener(MdvMapListener listener) {
        this.listener = listener;
    }

    // ---- viewport ----

    /** Centres on the point, keeping the zoom level. */
    public void setViewport(Odv center) {
        setViewport(center, zoom);
    }

    public void setViewport(Odv center, int zoomLevel) {
        if (center != null && center.hasValidCoordinates()) {
            moveTo(center.getCoordX(), center.getCoordY(), zoomLevel);
        }
    }

    public MdvMapViewPort getCurrentViewPort() {
        return new MdvMapViewPort(coordOdv(centerX, centerY), zoom);
    }

    /** Centres on the point, zooming in at least to the surroundings level. */
    public void zoomToPoint(Odv odv) {
        setViewport(odv, Math.max(zoom, AppConfig.getInstance().Map_Surroundings_MinZoomlevel));
    }

    public void zoomToTrip(Trip trip) {
        fit(tripPoints(trip), false);
    }

    /** Fits the trip into the upper half, above a half-open bottom sheet. */
    public void zoomToTripForAnchor(Trip trip) {
        fit(tripPoints(trip), true);
    }

    /** Fits the line's stops; waits for them while they are still being loaded. */
    public void zoomToLine(Line line) {
        if (lineRequest != null) {
            zoomToLinePending = true;
        } else {
            fit(toRoute(lineStops), false);
        }
    }

    // ---- points ----

    public void addPointWithHighlight(Odv odv) {
        points.add(odv);
        enableHighlight(odv);
    }

    public void removePoint(Odv odv) {
        points.remove(odv);
        highlighted.remove(odv);
        surface.invalidate();
    }

    public void enableHighlight(Odv odv) {
        if (odv != null && !isHighlighted(odv)) {
            highlighted.add(odv);
        }
        surface.invalidate();
    }

    public void disableHighlight(Odv odv) {
        for (int i = highlighted.size() - 1; i >= 0; i--) {
            if (highlighted.get(i) == odv || highlighted.get(i).equalsForEFA(odv)) {
                highlighted.remove(i);
            }
        }
        surface.invalidate();
    }

    // ---- overlays ----

    /** Shows the partial trips' routes as lines, with their stops. */
    public void setTrip(Trip trip) {
        tripLines.clear();
        tripStops.clear();
        addTrip(trip, tripLines, tripStops);
        surface.invalidate();
    }

    /** Loads the line's stops and shows them as a line. */
    public void setLineStopSequence(Line line) {
        lineStops.clear();
        lineRequest = null;
        zoomToLinePending = false;
        if (line != null) {
            lineRequest = new LineStopsRequest(line, true, httpListener);
            lineRequest.start();
        }
        surface.invalidate();
    }

    /** Shows the departure point and its next stops as a line. */
    public void setDeparture(Departure departure) {
        departureStops.clear();
        addValid(departureStops, Collections.singletonList(departure.getDeparturePoint()));
        addValid(departureStops, departure.getNextStops());
        surface.invalidate();
    }

    /** Removes the overlays and the added points. */
    public void clearMap() {
        tripLines.clear();
        tripStops.clear();
        departureStops.clear();
        points.clear();
        highlighted.clear();
        setLineStopSequence(null);
    }

    /** Every drawn point: surroundings, overlay stops, then added points. */
    public List<Odv> getPoints() {
        ArrayList<Odv> all = new ArrayList<>(surroundings);
        all.addAll(tripStops);
        all.addAll(lineStops);
        all.addAll(departureStops);
        all.addAll(points);
        return all;
    }

    /** Every drawn line: the trip's routes, the line's stops, the departure's stops. */
    public List<List<RoutePoint>> getLines() {
        ArrayList<List<RoutePoint>> lines = new ArrayList<>(tripLines);
        if (lineStops.size() > 1) {
            lines.add(toRoute(lineStops));
        }
        if (departureStops.size() > 1) {
            lines.add(toRoute(departureStops));
        }
        return lines;
    }

    // ---- map types, POIs ----

    public List<MapType> getAvailableMapTypes() {
        return mapTypes;
    }

    /** There is only the plain map type, so this only redraws. */
    public void switchMapType(MapType type, boolean refresh) {
        surface.invalidate();
    }

    /** The plain map draws no POIs, so the POI filter is not used. */
    public void setPoiHieararchies(ArrayList<String> hierarchies) {
    }

    public void setPoiDrawClasses(ArrayList<String> drawClasses) {
    }

    // ---- life cycle and display ----

    public void refreshMap() {
        surface.invalidate();
    }

    /** There are no vehicle positions here, so this only redraws. */
    public void refreshVehicleLocationLayer() {
        surface.invalidate();
    }

    /** Stops loading surroundings until restartMap. */
    public void stopMap() {
        stopped = true;
        surroundingsRequest = null;
    }

    public void restartMap(MdvMapPurposeType purpose) {
        stopped = false;
        viewportChanged();
    }

    /** Removes the map from its container; later answers are dropped. */
    public void destroyMap() {
        stopMap();
        lineRequest = null;
        listener = null;
        container.removeView(surface);
    }

    public void setMapVisibility(int visibility) {
        surface.setVisibility(visibility);
    }

    public void showGrayBackgroundForMap(View rootView) {
        grayBackground = true;
        surface.invalidate();
    }

    public void hideGrayBackgroundForMap(View rootView) {
        grayBackground = false;
        surface.invalidate();
    }

    /** The plain view needs no surface handling, so it simply stays attached. */
    public void hackMapSurfaceView(View rootView) {
    }

    // ---- used by MapSurfaceView ----

    boolean isHighlighted(Odv odv) {
        for (Odv h : highlighted) {
            if (h == odv || h.equalsForEFA(odv)) {
                return true;
            }
        }
        return false;
    }

    double metresPerPixel() {
        return METRES_PER_PIXEL_ZOOM_0 / Math.pow(2, zoom);
    }

    float screenX(int x) {
        return (float) (viewWidth() / 2.0 + (x - centerX) / metresPerPixel());
    }

    float screenY(int y) {
        return (float) (viewHeight() / 2.0 + (y - centerY) / metresPerPixel());
    }

    /** Drag: moves the centre by the given pixels (surroundings follow in viewportChanged). */
    void panBy(float dx, float dy) {
        centerX += (int) Math.round(dx * metresPerPixel());
        centerY += (int) Math.round(dy * metresPerPixel());
        surface.invalidate();
    }

    void onTap(float px, float py) {
        Odv nearest = null;
        double best = TAP_RADIUS_DP * surface.density;
        for (Odv odv : getPoints()) {
            double d = Math.hypot(screenX(odv.getCoordX()) - px, screenY(odv.getCoordY()) - py);
            if (d <= best) {
                best = d;
                nearest = odv;
            }
        }
        if (nearest != null && listener != null) {
            listener.onPointClicked(nearest);
        }
    }

    void onLongPress(float px, float py) {
        if (listener != null) {
            listener.showContextView(coordOdv(
                    (int) Math.round(centerX + (px - viewWidth() / 2.0) * metresPerPixel()),
                    (int) Math.round(centerY + (py - viewHeight() / 2.0) * metresPerPixel())));
        }
    }

    /** Redraws and loads the stops around the centre once the zoom is close enough. */
    void viewportChanged() {
        surface.invalidate();
        if (zoom < AppConfig.getInstance().Map_Surroundings_MinZoomlevel) {
            surroundingsRequest = null;
            surroundings.clear();
        } else if (!stopped) {
            int radius = (int) (metresPerPixel() * Math.hypot(viewWidth(), viewHeight()) / 2);
            CoordRequest request = new CoordRequest(coordOdv(centerX, centerY), radius, httpListener, surface.getContext());
            request.addFilter("STOP");
            surroundingsRequest = request;
            request.start();
        }
    }

    // ---- internals ----

    private void moveTo(int x, int y, int zoomLevel) {
        centerX = x;
        centerY = y;
        zoom = Math.max(0, Math.min(MAX_ZOOM, zoomLevel));
        viewportChanged();
    }

    /** Sets the largest zoom that shows all points (in the upper half of the view if asked). */
    private void fit(List<RoutePoint> pts, boolean upperHalf) {
        if (pts.isEmpty()) {
            return;
        }
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
        for (RoutePoint p : pts) {
            minX = Math.min(minX, p.getX());
            maxX = Math.max(maxX, p.getX());
            minY = Math.min(minY, p.getY());
            maxY = Math.max(maxY, p.getY());
        }
        double padding = 2 * FIT_PADDING_DP * surface.density;
        double width = Math.max(1, viewWidth() - padding);
        double height = Math.max(1, (upperHalf ? viewHeight() / 2.0 : viewHeight()) - padding);
        double needed = Math.max((maxX - minX) / width, (maxY - minY) / height);
        int z = needed <= 0 ? MAX_ZOOM : (int) Math.floor(Math.log(METRES_PER_PIXEL_ZOOM_0 / needed) / Math.log(2));
        zoom = Math.max(0, Math.min(MAX_ZOOM, z));
        double shift = upperHalf ? viewHeight() / 4.0 * metresPerPixel() : 0;
        moveTo((int) (((long) minX + maxX) / 2), (int) (((long) minY + maxY) / 2 + shift), zoom);
    }

    /** The trip's route points and stops. */
    private static List<RoutePoint> tripPoints(Trip trip) {
        ArrayList<List<RoutePoint>> lines = new ArrayList<>();
        ArrayList<Odv> stops = new ArrayList<>();
        addTrip(trip, lines, stops);
        List<RoutePoint> pts = toRoute(stops);
        for (List<RoutePoint> line : lines) {
            pts.addAll(line);
        }
        return pts;
    }

    /** Adds the partial trips' routes (of more than one point) and their stops with coordinates. */
    private static void addTrip(Trip trip, List<List<RoutePoint>> lines, List<Odv> stops) {
        for (PartialTrip pt : trip.getPartialTrips()) {
            if (pt.getRoute() != null && pt.getRoute().getPoints().size() > 1) {
                lines.add(new ArrayList<>(pt.getRoute().getPoints()));
            }
            addValid(stops, Collections.singletonList(pt.getOrigin()));
            addValid(stops, pt.getPassedStops());
            addValid(stops, Collections.singletonList(pt.getDestination()));
        }
    }

    private static void addValid(List<Odv> target, List<Odv> source) {
        if (source != null) {
            for (Odv odv : source) {
                if (odv != null && odv.hasValidCoordinates()) {
                    target.add(odv);
                }
            }
        }
    }

    private static List<RoutePoint> toRoute(List<Odv> stops) {
        ArrayList<RoutePoint> route = new ArrayList<>();
        for (Odv odv : stops) {
            route.add(new RoutePoint(odv.getCoordX(), odv.getCoordY()));
        }
        return route;
    }

    private static Odv coordOdv(int x, int y) {
        Odv odv = new Odv();
        odv.setType("coord");
        odv.setCoords(x, y);
        odv.setMapName("MRCV");
        return odv;
    }

    /** The view's size, or the screen's before the first layout. */
    private int viewWidth() {
        return surface.getWidth() > 0 ? surface.getWidth() : surface.getResources().getDisplayMetrics().widthPixels;
    }

    private int viewHeight() {
        return surface.getHeight() > 0 ? surface.getHeight() : surface.getResources().getDisplayMetrics().heightPixels;
    }
}
