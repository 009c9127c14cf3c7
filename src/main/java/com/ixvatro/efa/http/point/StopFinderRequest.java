package com.ixvatro.efa.http.point;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.EfaXml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;

/** EFA stop finder: the stops matching a name, or the stops nearest to a coordinate. */
public class StopFinderRequest extends HttpRequest {

    private final AppConfig.EfaConfig cfg = EfaXml.activeConfig();
    private final ArrayList<Odv> possibleMatches = new ArrayList<>();
    private final boolean onlyStops;

    /** The stops nearest to (x, y), nearest first; onlyStops drops results that are no stops. */
    public StopFinderRequest(int x, int y, int level, String mapName, boolean onlyStops, IHttpListener listener) {
        super(listener);
        this.onlyStops = onlyStops;
        url = EfaXml.efaUrl(cfg, "stopfinder", "x", String.valueOf(x), "y", String.valueOf(y),
                "map", mapName, "level", String.valueOf(level));
    }

    /** The stops matching the text, best match first. */
    public StopFinderRequest(String name, IHttpListener listener) {
        super(listener);
        this.onlyStops = false;
        url = EfaXml.efaUrl(cfg, "stopfinder", "name", name);
    }

    @Override
    protected void parse(InputStream in) throws Exception {
        XmlPullParser p = EfaXml.parser(in, cfg.XMLEncoding);
        for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
            if (e == XmlPullParser.START_TAG && p.getName().equals("stop")) {
                Odv odv = EfaXml.readOdv(p);
                if (!onlyStops || Odv.TYPE_ODV_STOP.equals(odv.getType()) || Odv.TYPE_ODV_ANY_STOP.equals(odv.getType())) {
                    possibleMatches.add(odv);
                }
            }
        }
    }

    public ArrayList<Odv> getPossibleMatches() {
        return possibleMatches;
    }
}
