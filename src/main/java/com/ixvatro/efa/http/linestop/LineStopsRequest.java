/*
 * Sends the line's EFA id to the linestops service, then collects every line element into lines
 * and stop elements into stops. Stops are kept only while exactly one line has been read, so stops
 * after a second line element are dropped.
 */
package com.ixvatro.efa.http.linestop;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.EfaXml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;

/** EFA line stops: a line's route(s) with their stops in order. */
public class LineStopsRequest extends HttpRequest {

    private final AppConfig.EfaConfig cfg = EfaXml.activeConfig();
    private final ArrayList<Line> lines = new ArrayList<>();
    private final ArrayList<Odv> stops = new ArrayList<>();

    /** sameDirection: only the given line's direction (its EFA id); else every direction of the line. */
    public LineStopsRequest(Line line, boolean sameDirection, IHttpListener listener) {
        super(listener);
        String id = line.getEfaLineID();
        // For all directions the last colon-separated part is cut off: a:b:c becomes a:b, while an
        // id with no colon, or only one at index 0, is sent unchanged.
        if (!sameDirection && id != null && id.lastIndexOf(':') > 0) {
            id = id.substring(0, id.lastIndexOf(':'));
        }
        // The configured extra parameters are appended verbatim, with no separator added.
        url = EfaXml.efaUrl(cfg, "linestops", "line", id)
                + (cfg.LineFinderRequest_AdditionalParameters != null ? cfg.LineFinderRequest_AdditionalParameters : "");
    }

    @Override
    protected void parse(InputStream in) throws Exception {
        XmlPullParser p = EfaXml.parser(in, cfg.XMLEncoding);
        for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
            if (e == XmlPullParser.START_TAG && p.getName().equals("line")) {
                lines.add(EfaXml.readLine(p));
            } else if (e == XmlPullParser.START_TAG && p.getName().equals("stop") && lines.size() == 1) {
                stops.add(EfaXml.readOdv(p));
            }
        }
    }

    public ArrayList<Line> getLines() {
        return lines;
    }

    /** The stops of the first returned line, in order. */
    public ArrayList<Odv> getStops() {
        return stops;
    }
}
