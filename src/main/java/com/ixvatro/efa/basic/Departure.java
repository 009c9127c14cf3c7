/*
 * Holds one departure as plain mutable data. Setters fill the scalar fields, while the next stops,
 * notes and reports live in lists created with the object, which callers fill through the getters.
 * Line, line name and mode of transport are stored side by side with no link kept between them.
 */
package com.ixvatro.efa.basic;

import com.ixvatro.efa.social.disruptions.data.Report;

import java.io.Serializable;
import java.util.ArrayList;

/** One departure of a line from a stop, with the following stops, notes and reports. */
public class Departure implements Serializable {
    private Odv departurePoint;
    private Line line;
    private String lineName;
    /**
     * -1 means no mode of transport was set. The value is stored as given, independent of the mode
     * type of the line.
     */
    private int mot = -1;
    private String towardsText;
    /**
     * -1 until set, and the getter returns it unchanged, so callers must test for -1 before
     * treating it as a time.
     */
    private long plannedDepartureTime = -1;
    private long realtimeDepartureTime = -1;
    private boolean outfall;
    /**
     * The three list fields are final and have no setters, so a list obtained from a getter stays
     * the one this departure uses for its whole life.
     */
    private final ArrayList<Odv> nextStops = new ArrayList<>();
    private final ArrayList<Note> notes = new ArrayList<>();
    private final ArrayList<Report> reports = new ArrayList<>();

    public Odv getDeparturePoint() {
        return departurePoint;
    }

    public void setDeparturePoint(Odv departurePoint) {
        this.departurePoint = departurePoint;
    }

    public Line getLine() {
        return line;
    }

    public void setLine(Line line) {
        this.line = line;
    }

    public String getLineName() {
        return lineName;
    }

    public void setLineName(String lineName) {
        this.lineName = lineName;
    }

    public int getMot() {
        return mot;
    }

    public void setMot(int mot) {
        this.mot = mot;
    }

    public String getTowardsText() {
        return towardsText;
    }

    public void setTowardsText(String towardsText) {
        this.towardsText = towardsText;
    }

    public long getPlannedDepartureTime() {
        return plannedDepartureTime;
    }

    public void setPlannedDepartureTime(long plannedDepartureTime) {
        this.plannedDepartureTime = plannedDepartureTime;
    }

    /** Real-time departure, -1 when none. */
    public long getRealtimeDepartureTime() {
        return realtimeDepartureTime;
    }

    public void setRealtimeDepartureTime(long realtimeDepartureTime) {
        this.realtimeDepartureTime = realtimeDepartureTime;
    }

    /** True when the departure is cancelled. */
    public boolean isOutfall() {
        return outfall;
    }

    public void setOutfall(boolean outfall) {
        this.outfall = outfall;
    }

    /**
     * Returns the live list, not a copy: adding or removing stops here changes this departure.
     */
    public ArrayList<Odv> getNextStops() {
        return nextStops;
    }

    public ArrayList<Note> getNotes() {
        return notes;
    }

    public ArrayList<Report> getReports() {
        return reports;
    }
}
