/*
 * Fixes the departures URL in the constructor, then reads the response as a flat event stream. A
 * departure start tag opens a Departure, the stop, line, next and note tags inside it fill it, and
 * its end tag appends it to departures. The root element's error attribute goes into errorCode.
 * Tags outside an open departure are ignored, so departures holds complete entries in document
 * order.
 */
package com.ixvatro.efa.http.departure;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.http.EfaXml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;

/** EFA departure monitor: departures (or arrivals) at a stop from a time on. */
public class DepartureRequest extends HttpRequest {

    private final String xmlEncoding;
    private final ArrayList<Departure> departures = new ArrayList<>();
    private int errorCode;

    /**
     * @param cfg  its DepartureRequest_BaseUrl, when set, replaces BaseUrl
     * @param mode "noprox" (without proximity footpaths) or "noassigned" (without assigned stops)
     */
    public DepartureRequest(AppConfig.EfaConfig cfg, String stopId, long time, boolean arr, int limit, String mode,
                            IHttpListener listener) {
        super(listener);
        // Only the encoding is kept; the URL is fixed here from the cfg passed in, not from the
        // active profile.
        this.xmlEncoding = cfg.XMLEncoding;
        this.url = EfaXml.efaUrl(cfg.DepartureRequest_BaseUrl != null ? cfg.DepartureRequest_BaseUrl : cfg.BaseUrl,
                cfg.URLEncoding, "departures", "stop", stopId, "time", String.valueOf(time), "arr", arr ? "1" : "0",
                "limit", String.valueOf(limit), "mode", mode);
    }

    @Override
    protected void parse(InputStream in) throws Exception {
        XmlPullParser p = EfaXml.parser(in, xmlEncoding);
        Departure dep = null;
        for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
            if (e == XmlPullParser.START_TAG) {
                String tag = p.getName();
                // Depth 1 is the root element; an absent error attribute gives 0.
                if (p.getDepth() == 1) {
                    errorCode = EfaXml.intAttr(p, "error", 0);
                } else if (tag.equals("departure")) {
                    dep = new Departure();
                    dep.setPlannedDepartureTime(EfaXml.longAttr(p, "planned", -1));
                    dep.setRealtimeDepartureTime(EfaXml.longAttr(p, "real", -1));
                    String outfall = p.getAttributeValue(null, "outfall");
                    // Only the exact strings 1 and true mark an outfall; anything else, including
                    // no attribute, is false.
                    dep.setOutfall("1".equals(outfall) || "true".equals(outfall));
                } else if (dep == null) {
                    // Skips stop, line, next and note tags outside a departure.
                    continue;
                } else if (tag.equals("stop")) {
                    dep.setDeparturePoint(EfaXml.readOdv(p));
                } else if (tag.equals("line")) {
                    // The line also fills the line name, mode and towards text, so with several
                    // line tags the last one wins.
                    Line line = EfaXml.readLine(p);
                    dep.setLine(line);
                    dep.setLineName(line.getName());
                    dep.setMot(line.getMotType());
                    dep.setTowardsText(line.getDestination());
                } else if (tag.equals("next")) {
                    dep.getNextStops().add(EfaXml.readOdv(p));
                } else if (tag.equals("note")) {
                    dep.getNotes().add(EfaXml.readNote(p));
                }
            } else if (e == XmlPullParser.END_TAG && p.getName().equals("departure") && dep != null) {
                // A departure is listed only at its end tag; one cut off before it never reaches
                // the list.
                departures.add(dep);
                dep = null;
            }
        }
    }

    public ArrayList<Departure> getDepartures() {
        return departures;
    }

    /** The server's error code (0 none, 1 nothing found, 2 unknown stop / bad request). */
    public int getErrorCode() {
        return errorCode;
    }
}
