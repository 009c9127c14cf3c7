package com.ixvatro.efa.basic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** A journey from origin to destination made of partial trips (legs). */
public class Trip implements Serializable {
    private List<PartialTrip> partialTrips = new ArrayList<>();
    private final ArrayList<Ticket> tickets = new ArrayList<>();
    private final HashMap<String, String> genericAttributes = new HashMap<>();

    public List<PartialTrip> getPartialTrips() {
        return partialTrips;
    }

    public void setPartialTrips(List<PartialTrip> partialTrips) {
        this.partialTrips = partialTrips;
    }

    public PartialTrip getPartialTrip(int i) {
        return partialTrips.get(i);
    }

    public int getPartialTripCount() {
        return partialTrips.size();
    }

    /** Origin of the first partial trip, or null when there is none. */
    public Odv getOrigin() {
        return partialTrips.isEmpty() ? null : partialTrips.get(0).getOrigin();
    }

    /** Destination of the last partial trip, or null when there is none. */
    public Odv getDestination() {
        return partialTrips.isEmpty() ? null : partialTrips.get(partialTrips.size() - 1).getDestination();
    }

    public long getPlannedDepartureStamp() {
        Odv o = getOrigin();
        return o == null ? -1 : o.getPlannedTime();
    }

    public long getPlannedArrivalStamp() {
        Odv d = getDestination();
        return d == null ? -1 : d.getPlannedTime();
    }

    /** Real-time arrival, or the planned one when there is no real time. */
    public long getRealtimeArrivalStamp() {
        Odv d = getDestination();
        return d == null ? -1 : d.getTime();
    }

    /**
     * Sum of the route lengths (map units) of all partial trips.
     * @throws IllegalArgumentException when no partial trip has route points
     */
    public double getRouteLength() {
        double length = 0;
        boolean anyPoints = false;
        for (PartialTrip pt : partialTrips) {
            if (!pt.getRoute().getPoints().isEmpty()) {
                anyPoints = true;
                length += pt.getRoute().getLength();
            }
        }
        if (!anyPoints) {
            throw new IllegalArgumentException("trip has no route points");
        }
        return length;
    }

    /** True when every partial trip is individual transport (walking). */
    public boolean isIndividualTransportTrip() {
        for (PartialTrip pt : partialTrips) {
            if (!pt.isIndividualTransport()) {
                return false;
            }
        }
        return true;
    }

    public ArrayList<Ticket> getTickets() {
        return tickets;
    }

    public HashMap<String, String> getGenericAttributes() {
        return genericAttributes;
    }
}
