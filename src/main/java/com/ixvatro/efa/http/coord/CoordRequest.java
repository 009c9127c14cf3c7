/*
 * Sends the center's coordinates and map, the radius and the optional filter and maximum to the
 * coord service, then turns every stop element into an Odv. Each Odv is added to results and
 * passed to postContentUpdate as soon as it is read, so a listener can show objects before the
 * response ends. The URL is built in start, so addFilter and setMaxObjectNum only count when
 * called before start.
 */
package com.ixvatro.efa.http.coord;

import android.content.Context;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.EfaXml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;

/** EFA coordinate request: objects within a radius of a point, nearest first; each one is also posted as live update. */
public class CoordRequest extends HttpRequest {

    private final Odv center;
    private final int radius;
    /**
     * Taken from the profile active when the request is created.
     */
    private final AppConfig.EfaConfig cfg = EfaXml.activeConfig();
    private final ArrayList<Odv> results = new ArrayList<>();
    private String filter;
    private int maxObjectNum;

    public CoordRequest(Odv center, int radius, IHttpListener listener, Context context) {
        super(listener);
        this.center = center;
        this.radius = radius;
    }

    /** Restricts the result to an object kind (e.g. "STOP"); several calls combine. */
    public void addFilter(String kind) {
        // Kinds are joined with colons: addFilter("STOP") then addFilter("POI") sends
        // filter=STOP:POI; with no call, efaUrl leaves filter out.
        filter = filter == null ? kind : filter + ":" + kind;
    }

    public void setMaxObjectNum(int max) {
        this.maxObjectNum = max;
    }

    @Override
    public void start() {
        // max is sent only when positive, so the default 0 omits it.
        url = EfaXml.efaUrl(cfg, "coord", "x", String.valueOf(center.getCoordX()), "y", String.valueOf(center.getCoordY()),
                "map", center.getMapName(), "radius", String.valueOf(radius), "filter", filter,
                "max", maxObjectNum > 0 ? String.valueOf(maxObjectNum) : null);
        super.start();
    }

    @Override
    protected void parse(InputStream in) throws Exception {
        XmlPullParser p = EfaXml.parser(in, cfg.XMLEncoding);
        for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
            if (e == XmlPullParser.START_TAG && p.getName().equals("stop")) {
                Odv odv = EfaXml.readOdv(p);
                results.add(odv);
                postContentUpdate(odv);
            }
        }
    }

    public ArrayList<Odv> getResults() {
        return results;
    }
}
