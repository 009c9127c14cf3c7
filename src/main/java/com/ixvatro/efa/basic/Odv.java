/*
 * Models one point that a trip or departure refers to, keeping name, platform and place apart and
 * joining them only when read. getName appends the platform, and getFullName puts the place in
 * front. Coordinates and times use -1 as unset, which hasValidCoordinates and getTime test for.
 * equalsForEFA falls back to coordinates when either side lacks an id. Tags and links are lists
 * that the getters hand out directly, and the copy constructor gives the copy lists of its own.
 */
package com.ixvatro.efa.basic;

import java.io.Serializable;
import java.util.ArrayList;

/** An origin/destination/via point: stop, address, coordinate or POI, optionally with times. */
public class Odv implements Serializable {
    /**
     * Values for type. setType accepts any string, so nothing restricts type to these.
     */
    public static final String TYPE_ODV_STOP = "stop";
    public static final String TYPE_ODV_ANY_STOP = "any";

    private String id;
    private String name;
    private String platform;
    private String placeName;
    private String additionalName;
    private String description;
    private String type;
    /**
     * -1 marks a missing coordinate on either axis, and hasValidCoordinates requires both to
     * differ from -1.
     */
    private int coordX = -1;
    private int coordY = -1;
    private String mapName;
    /**
     * Starts at 0, not -1, so an unset level reads the same as level 0.
     */
    private int level;
    private int majorMot = -1;
    /**
     * -1 until set. getTime returns realTime unless it is -1, then this.
     */
    private long plannedTime = -1;
    private long realTime = -1;
    private ArrayList<String> tags = new ArrayList<>();
    private ArrayList<Link> links = new ArrayList<>();

    public Odv() {
    }

    /** Copy constructor: copies every field (the tag and link lists into new lists). */
    public Odv(Odv other) {
        id = other.id;
        name = other.name;
        platform = other.platform;
        placeName = other.placeName;
        additionalName = other.additionalName;
        description = other.description;
        type = other.type;
        coordX = other.coordX;
        coordY = other.coordY;
        mapName = other.mapName;
        level = other.level;
        majorMot = other.majorMot;
        plannedTime = other.plannedTime;
        realTime = other.realTime;
        // New lists, so adding tags or links to the copy leaves the original unchanged, though
        // both lists still hold the same Link objects.
        tags = new ArrayList<>(other.tags);
        links = new ArrayList<>(other.links);
    }

    public String getID() {
        return id;
    }

    public void setID(String id) {
        this.id = id;
    }

    /** The name followed by the platform, when there is one. */
    public String getName() {
        // An empty platform counts as none. For example, name "Central" with platform "B" gives
        // "Central B", a null name gives just "B", and an empty name gives " B".
        if (platform != null && platform.length() > 0) {
            return name == null ? platform : name + " " + platform;
        }
        return name;
    }

    /** Sets the plain name (without platform). */
    public void setName(String name) {
        this.name = name;
    }

    public String getNameWithoutPlatform() {
        return name;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getPlaceName() {
        return placeName;
    }

    public void setPlaceName(String placeName) {
        this.placeName = placeName;
    }

    /** "place, name platform", or just the name when there is no place. */
    public String getFullName() {
        return withPlace(getName());
    }

    /** "place, name", or just the name when there is no place. */
    public String getFullNameWithoutPlatform() {
        return withPlace(name);
    }

    private String withPlace(String n) {
        // A null name becomes "", so the result is never null. For example, place "Springfield"
        // and name "Central" give "Springfield, Central", and an empty name gives just the place.
        if (n == null) {
            n = "";
        }
        if (placeName == null || placeName.length() == 0) {
            return n;
        }
        return n.length() == 0 ? placeName : placeName + ", " + n;
    }

    public String getAdditionalName() {
        return additionalName;
    }

    public void setAdditionalName(String additionalName) {
        this.additionalName = additionalName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getCoordX() {
        return coordX;
    }

    public int getCoordY() {
        return coordY;
    }

    public void setCoords(int x, int y) {
        coordX = x;
        coordY = y;
    }

    public boolean hasValidCoordinates() {
        // Zero is a valid coordinate; only -1 on either axis marks it missing.
        return coordX != -1 && coordY != -1;
    }

    /** Euclidean distance in map units to another point. */
    public int distanceTo(Odv other) {
        // The other point's coordinates are not checked, so an unset point is measured as if it
        // lay at (-1, -1).
        return distanceTo(other.coordX, other.coordY);
    }

    /** Euclidean distance in map units to (x, y). */
    public int distanceTo(int x, int y) {
        // Computed in double and rounded to the nearest whole unit; for example, from (0, 0) to
        // (3, 4) gives 5.
        return (int) Math.round(Math.hypot((double) x - coordX, (double) y - coordY));
    }

    /** Same EFA id when both have one, else same coordinates. */
    public boolean equalsForEFA(Odv other) {
        if (other == null) {
            return false;
        }
        // An empty id counts as none. When only one side has an id, the coordinates decide, so two
        // points both at (-1, -1) compare equal.
        if (id != null && id.length() > 0 && other.id != null && other.id.length() > 0) {
            return id.equals(other.id);
        }
        return coordX == other.coordX && coordY == other.coordY;
    }

    public String getMapName() {
        return mapName;
    }

    public void setMapName(String mapName) {
        this.mapName = mapName;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getMajorMot() {
        return majorMot;
    }

    public void setMajorMot(int majorMot) {
        this.majorMot = majorMot;
    }

    public long getPlannedTime() {
        return plannedTime;
    }

    public void setPlannedTime(long plannedTime) {
        this.plannedTime = plannedTime;
    }

    public long getRealTime() {
        return realTime;
    }

    public void setRealTime(long realTime) {
        this.realTime = realTime;
    }

    /** Real time when known, else the planned time. */
    public long getTime() {
        return realTime != -1 ? realTime : plannedTime;
    }

    public ArrayList<String> getTags() {
        return tags;
    }

    public boolean hasTag(String tag) {
        return tags.contains(tag);
    }

    public ArrayList<Link> getLinks() {
        return links;
    }

    public boolean hasLinkOfType(String linkType) {
        for (Link l : links) {
            // A null linkType never matches, and links whose own type is null never match either,
            // so the method then returns false.
            if (linkType != null && linkType.equals(l.getType())) {
                return true;
            }
        }
        return false;
    }
}
