package com.ixvatro.efa.basic;

import com.ixvatro.efa.social.disruptions.data.Report;

import java.io.Serializable;
import java.util.ArrayList;

/** One row of a trip itinerary (start, board, pass a stop, alight, walk, ...), built from a Trip. */
public class TripEvent implements Serializable {

    /** What happens at an event. */
    public enum Action {
        STARTING_AT, ENTER_VEHICLE, EXIT_VEHICLE, ARRIVAL, WALK, WALK_ARRIVE, CONNECTION_INFO_97,
        PLAIN_TEXT, PASS_THROUGH_STOP, PASS_THROUGH_STOP_START, PASS_THROUGH_STOP_END
    }

    private final Odv location;
    private final Action action;
    private TripEvent parentEvent;
    private TripEvent successor;
    private final ArrayList<TripEvent> childEvents = new ArrayList<>();
    private int partialTripIndex = -1;
    private Line line;
    private int mot = -1;
    private String towardsText;
    private long plannedTime = -1;
    private long time = -1;
    private boolean realtimeMonitored;
    private String additionalText;
    private int distance;
    private long duration;
    private ArrayList<Note> notes = new ArrayList<>();
    private final ArrayList<Report> reports = new ArrayList<>();
    private ArrayList<Ticket> tickets = new ArrayList<>();

    /** An event at a location; times are unset (-1) until set. */
    public TripEvent(Odv location, Action action) {
        this.location = location;
        this.action = action;
    }

    /**
     * Turns the trip's partial trips into top-level events, in order: STARTING_AT (left out when
     * firstLastTreatedDifferently), then per public-transport leg ENTER_VEHICLE (passed stops as
     * PASS_THROUGH_STOP children) and EXIT_VEHICLE, per walk leg WALK (steps as PLAIN_TEXT
     * children), per mot-97 leg CONNECTION_INFO_97; the trip ends with WALK_ARRIVE after a walk,
     * else with ARRIVAL. Successors link top-level events (and siblings among child events).
     */
    public static ArrayList<TripEvent> generateFromTrip(Trip trip, boolean firstLastTreatedDifferently) {
        ArrayList<TripEvent> events = new ArrayList<>();
        int count = trip.getPartialTripCount();
        if (count == 0) {
            return events;
        }
        if (!firstLastTreatedDifferently) {
            events.add(at(trip.getPartialTrip(0).getOrigin(), Action.STARTING_AT));
        }
        for (int i = 0; i < count; i++) {
            PartialTrip pt = trip.getPartialTrip(i);
            boolean last = i == count - 1;
            if (pt.getMot() == 97) {
                events.add(leg(pt, i, pt.getOrigin(), Action.CONNECTION_INFO_97));
                if (last) {
                    events.add(at(pt.getDestination(), Action.ARRIVAL));
                }
            } else if (pt.isIndividualTransport() || pt.getMot() == 98) {
                TripEvent walk = leg(pt, i, pt.getOrigin(), Action.WALK);
                walk.distance = pt.getDistance();
                for (String step : pt.getWalkSteps()) {
                    Odv stepLocation = new Odv();
                    stepLocation.setName(step);
                    TripEvent child = new TripEvent(stepLocation, Action.PLAIN_TEXT);
                    child.additionalText = step;
                    child.partialTripIndex = i;
                    child.mot = walk.mot;
                    walk.addChild(child);
                }
                events.add(walk);
                if (last) {
                    TripEvent arrive = leg(pt, i, pt.getDestination(), Action.WALK_ARRIVE);
                    arrive.distance = walk.distance;
                    events.add(arrive);
                }
            } else {
                TripEvent enter = leg(pt, i, pt.getOrigin(), Action.ENTER_VEHICLE);
                enter.tickets = pt.getTickets();
                for (Odv stop : pt.getPassedStops()) {
                    enter.addChild(leg(pt, i, stop, Action.PASS_THROUGH_STOP));
                }
                events.add(enter);
                events.add(leg(pt, i, pt.getDestination(), Action.EXIT_VEHICLE));
                if (last) {
                    events.add(at(pt.getDestination(), Action.ARRIVAL));
                }
            }
        }
        linkSuccessors(events);
        return events;
    }

    /** Event at an odv, taking its planned and real time. */
    private static TripEvent at(Odv odv, Action action) {
        TripEvent e = new TripEvent(odv, action);
        if (odv != null) {
            e.plannedTime = odv.getPlannedTime();
            e.time = odv.getRealTime();
            e.realtimeMonitored = odv.getRealTime() != -1;
        }
        return e;
    }

