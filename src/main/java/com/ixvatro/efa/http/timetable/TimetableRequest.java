/*
 * setLine is the only place that sets the URL, so it has to be called before the request starts.
 * parse takes the url attribute of the first start tag that has one, whatever its name, and stops
 * reading there.
 */
package com.ixvatro.efa.http.timetable;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.http.EfaXml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;

/** EFA timetable request: the link to a line's timetable document ({@code <timetable url=.../>}). */
public class TimetableRequest extends HttpRequest {

    private final AppConfig.EfaConfig cfg = EfaXml.activeConfig();
    private String timetableLink;

    public TimetableRequest(IHttpListener listener) {
        super(listener);
    }

    public void setLine(Line line) {
        url = EfaXml.efaUrl(cfg, "timetable", "line", line.getEfaLineID());
    }

    @Override
    protected void parse(InputStream in) throws Exception {
        XmlPullParser p = EfaXml.parser(in, cfg.XMLEncoding);
        // The loop ends as soon as a link is found, so later tags are never read.
        for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT && timetableLink == null; e = p.next()) {
            if (e == XmlPullParser.START_TAG) {
                timetableLink = p.getAttributeValue(null, "url");
            }
        }
        if (timetableLink == null) {
            // An answer without any url attribute makes parse throw rather than leave the link
            // null.
            throw new IllegalStateException("no timetable link");
        }
    }

    public String getTimetableLink() {
        return timetableLink;
    }
}
