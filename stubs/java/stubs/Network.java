// Stand-in for the trip-planning server's network data: loads /network.xml (test class path).
package stubs;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The stand-in network (stops, lines with timetables, notes), read from {@code /network.xml}.
 * <p>API (all public, used by {@link EfaServer} and {@code stubs.TripPlanner}):
 * <ul>
 * <li>{@link #load()}; fields {@link #zone} (America/Chicago), {@link #map} ("MRCV"), {@link #stops},
 * {@link #lines}, {@link #notes}; {@link #stop(String)} by id (null if unknown);
 * {@link #route(String)} by EFA line id (e.g. "ccg:AMB:A:H"; null if unknown).</li>
 * <li>{@link Stop}: id (null for a point given by coordinates, made by TripPlanner), name, place,
 * platform (may be null), x, y (MRCV), majorMot (lowest mot serving it), {@code distanceTo(x, y)}
 * (map units, int).</li>
 * <li>{@link LineDef}: id ("ccg:AMB:A"), name, number, mot, net, fare, currency, service
 * (from/to minute of day, every N min), routes.</li>
 * <li>{@link RouteDef}: line, dir ("H"/"R"), efaId (= line.id + ":" + dir), towards, stops (in order),
 * minutes (offset of each stop from the first), {@code indexOf(stopId)} (-1 if not served).</li>
 * <li>{@link Run}: one trip of a route: route, index (the stop it was found at), runNo,
 * {@code planned(i)} / {@code real(i)} (epoch ms at stop i of the route; real = planned + delay,
 * a deterministic 0 or 2 minutes per run), {@code time()} = planned(index), {@code isLast()}.</li>
 * <li>{@link #runsAt(String, long, long)}: every run of every route calling at the stop with
 * planned time there in [from, to), sorted by that time (first and last stops included: use
 * {@code index < route.stops.size() - 1} to board, {@code index > 0} to alight).</li>
 * <li>{@link #nearest(int, int, int, int)}: stops within a radius, nearest first.</li>
 * <li>XML writing the shared EFA element formats: {@link #attr}, {@link #stopXml}, {@link #lineOpen},
 * {@link #notesXml} (the notes concerning an EFA line id, or all). {@link EfaServer} adds the XML
 * declaration and encodes bodies in ISO-8859-1 (characters beyond it are escaped by {@link #attr}).</li>
 * </ul>
 */
public final class Network {

    /** A stop of the network. */
    public static final class Stop {
        public String id, name, place, platform;
        public int x, y, majorMot = -1;

        public int distanceTo(int px, int py) {
            return (int) Math.round(Math.hypot(x - px, y - py));
        }
    }

    /** A line with its routes and service pattern. */
    public static final class LineDef {
        public String id, name, number, net, currency;
        public int mot, from, to, every;
        public double fare;
        public final List<RouteDef> routes = new ArrayList<>();
    }

    /** One direction of a line. */
    public static final class RouteDef {
        public LineDef line;
        public String dir, efaId, towards;
        public final List<Stop> stops = new ArrayList<>();
        public int[] minutes;

        public int indexOf(String stopId) {
            for (int i = 0; i < stops.size(); i++) {
                if (stops.get(i).id.equals(stopId)) {
                    return i;
                }
            }
            return -1;
        }
    }

    /** One run of a route, seen at the stop with index {@code index}. */
    public static final class Run {
        public final RouteDef route;
        public final int index, runNo;
        public final long start;
        public final long delay;

        Run(RouteDef route, int index, int runNo, long start) {
            this.route = route;
            this.index = index;
            this.runNo = runNo;
            this.start = start;
            this.delay = runNo % 3 == 1 ? 120000L : 0L;
        }

        public long planned(int i) {
            return start + route.minutes[i] * 60000L;
        }

        public long real(int i) {
            return planned(i) + delay;
        }

        public long time() {
            return planned(index);
        }

        public boolean isLast() {
            return index == route.stops.size() - 1;
        }
    }

    /** A disruption / service note. */
    public static final class NoteDef {
        public String id, title, text, url;
        /** EFA ids of all routes of the lines it concerns. */
        public final List<String> efaLineIds = new ArrayList<>();
    }

    public ZoneId zone;
    public String map;
    public final List<Stop> stops = new ArrayList<>();
    public final List<LineDef> lines = new ArrayList<>();
    public final List<NoteDef> notes = new ArrayList<>();

    /** Reads {@code /network.xml} from the class path. */
    public static Network load() {
        try (InputStream in = Network.class.getResourceAsStream("/network.xml")) {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            Element root = doc.getDocumentElement();
            Network n = new Network();
            n.zone = ZoneId.of(root.getAttribute("timezone"));
            n.map = root.getAttribute("map");
            for (Element e : children(root, "stop")) {
                Stop s = new Stop();
                s.id = e.getAttribute("id");
                s.name = e.getAttribute("name");
                s.place = opt(e, "place");
                s.platform = opt(e, "platform");
                s.x = Integer.parseInt(e.getAttribute("x"));
                s.y = Integer.parseInt(e.getAttribute("y"));
                n.stops.add(s);
            }
            for (Element e : children(root, "line")) {
                LineDef l = new LineDef();
                l.id = e.getAttribute("id");
                l.name = e.getAttribute("name");
                l.number = e.getAttribute("number");
                l.net = e.getAttribute("net");
                l.mot = Integer.parseInt(e.getAttribute("mot"));
                l.fare = Double.parseDouble(e.getAttribute("fare"));
                l.currency = e.getAttribute("currency");
                Element service = children(e, "service").get(0);
                l.from = minuteOfDay(service.getAttribute("from"));
                l.to = minuteOfDay(service.getAttribute("to"));
                l.every = Integer.parseInt(service.getAttribute("every"));
                for (Element r : children(e, "route")) {
                    RouteDef route = new RouteDef();
                    route.line = l;
                    route.dir = r.getAttribute("dir");
                    route.efaId = l.id + ":" + route.dir;
                    route.towards = r.getAttribute("towards");
                    for (String id : r.getAttribute("stops").trim().split("\\s+")) {
                        Stop s = n.stop(id);
                        route.stops.add(s);
                        s.majorMot = s.majorMot < 0 ? l.mot : Math.min(s.majorMot, l.mot);
                    }
                    route.minutes = Arrays.stream(r.getAttribute("minutes").trim().split("\\s+"))
                            .mapToInt(Integer::parseInt).toArray();
                    l.routes.add(route);
                }
                n.lines.add(l);
            }
            for (Element e : children(root, "note")) {
                NoteDef note = new NoteDef();
                note.id = e.getAttribute("id");
                note.title = e.getAttribute("title");
                note.text = e.getAttribute("text");
                note.url = opt(e, "url");
                List<String> lineIds = Arrays.asList(e.getAttribute("lines").trim().split("[,\\s]+"));
                for (LineDef l : n.lines) {
                    if (lineIds.contains(l.id)) {
                        for (RouteDef r : l.routes) {
                            note.efaLineIds.add(r.efaId);
                        }
                    }
                }
                n.notes.add(note);
            }
            return n;
        } catch (Exception e) {
            throw new IllegalStateException("cannot load /network.xml", e);
        }
    }

    public Stop stop(String id) {
        for (Stop s : stops) {
            if (s.id.equals(id)) {
                return s;
            }
        }
        return null;
    }

    public RouteDef route(String efaId) {
        for (LineDef l : lines) {
            for (RouteDef r : l.routes) {
                if (r.efaId.equals(efaId)) {
                    return r;
                }
            }
        }
        return null;
    }

    /** Runs calling at the stop with planned time there in [fromMs, toMs), sorted by that time. */
    public List<Run> runsAt(String stopId, long fromMs, long toMs) {
        List<Run> runs = new ArrayList<>();
        LocalDate first = Instant.ofEpochMilli(fromMs).atZone(zone).toLocalDate().minusDays(1);
        LocalDate last = Instant.ofEpochMilli(toMs).atZone(zone).toLocalDate();
        for (LineDef l : lines) {
            for (RouteDef r : l.routes) {
                int i = r.indexOf(stopId);
                if (i < 0) {
                    continue;
                }
                for (LocalDate d = first; !d.isAfter(last); d = d.plusDays(1)) {
                    for (int m = l.from, no = 0; m < l.to; m += l.every, no++) {
                        long start = d.atStartOfDay().plusMinutes(m).atZone(zone).toInstant().toEpochMilli();
                        Run run = new Run(r, i, no, start);
                        if (run.time() >= fromMs && run.time() < toMs) {
                            runs.add(run);
                        }
                    }
                }
            }
        }
        runs.sort(Comparator.comparingLong(Run::time));
        return runs;
    }

    /** Stops within radius (map units) of (x, y), nearest first, at most max (max <= 0: all). */
    public List<Stop> nearest(int x, int y, int radius, int max) {
        List<Stop> found = new ArrayList<>();
        for (Stop s : stops) {
            if (s.distanceTo(x, y) <= radius) {
                found.add(s);
            }
        }
        found.sort(Comparator.comparingInt(s -> s.distanceTo(x, y)));
        return max > 0 && found.size() > max ? found.subList(0, max) : found;
    }

    // ---- XML writing (shared element formats) ----

    /** Appends {@code  name="value"} unless value is null; characters beyond ISO-8859-1 become character references. */
    public static void attr(StringBuilder sb, String name, Object value) {
        if (value == null) {
            return;
        }
        sb.append(' ').append(name).append("=\"");
        for (char c : String.valueOf(value).toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                default:
                    if (c > 255 || c < 32) {
                        sb.append("&#").append((int) c).append(';');
                    } else {
                        sb.append(c);
                    }
            }
        }
        sb.append('"');
    }

    /** {@code <tag .../>} with the place attributes of the stop (type "coord" without id); times < 0 are left out. */
    public String stopXml(String tag, Stop s, long planned, long real) {
        StringBuilder sb = new StringBuilder("<").append(tag);
        attr(sb, "id", s.id);
        attr(sb, "name", s.name);
        attr(sb, "platform", s.platform);
        attr(sb, "place", s.place);
        attr(sb, "type", s.id == null ? "coord" : "stop");
        attr(sb, "x", s.x);
        attr(sb, "y", s.y);
        attr(sb, "map", map);
        attr(sb, "mot", s.majorMot < 0 ? null : s.majorMot);
        attr(sb, "planned", planned < 0 ? null : planned);
        attr(sb, "real", real < 0 ? null : real);
        return sb.append("/>").toString();
    }

    /** The opening {@code <line ...} of a route, without the closing "/>" or ">". */
    public static String lineOpen(RouteDef r) {
        StringBuilder sb = new StringBuilder("<line");
        attr(sb, "id", r.efaId);
        attr(sb, "name", r.line.name);
        attr(sb, "number", r.line.number);
        attr(sb, "mot", r.line.mot);
        attr(sb, "net", r.line.net);
        attr(sb, "destination", r.towards);
        attr(sb, "direction", r.dir);
        return sb.toString();
    }

    /** {@code <note/>} of each note concerning the EFA line id (null: of every note). */
    public String notesXml(String efaLineId) {
        StringBuilder sb = new StringBuilder();
        for (NoteDef n : notes) {
            if (efaLineId == null || n.efaLineIds.contains(efaLineId)) {
                sb.append("<note");
                attr(sb, "id", n.id);
                attr(sb, "title", n.title);
                attr(sb, "text", n.text);
                attr(sb, "lines", n.efaLineIds.isEmpty() ? null : String.join(",", n.efaLineIds));
                attr(sb, "url", n.url);
                sb.append("/>");
            }
        }
        return sb.toString();
    }

    private static int minuteOfDay(String hhmm) {
        String[] p = hhmm.split(":");
        return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
    }

    private static String opt(Element e, String name) {
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element && ((Element) nodes.item(i)).getTagName().equals(tag)) {
                list.add((Element) nodes.item(i));
            }
        }
        return list;
    }
}
