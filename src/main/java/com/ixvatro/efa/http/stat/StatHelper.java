package com.ixvatro.efa.http.stat;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.http.EfaXml;

/** Reports a viewed trip to the EFA statistics service (one {@code stat?} GET per trip). */
public class StatHelper {

    private final Trip trip;

    public StatHelper(Trip trip) {
        this.trip = trip;
    }

    /** Sends the stat request (sic) and marks the trip with "stat_requests_sent". */
    public void startStatReuqests() {
        final String statUrl = EfaXml.efaUrl(EfaXml.activeConfig(), "stat",
                "origin", trip.getOrigin() != null ? trip.getOrigin().getID() : null,
                "destination", trip.getDestination() != null ? trip.getDestination().getID() : null,
                "time", String.valueOf(trip.getPlannedDepartureStamp()));
        new HttpRequest(null) {
            {
                url = statUrl;
            }
        }.start();
        trip.getGenericAttributes().put("stat_requests_sent", "true");
    }
}
