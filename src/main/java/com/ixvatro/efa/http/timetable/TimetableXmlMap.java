/*
 * A lazily created singleton that reads the app's timetables XML resource once into a map from
 * line name to link. getInstance is synchronized, so concurrent first calls build only one
 * instance, and only the first call's context is used.
 */
package com.ixvatro.efa.http.timetable;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;

/** Line name -> timetable link, from the optional resource res/xml/timetables.xml ({@code <timetable line= url=/>}). */
public class TimetableXmlMap {

    private static TimetableXmlMap instance;
    private final HashMap<String, String> timetableMap = new HashMap<>();

    private TimetableXmlMap(Context context) {
        int id = context.getResources().getIdentifier("timetables", "xml", context.getPackageName());
        // getIdentifier returns 0 when the app has no such resource, leaving the map empty.
        if (id == 0) {
            return;
        }
        XmlResourceParser p = context.getResources().getXml(id);
        try {
            for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
                if (e == XmlPullParser.START_TAG && p.getName().equals("timetable")) {
                    timetableMap.put(p.getAttributeValue(null, "line"), p.getAttributeValue(null, "url"));
                }
            }
        } catch (Exception e) {
            // A read error empties the map instead of keeping a partial one.
            timetableMap.clear();
        } finally {
            p.close();
        }
    }

    public static synchronized TimetableXmlMap getInstance(Context context) {
        if (instance == null) {
            instance = new TimetableXmlMap(context);
        }
        return instance;
    }

    public HashMap<String, String> getTimetableMap() {
        return timetableMap;
    }
}
