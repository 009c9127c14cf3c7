package com.ixvatro.efa.basic;

import java.io.Serializable;
import java.util.ArrayList;

/** The geographic path of a trip leg as a list of route points. */
public class Route implements Serializable {
    private final ArrayList<RoutePoint> points = new ArrayList<>();

    public ArrayList<RoutePoint> getPoints() {
        return points;
    }

    /** The i-th point, or null when out of range. */
    public RoutePoint getPoint(int i) {
        return i >= 0 && i < points.size() ? points.get(i) : null;
    }

    public void addPoint(int x, int y) {
        points.add(new RoutePoint(x, y));
    }

    /** Euclidean length of the path in map units. */
    public double getLength() {
        double length = 0;
        for (int i = 1; i < points.size(); i++) {
            RoutePoint a = points.get(i - 1);
            RoutePoint b = points.get(i);
            length += Math.hypot((double) b.getX() - a.getX(), (double) b.getY() - a.getY());
        }
        return length;
    }

    /** Gives each route point the level of the passed stop (with coordinates) nearest to it. */
    public static void updateRouteLevelsUsingPassedStops(Route route, ArrayList<Odv> passedStops) {
        if (route == null || passedStops == null) {
            return;
        }
        for (RoutePoint point : route.points) {
            Odv nearest = null;
            int best = Integer.MAX_VALUE;
            for (Odv stop : passedStops) {
                if (!stop.hasValidCoordinates()) {
                    continue;
                }
                int d = stop.distanceTo(point.getX(), point.getY());
                if (d < best) {
                    best = d;
                    nearest = stop;
                }
            }
            if (nearest != null) {
                point.setLevel(nearest.getLevel());
            }
        }
    }
}
