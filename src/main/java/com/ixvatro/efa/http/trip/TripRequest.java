/*
 * Both constructors gather query parameters as a flat key, value list and pass it to build, which
 * adds the profile's excluded modes and maximum changes and sets url. point sends a stop by its id
 * and any other place by coordinates and name. parse reads the response as an event stream: a trip
 * tag opens a Trip, a leg tag opens a PartialTrip that its child tags fill, and the end tags
 * attach each leg to its trip and each trip to trips, in document order.
 */
package com.ixvatro.efa.http.trip;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.http.EfaXml;
import com.ixvatro.efa.profile.ProfileManager;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * EFA trip request (service {@code trip}): trips between two points, optionally via a third,
 * or one trip whose given partial trip is moved to the previous / next run of its line.
 */
public class TripRequest extends HttpRequest {

    private final AppConfig.EfaConfig cfg = EfaXml.activeConfig();
    private final ArrayList<Trip> trips = new ArrayList<>();
    private int errorCode;

    /** Trips from origin to destination; via and excludedLineId may be null. */
    public TripRequest(IHttpListener listener, Odv origin, Odv destination, Odv via, int viaDwellMinutes,
                       long time, boolean isArrival, String excludedLineId) {
        super(listener);
        List<String> p = new ArrayList<>();
        point(p, "origin", origin);
        point(p, "destination", destination);
        if (via != null) {
            point(p, "via", via);
            // The dwell time is sent only with a via point.
            add(p, "dwell", String.valueOf(viaDwellMinutes));
        }
        add(p, "time", String.valueOf(time));
        add(p, "arr", isArrival ? "1" : "0");
        add(p, "exclLine", excludedLineId);
        build(p);
    }

    /** The trip again, its partial trip pt taken on the previous (later = false) or next run of its line. */
    public TripRequest(IHttpListener listener, Trip trip, PartialTrip pt, boolean later) {
        super(listener);
        List<String> p = new ArrayList<>();
        point(p, "origin", trip.getOrigin());
        point(p, "destination", trip.getDestination());
        // The shift is anchored at the leg's own planned departure, not the trip's start; legLine
        // is left out when the leg has no line.
        add(p, "time", String.valueOf(pt.getOrigin().getPlannedTime()));
        add(p, "shift", later ? "later" : "earlier");
        add(p, "legLine", pt.getLine() == null ? null : pt.getLine().getEfaLineID());
        add(p, "legFrom", pt.getOrigin().getID());
        add(p, "legTo", pt.getDestination().getID());
        build(p);
    }

    /** Adds the trip options and sets the url. */
    private void build(List<String> p) {
        StringBuilder mots = new StringBuilder();
        ProfileManager profile = ProfileManager.getInstance();
        // Modes 0 to 11 are checked and each disabled one listed: disabled 3 and 7 give
        // exclMot=3,7, and none disabled leaves the parameter out.
        for (int mot = 0; mot < 12; mot++) {
            if (!profile.isMotEnabled(mot)) {
                mots.append(mots.length() > 0 ? "," : "").append(mot);
            }
        }
        add(p, "exclMot", mots.length() > 0 ? mots.toString() : null);
        // A negative maximum omits the parameter.
        add(p, "maxChanges", profile.getMaxChanges() >= 0 ? String.valueOf(profile.getMaxChanges()) : null);
        url = EfaXml.efaUrl(cfg, "trip", p.toArray(new String[0]));
        String extra = cfg.TripRequest_AdditionalParameters;
        // Extra parameters that are empty or only ampersands are ignored; a leading & is dropped
        // and the rest joined with & or ?, so "&a=1" is never appended as "&&a=1".
        if (extra != null && extra.replace("&", "").length() > 0) {
            url += (url.contains("?") ? "&" : "?") + (extra.startsWith("&") ? extra.substring(1) : extra);
        }
    }

