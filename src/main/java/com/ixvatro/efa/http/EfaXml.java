/*
 * Static helpers shared by the EFA request classes. efaUrl builds a GET URL from a base, a service
 * name and key/value pairs, and parser opens a pull parser on the response. readOdv, readLine and
 * readNote build model objects from the attributes of the current start tag. They never advance
 * the parser, so callers drive the event loop and call them on the matching tag. Numeric
 * attributes go through intAttr and longAttr, which fall back to a default instead of throwing.
 */
package com.ixvatro.efa.http;

import android.util.Xml;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Link;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.ProfileManager;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/** Shared helpers of the EFA protocol: request URLs and reading the common XML elements. */
public final class EfaXml {

    /**
     * Only static members, so no instances are made.
     */
    private EfaXml() {
    }

    /** A pull parser over the response; a null encoding lets the parser detect it. */
    public static XmlPullParser parser(InputStream in, String xmlEncoding) throws Exception {
        XmlPullParser p = Xml.newPullParser();
        // Config charset names may use underscores, so javaCharset turns e.g. ISO_8859_1 into
        // ISO-8859-1 before setInput sees it.
        p.setInput(in, xmlEncoding == null ? null : javaCharset(xmlEncoding));
        return p;
    }

    /** An Odv from the place attributes of the current start tag. */
    public static Odv readOdv(XmlPullParser p) {
        Odv odv = new Odv();
        odv.setID(p.getAttributeValue(null, "id"));
        odv.setName(p.getAttributeValue(null, "name"));
        odv.setPlatform(p.getAttributeValue(null, "platform"));
        odv.setPlaceName(p.getAttributeValue(null, "place"));
        odv.setAdditionalName(p.getAttributeValue(null, "additional"));
        odv.setDescription(p.getAttributeValue(null, "desc"));
        odv.setType(p.getAttributeValue(null, "type"));
        // Missing or non-numeric x, y, mot, planned and real become -1 and a missing level becomes
        // 0, so callers test for -1 rather than null.
        odv.setCoords(intAttr(p, "x", -1), intAttr(p, "y", -1));
        odv.setMapName(p.getAttributeValue(null, "map"));
        odv.setLevel(intAttr(p, "level", 0));
        odv.setMajorMot(intAttr(p, "mot", -1));
        odv.setPlannedTime(longAttr(p, "planned", -1));
        odv.setRealTime(longAttr(p, "real", -1));
        addItems(p.getAttributeValue(null, "tags"), odv.getTags());
        return odv;
    }

    /** A Line from the attributes of the current {@code <line>} start tag. */
    public static Line readLine(XmlPullParser p) {
        Line line = new Line();
        line.setFromEfaID(p.getAttributeValue(null, "id"));
        line.setName(p.getAttributeValue(null, "name"));
        line.setNumber(p.getAttributeValue(null, "number"));
        line.setMotType(intAttr(p, "mot", -1));
        line.setNet(p.getAttributeValue(null, "net"));
        line.setDestination(p.getAttributeValue(null, "destination"));
        line.setDirection(p.getAttributeValue(null, "direction"));
        line.setBranch(p.getAttributeValue(null, "branch"));
        line.setExtension(p.getAttributeValue(null, "extension"));
        line.setProject(p.getAttributeValue(null, "project"));
        return line;
    }

    /** A Note from the attributes of the current {@code <note>} start tag. */
    public static Note readNote(XmlPullParser p) {
        Note note = new Note();
        note.setTitle(p.getAttributeValue(null, "title"));
        note.setText(p.getAttributeValue(null, "text"));
        // The title is set first because the link built from the url attribute is labelled with
        // it.
        addItems(p.getAttributeValue(null, "lines"), note.getLines());
        String url = p.getAttributeValue(null, "url");
        if (url != null) {
            note.getLinks().add(new Link("url", url, note.getTitle()));
        }
        return note;
    }

    /** Adds the non-empty items of a comma list (may be null), trimmed. */
    private static void addItems(String commaList, List<String> items) {
        if (commaList != null) {
            for (String item : commaList.split(",")) {
                // Trimming before the length test drops blank items: "a, ,b" adds a and b, and an
                // empty list adds nothing.
                if (item.trim().length() > 0) {
                    items.add(item.trim());
                }
            }
        }
    }

    /**
     * Spaces around the number are ignored (" 12 " gives 12); an absent value or one like "12a"
     * returns def instead of throwing.
     */
    public static int intAttr(XmlPullParser p, String name, int def) {
        String v = p.getAttributeValue(null, name);
        try {
            return v == null ? def : Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static long longAttr(XmlPullParser p, String name, long def) {
        String v = p.getAttributeValue(null, name);
        try {
            return v == null ? def : Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** cfg.BaseUrl + "/" + service + "?k=v&..." with URL-encoded values; null values are skipped. */
    public static String efaUrl(AppConfig.EfaConfig cfg, String service, String... keyValuePairs) {
        return efaUrl(cfg.BaseUrl, cfg.URLEncoding, service, keyValuePairs);
    }

    /** As {@link #efaUrl(AppConfig.EfaConfig, String, String...)} with an explicit base URL and charset. */
    public static String efaUrl(String baseUrl, String urlEncoding, String service, String... keyValuePairs) {
        // Only values are URL-encoded, in urlEncoding or UTF-8 when it is null; keys are appended
        // as given.
        StringBuilder sb = new StringBuilder(baseUrl).append('/').append(service);
        // sep becomes '&' only after a pair is written, so a skipped null first pair cannot start
        // the query with '&'. Example: base "h", service "trip", pairs a=1, b=null, c="x y" give
        // "h/trip?a=1&c=x+y".
        char sep = '?';
        // Pairs are read two at a time; a trailing key without a value is ignored.
        for (int i = 0; i + 1 < keyValuePairs.length; i += 2) {
            if (keyValuePairs[i + 1] == null) {
                continue;
            }
            try {
                sb.append(sep).append(keyValuePairs[i]).append('=')
                        .append(URLEncoder.encode(keyValuePairs[i + 1],
                                urlEncoding == null ? "UTF-8" : javaCharset(urlEncoding)));
            } catch (UnsupportedEncodingException e) {
                // Rethrown unchecked so callers, constructors included, need no throws clause.
                throw new IllegalArgumentException(e);
            }
            sep = '&';
        }
        return sb.toString();
    }

    /** The EfaConfig of the active profile. */
    public static AppConfig.EfaConfig activeConfig() {
        // Resolved at call time; request classes call this in field initialisers, so each request
        // keeps the config active when it was created.
        return AppConfig.getInstance().EfaConfigs.get(ProfileManager.getInstance().getActiveEfaKey());
    }

    private static String javaCharset(String name) {
        // Only underscores change; UTF_8 becomes UTF-8 and UTF-8 stays as it is.
        return name.replace('_', '-');
    }
}