    /** Event of partial trip index i at odv, with the leg's line, mot, notes and duration. */
    private static TripEvent leg(PartialTrip pt, int i, Odv odv, Action action) {
        TripEvent e = at(odv, action);
        e.partialTripIndex = i;
        e.line = pt.getLine();
        e.mot = pt.getMot() == -1 && e.line != null ? e.line.getMotType() : pt.getMot();
        e.towardsText = e.line == null ? null : e.line.getDestination();
        e.notes = pt.getNotes();
        if (pt.getOrigin() != null && pt.getDestination() != null) {
            long dep = pt.getOrigin().getTime();
            long arr = pt.getDestination().getTime();
            e.duration = dep != -1 && arr != -1 ? arr - dep : 0;
        }
        return e;
    }

    private static void linkSuccessors(ArrayList<TripEvent> list) {
        for (int i = 0; i < list.size(); i++) {
            list.get(i).successor = i + 1 < list.size() ? list.get(i + 1) : null;
            linkSuccessors(list.get(i).childEvents);
        }
    }

    private void addChild(TripEvent child) {
        child.parentEvent = this;
        childEvents.add(child);
    }

    public Action getAction() {
        return action;
    }

    /** The action's constant name (suffix of the "TripAction." I18n keys). */
    public String getActionName() {
        return action.name();
    }

    public Odv getLocation() {
        return location;
    }

    public boolean hasLocationInformation() {
        return location != null;
    }

    /** Full name of the location, "" when there is none. */
    public String getLocationText() {
        return location == null ? "" : location.getFullName();
    }

    /** Next event on the same level, null for the last. */
    public TripEvent getSuccessor() {
        return successor;
    }

    public TripEvent getParentEvent() {
        return parentEvent;
    }

    public ArrayList<TripEvent> getChildEvents() {
        return childEvents;
    }

    public boolean hasChildEvents() {
        return !childEvents.isEmpty();
    }

    /** Index of the partial trip this event belongs to, -1 when none. */
    public int getPartialTripIndex() {
        return partialTripIndex;
    }

    /** True for individual-transport (walking) events. */
    public boolean isITEvent() {
        return action == Action.WALK || action == Action.WALK_ARRIVE;
    }

    public boolean hasLineInformation() {
        return line != null;
    }

    /** The EFA line id (e.g. "cta:RED:H:R"), null without a line. */
    public String getLineID() {
        return line == null ? null : line.getEfaLineID();
    }

    /** Field i of the line id split on ':', "" when absent. */
    public String getLineIDFields(int i) {
        String id = getLineID();
        if (id == null) {
            return "";
        }
        String[] fields = id.split(":", -1);
        return i >= 0 && i < fields.length ? fields[i] : "";
    }

    /** The line name, null without a line. */
    public String getLineName() {
        return line == null ? null : line.getName();
    }

    /** The line number, else its name; "" without a line. */
    public String getDisplayLineName() {
        if (line == null) {
            return "";
        }
        if (line.getNumber() != null && line.getNumber().length() > 0) {
            return line.getNumber();
        }
        return line.getName() == null ? "" : line.getName();
    }

    /** Number and name of the line ("22 Clark"), or whichever exists; null without a line. */
    public String getLongLineName() {
        if (line == null) {
            return null;
        }
        String number = line.getNumber();
        String name = line.getName();
        if (number == null || number.length() == 0) {
            return name;
        }
        if (name == null || name.length() == 0 || name.contains(number)) {
            return name == null || name.length() == 0 ? number : name;
        }
        return number + " " + name;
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

    /** Real time when known, else the planned time. */
    public long getTime() {
        return time != -1 ? time : plannedTime;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getPlannedTime() {
        return plannedTime;
    }

    public void setPlannedTime(long plannedTime) {
        this.plannedTime = plannedTime;
    }

    public boolean isRealtimeMonitored() {
        return realtimeMonitored;
    }

    public void setRealtimeMonitored(boolean realtimeMonitored) {
        this.realtimeMonitored = realtimeMonitored;
    }

    /** Free text of the event (the step text of PLAIN_TEXT events), else null. */
    public String getAdditionalText() {
        return additionalText;
    }

    /** Image of the event; the trip response carries none, so null. */
    public String getImageURL() {
        return null;
    }

    /** Distance in metres (walk events), else 0. */
    public int getDistance() {
        return distance;
    }

    /** Duration of the event's leg in ms (arrival - departure), 0 when unknown. */
    public long getDuration() {
        return duration;
    }

    public ArrayList<Note> getNotes() {
        return notes;
    }

    public ArrayList<Report> getReports() {
        return reports;
    }

    public ArrayList<Ticket> getTickets() {
        return tickets;
    }

    /** Booking hint of the event's leg; the trip response carries none, so null. */
    public BookingInfo getBookingInfo() {
        return null;
    }
}