    /** A stop by its id, any other point by its coordinates and name. */
    private static void point(List<String> p, String key, Odv odv) {
        // An empty id counts as missing, so such a point goes by coordinates.
        if (odv.getID() != null && odv.getID().length() > 0) {
            add(p, key, odv.getID());
        } else {
            add(p, key + "X", String.valueOf(odv.getCoordX()));
            add(p, key + "Y", String.valueOf(odv.getCoordY()));
            add(p, key + "Name", odv.getName());
        }
    }

    /**
     * Values may be null; efaUrl then skips the whole pair.
     */
    private static void add(List<String> p, String key, String value) {
        p.add(key);
        p.add(value);
    }

    @Override
    protected void parse(InputStream in) throws Exception {
        // When set, each finished leg's tickets are also added to its trip.
        boolean partialFares = AppConfig.getInstance().TripCalculation_UsePartialTripFareInformation;
        XmlPullParser p = EfaXml.parser(in, cfg.XMLEncoding);
        Trip trip = null;
        PartialTrip pt = null;
        for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
            if (e == XmlPullParser.START_TAG) {
                String tag = p.getName();
                // Depth 1 is the root element; an absent error attribute gives 0.
                if (p.getDepth() == 1) {
                    errorCode = EfaXml.intAttr(p, "error", 0);
                } else if (tag.equals("trip")) {
                    trip = new Trip();
                } else if (tag.equals("leg")) {
                    pt = new PartialTrip();
                    pt.setMot(EfaXml.intAttr(p, "mot", -1));
                    pt.setDistance(EfaXml.intAttr(p, "distance", 0));
                } else if (pt == null) {
                    // Tags outside an open leg are ignored.
                    continue;
                } else if (tag.equals("line")) {
                    pt.setLine(EfaXml.readLine(p));
                } else if (tag.equals("origin")) {
                    pt.setOrigin(EfaXml.readOdv(p));
                } else if (tag.equals("destination")) {
                    pt.setDestination(EfaXml.readOdv(p));
                } else if (tag.equals("stop")) {
                    pt.getPassedStops().add(EfaXml.readOdv(p));
                } else if (tag.equals("path")) {
                    // nextText moves the parser to the path end tag. The text is space-separated
                    // x,y pairs: "10,20 30,40" adds two route points, a token without exactly one
                    // comma is skipped, and a non-integer part throws out of parse.
                    String path = p.nextText().trim();
                    pt.setCoordString(path);
                    for (String xy : path.split("\\s+")) {
                        String[] c = xy.split(",");
                        if (c.length == 2) {
                            pt.getRoute().addPoint(Integer.parseInt(c[0]), Integer.parseInt(c[1]));
                        }
                    }
                } else if (tag.equals("fare")) {
                    // parseDouble throws if the fare attribute is missing or not a number, which
                    // ends the parse.
                    pt.getTickets().add(new Ticket(p.getAttributeValue(null, "name"),
                            Double.parseDouble(p.getAttributeValue(null, "fare")), p.getAttributeValue(null, "currency")));
                } else if (tag.equals("step")) {
                    pt.getWalkSteps().add(p.getAttributeValue(null, "text"));
                } else if (tag.equals("note")) {
                    pt.getNotes().add(EfaXml.readNote(p));
                }
            } else if (e == XmlPullParser.END_TAG && p.getName().equals("leg") && pt != null && trip != null) {
                // A leg is attached only when its end tag arrives inside an open trip.
                trip.getPartialTrips().add(pt);
                if (partialFares) {
                    trip.getTickets().addAll(pt.getTickets());
                }
                pt = null;
            } else if (e == XmlPullParser.END_TAG && p.getName().equals("trip") && trip != null) {
                // Trips are listed only at their end tag.
                trips.add(trip);
                trip = null;
            }
        }
    }

    public ArrayList<Trip> getTrips() {
        return trips;
    }

    /** The server's error code (0 none, 1 no trip found, 2 unknown stop / bad request). */
    public int getErrorCode() {
        return errorCode;
    }
}
