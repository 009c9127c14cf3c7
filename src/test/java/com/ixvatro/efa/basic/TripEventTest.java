/*
 * Builds trips by hand from partial trips and checks the event list that
 * TripEvent.generateFromTrip makes of them. The odv and leg helpers set only names, planned times,
 * the mot number, and an optional line whose destination is the leg's end stop. The first test
 * checks the order of actions, the successor chain, walk distance and duration, and child events.
 * The second checks the arrival event that closes a trip ending on a vehicle.
 */
package com.ixvatro.efa.basic;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/** TripEvent.generateFromTrip on a trip with a walk, a change and a final walk. */
public class TripEventTest {

    private static Odv odv(String name, long planned) {
        Odv odv = new Odv();
        odv.setName(name);
        odv.setPlannedTime(planned);
        return odv;
    }

    /**
     * A line is attached only when a number is given, so the legs built with null have no line;
     * these are the legs expected to become WALK events here.
     */
    private static PartialTrip leg(int mot, String line, Odv from, Odv to) {
        PartialTrip pt = new PartialTrip();
        pt.setMot(mot);
        if (line != null) {
            Line l = new Line();
            l.setNumber(line);
            l.setDestination(to.getName());
            pt.setLine(l);
        }
        pt.setOrigin(from);
        pt.setDestination(to);
        return pt;
    }

    @Test
    public void walkRideChangeRideAndWalkBecomeEventsInOrder() {
        Trip trip = new Trip();
        // The walk leaves Home at planned time 0 and reaches A at 300000, so its expected duration
        // is 300000 - 0 = 300000 ms.
        PartialTrip walk = leg(99, null, odv("Home", 0), odv("A", 300000));
        walk.getWalkSteps().add("Walk 200 m to A");
        walk.setDistance(200);
        PartialTrip train = leg(1, "Amber", odv("A", 360000), odv("B", 900000));
        train.getPassedStops().add(odv("A2", 600000));
        PartialTrip bus = leg(3, "42", odv("B", 1200000), odv("C", 1500000));
        PartialTrip last = leg(99, null, odv("C", 1500000), odv("Work", 1700000));
        trip.getPartialTrips().add(walk);
        trip.getPartialTrips().add(train);
        trip.getPartialTrips().add(bus);
        trip.getPartialTrips().add(last);

        List<TripEvent> events = TripEvent.generateFromTrip(trip, false);
        // Four legs give eight events: a start, one WALK for each walk leg, an ENTER and an EXIT
        // for each ride leg, and WALK_ARRIVE at the end.
        TripEvent.Action[] expected = {TripEvent.Action.STARTING_AT, TripEvent.Action.WALK,
                TripEvent.Action.ENTER_VEHICLE, TripEvent.Action.EXIT_VEHICLE, TripEvent.Action.ENTER_VEHICLE,
                TripEvent.Action.EXIT_VEHICLE, TripEvent.Action.WALK, TripEvent.Action.WALK_ARRIVE};
        assertEquals(expected.length, events.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], events.get(i).getAction());
            // Each event's successor must be the very next event in the list, and the last event's
            // successor must be null.
            assertSame(i + 1 < expected.length ? events.get(i + 1) : null, events.get(i).getSuccessor());
        }
        TripEvent firstWalk = events.get(1);
        assertEquals(200, firstWalk.getDistance());
        assertEquals(300000, firstWalk.getDuration());
        assertEquals("Walk 200 m to A", firstWalk.getChildEvents().get(0).getAdditionalText());
        TripEvent enter = events.get(2);
        // The enter event points at partial trip 1, the train leg.
        assertEquals(1, enter.getPartialTripIndex());
        // The passed stop A2 becomes a child of the enter event, and that child links back to the
        // enter event as its parent.
        assertEquals("A2", enter.getChildEvents().get(0).getLocation().getName());
        assertSame(enter, enter.getChildEvents().get(0).getParentEvent());
        assertEquals("B", events.get(3).getLocation().getName());
        assertEquals("42", events.get(4).getDisplayLineName());
        // The start event belongs to no leg, so it reports index -1.
        assertEquals(-1, events.get(0).getPartialTripIndex());
        assertNull(events.get(7).getSuccessor());
    }

    /** A trip ending on a vehicle ends with an arrival event, so every exit has a successor. */
    @Test
    public void tripEndingOnAVehicleEndsWithArrival() {
        Trip trip = new Trip();
        trip.getPartialTrips().add(leg(1, "Amber", odv("A", 0), odv("B", 60000)));
        List<TripEvent> events = TripEvent.generateFromTrip(trip, false);
        assertEquals(TripEvent.Action.ARRIVAL, events.get(events.size() - 1).getAction());
        // A single ride leg yields start, enter, exit and arrival events, so index 2 is the exit,
        // and its successor must be the arrival.
        assertEquals(TripEvent.Action.ARRIVAL, events.get(2).getSuccessor().getAction());
    }
}
