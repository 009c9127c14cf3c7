package com.ixvatro.efa.basic;

import java.io.Serializable;
import java.util.ArrayList;

/** One leg of a trip: a ride on a line, a walk (mot >= 99) or a stay-seated hint (mot 97). */
public class PartialTrip implements Serializable {
    private int mot = -1;
    private Line line;
    private Odv origin;
    private Odv destination;
    private final ArrayList<Odv> passedStops = new ArrayList<>();
    private final Route route = new Route();
    private String coordString;
    private final ArrayList<Note> notes = new ArrayList<>();
    private final ArrayList<Ticket> tickets = new ArrayList<>();
    private int distance;
    private final ArrayList<String> walkSteps = new ArrayList<>();

    public int getMot() {
        return mot;
    }

    public void setMot(int mot) {
        this.mot = mot;
    }

    /** True for walks (mot 99 and 100). */
    public boolean isIndividualTransport() {
        return mot >= 99;
    }

    public Line getLine() {
        return line;
    }

    public void setLine(Line line) {
        this.line = line;
    }

    /** Start of the leg; its planned/real times are the departure. */
    public Odv getOrigin() {
        return origin;
    }

    public void setOrigin(Odv origin) {
        this.origin = origin;
    }

    /** End of the leg; its planned/real times are the arrival. */
    public Odv getDestination() {
        return destination;
    }

    public void setDestination(Odv destination) {
        this.destination = destination;
    }

    /** The stops between origin and destination, each with its times. */
    public ArrayList<Odv> getPassedStops() {
        return passedStops;
    }

    /** The path of the leg (never null, may have no points). */
    public Route getRoute() {
        return route;
    }

    /** The raw path string as received, or null. */
    public String getCoordString() {
        return coordString;
    }

    public void setCoordString(String coordString) {
        this.coordString = coordString;
    }

    public ArrayList<Note> getNotes() {
        return notes;
    }

    /** Fares of this leg. */
    public ArrayList<Ticket> getTickets() {
        return tickets;
    }

    /** Length of the leg in metres (0 when unknown). */
    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    /** Turn instructions of a walk leg, in order (may be empty). */
    public ArrayList<String> getWalkSteps() {
        return walkSteps;
    }
}
