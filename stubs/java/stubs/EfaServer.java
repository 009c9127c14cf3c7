// Stand-in for the trip-planning server (EfaConfig.BaseUrl): answers computed from stubs.Network.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in EFA server on 127.0.0.1: GET services stopfinder, coord, departures, linestops, notes
 * and trip (delegated to stubs.TripPlanner) under {@code /mobile}. Requests are decoded and
 * responses encoded in ISO-8859-1; {@code error="N"} on the root: 1 nothing found, 2 bad request.
 */
public final class EfaServer {

    /** Stop finder by coordinate: stops within this many map units. */
    private static final int NEAR_RADIUS = 5000;
    private static final String CHARSET = "ISO-8859-1";

    private final Network network = Network.load();
    private final HttpServer server;

    private EfaServer(HttpServer server) {
        this.server = server;
    }

    /** Starts on 127.0.0.1:port (0 = a free port). */
    public static EfaServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        EfaServer efa = new EfaServer(http);
        http.createContext("/mobile/", efa::handle);
        http.start();
        return efa;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/mobile";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String service = ex.getRequestURI().getRawPath().substring("/mobile/".length());
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String body;
        try {
            switch (service) {
                case "stopfinder": body = stopfinder(q); break;
                case "coord": body = coord(q); break;
                case "departures": body = departures(q); break;
                case "linestops": body = linestops(q); break;
                case "notes": body = "<notes>" + network.notesXml(null) + "</notes>"; break;
                case "trip": body = TripPlanner.answer(network, q); break;
                default: body = null;
            }
        } catch (IllegalArgumentException e) {
            body = "<efa error=\"2\"/>";
        }
        byte[] bytes = body == null ? new byte[0]
                : ("<?xml version=\"1.0\" encoding=\"" + CHARSET + "\"?>\n" + body).getBytes(CHARSET);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=" + CHARSET);
        ex.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** By name (all words must occur in name or place; best match first) or by coordinate (nearest first). */
    private String stopfinder(Map<String, String> q) {
        List<Network.Stop> found;
        if (q.get("name") != null) {
            final String text = q.get("name").trim().toLowerCase(Locale.US);
            found = new ArrayList<>();
            for (Network.Stop s : network.stops) {
                if (text.length() > 0 && nameScore(s, text) < 4) {
                    found.add(s);
                }
            }
            found.sort(Comparator.<Network.Stop>comparingInt(s -> nameScore(s, text)).thenComparing(s -> s.name));
        } else if (q.get("x") != null && q.get("y") != null) {
            checkMap(q);
            found = network.nearest(intParam(q, "x", 0), intParam(q, "y", 0), NEAR_RADIUS, 10);
        } else {
            throw new IllegalArgumentException("name or x/y needed");
        }
        return stops(found);
    }

    /** 0 exact name, 1 name starts with text, 2 every word starts a word, 3 every word occurs, 4 no match. */
    private static int nameScore(Network.Stop s, String text) {
        String name = s.name.toLowerCase(Locale.US);
        String all = (name + " " + (s.place == null ? "" : s.place.toLowerCase(Locale.US))).trim();
        if (name.equals(text) || (s.place + ", " + s.name).equalsIgnoreCase(text)) {
            return 0;
        }
        if (name.startsWith(text)) {
            return 1;
        }
        boolean wordStarts = true;
        for (String word : text.split("[\\s,]+")) {
            if (!all.contains(word)) {
                return 4;
            }
            wordStarts &= (" " + all).contains(" " + word);
        }
        return wordStarts ? 2 : 3;
    }

    private String coord(Map<String, String> q) {
        checkMap(q);
        String filter = q.get("filter");
        List<Network.Stop> found = new ArrayList<>();
        if (filter == null || filter.toUpperCase(Locale.US).matches("(.*[,:])?STOP([,:].*)?")) {
            found = network.nearest(intParam(q, "x", 0), intParam(q, "y", 0), intParam(q, "radius", 1000),
                    intParam(q, "max", 0));
        }
        return stops(found);
    }

    private String stops(List<Network.Stop> found) {
        if (found.isEmpty()) {
            return "<stops error=\"1\"/>";
        }
        StringBuilder sb = new StringBuilder("<stops>");
        for (Network.Stop s : found) {
            sb.append(network.stopXml("stop", s, -1, -1));
        }
        return sb.append("</stops>").toString();
    }

    /** Runs departing (arr=1: arriving) at the stop at or after time, sorted, at most limit. */
    private String departures(Map<String, String> q) {
        Network.Stop stop = network.stop(q.get("stop"));
        String mode = q.get("mode");
        if (stop == null || (mode != null && !mode.equals("noprox") && !mode.equals("noassigned"))) {
            return "<departures error=\"2\"/>";
        }
        long time = q.get("time") == null ? System.currentTimeMillis() : Long.parseLong(q.get("time"));
        boolean arr = "1".equals(q.get("arr"));
        int limit = intParam(q, "limit", 10);
        StringBuilder sb = new StringBuilder("<departures>");
        int n = 0;
        for (Network.Run run : network.runsAt(stop.id, time, time + 24 * 3600000L)) {
            if (n >= limit) {
                break;
            }
            if (arr ? run.index == 0 : run.isLast()) {
                continue;
            }
            n++;
            sb.append("<departure planned=\"").append(run.time()).append("\" real=\"").append(run.real(run.index))
                    .append("\" outfall=\"0\">");
            sb.append(network.stopXml("stop", stop, run.time(), run.real(run.index)));
            sb.append(Network.lineOpen(run.route)).append("/>");
            for (int i = run.index + 1; i < run.route.stops.size(); i++) {
                sb.append(network.stopXml("next", run.route.stops.get(i), run.planned(i), run.real(i)));
            }
            sb.append(network.notesXml(run.route.efaId)).append("</departure>");
        }
        return sb.append("</departures>").toString();
    }

    /** The stops of each route matching the EFA line id (exact, or all directions of a line id). */
    private String linestops(Map<String, String> q) {
        String id = q.get("line");
        String net = q.get("lineListSubnetwork");
        if (id == null) {
            throw new IllegalArgumentException("line needed");
        }
        StringBuilder sb = new StringBuilder("<lines>");
        boolean any = false;
        for (Network.LineDef l : network.lines) {
            for (Network.RouteDef r : l.routes) {
                if ((r.efaId.equals(id) || l.id.equals(id)) && (net == null || net.equals(l.net))) {
                    any = true;
                    sb.append(Network.lineOpen(r)).append('>');
                    for (Network.Stop s : r.stops) {
                        sb.append(network.stopXml("stop", s, -1, -1));
                    }
                    sb.append("</line>");
                }
            }
        }
        return any ? sb.append("</lines>").toString() : "<lines error=\"1\"/>";
    }

    private void checkMap(Map<String, String> q) {
        if (q.get("map") != null && !q.get("map").equalsIgnoreCase(network.map)) {
            throw new IllegalArgumentException("unknown map " + q.get("map"));
        }
    }

    static int intParam(Map<String, String> q, String name, int def) {
        return q.get(name) == null ? def : Integer.parseInt(q.get(name).trim());
    }

    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                q.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), CHARSET),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), CHARSET));
            }
        }
        return q;
    }
}
