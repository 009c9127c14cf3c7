// Part of the stand-in for the trip-planning server (stubs.EfaServer): computes the `trip` service's answers.
package stubs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * Trips on the {@link Network} timetable: earliest arrival (arr=0) or latest departure (arr=1)
 * over the line runs, changing at shared stops or walking between close stops / points.
 * <p>Query: {@code origin} (stop id) or {@code originX, originY, originName}; the same for
 * {@code destination} and the optional {@code via} (+ {@code dwell} minutes); {@code time} (ms,
 * default now); {@code arr=0|1}; {@code exclLine} (EFA line id, all directions of the line);
 * {@code exclMot} (comma list); {@code maxChanges}. Shift of one leg: {@code shift=earlier|later},
 * {@code legLine} (EFA line id), {@code legFrom}, {@code legTo} (stop ids), {@code time} = the leg's
 * planned departure; answers the one trip that takes the previous / next run of that leg, the legs
 * before it arriving in time for it and the legs after it leaving from its arrival.
 * <p>Answer: {@code <trips error="0">} with up to four {@code <trip>} (successive departures), each
 * of {@code <leg mot= distance=(m)>} holding {@code <line/>} (rides), {@code <origin/>} and
 * {@code <destination/>} (planned/real = departure/arrival), {@code <stop/>} per passed stop,
 * {@code <path>x,y x,y ...</path>}, {@code <fare name= fare= currency=/>} (rides), {@code <note/>}
 * (rides), {@code <step text=/>} (walks, mot 99). Errors: {@code error="1"} no trip,
 * {@code error="2"} unknown stop / bad request.
 */
public final class TripPlanner {

    private static final double WALK_M_PER_MIN = 80;
    /** Longest walk between two stops, and between a point (not a stop) and anything, in metres. */
    private static final int STOP_WALK_M = 600, POINT_WALK_M = 1500;
    private static final int MAX_TRIPS = 4, MAX_SEARCHES = 12, ANY_RIDES = 8;
    private static final long MIN = 60000L, WINDOW = 18 * 3600000L;
    private static final int RIDE = 0, WALK = 1, DWELL = 2;

    /** A step of a trip: a ride on a run from route stop a to b, a walk, or the stay at the via. */
    private static final class Edge {
        int kind, from, to, a, b, meters;
        Network.Run run;
        long dep, arr;
    }

    private final Network net;
    /** The nodes of the search: the stops, then the points given by coordinates (id null). */
    private final List<Network.Stop> places = new ArrayList<>();
    private final List<List<int[]>> walks = new ArrayList<>();
    private final Map<String, List<Network.Run>> runs = new HashMap<>();
    private final Set<Integer> exclMots = new HashSet<>();
    private final String exclLine;
    private final int maxRides;
    private final long time;

    private TripPlanner(Network net, Map<String, String> q) {
        this.net = net;
        places.addAll(net.stops);
        exclLine = q.get("exclLine");
        if (q.get("exclMot") != null) {
            for (String m : q.get("exclMot").split(",")) {
                if (m.trim().length() > 0) {
                    exclMots.add(Integer.parseInt(m.trim()));
                }
            }
        }
        int maxChanges = EfaServer.intParam(q, "maxChanges", -1);
        maxRides = maxChanges < 0 ? ANY_RIDES : maxChanges + 1;
        time = q.get("time") == null ? System.currentTimeMillis() : Long.parseLong(q.get("time"));
    }

    /** The XML answer of the {@code trip} service. */
    public static String answer(Network net, Map<String, String> q) {
        try {
            return new TripPlanner(net, q).plan(q);
        } catch (IllegalArgumentException e) {
            return "<trips error=\"2\"/>";
        }
    }

    private String plan(Map<String, String> q) {
        int origin = node(q, "origin"), destination = node(q, "destination"), via = node(q, "via");
        if (origin < 0 || destination < 0) {
            throw new IllegalArgumentException("origin and destination needed");
        }
        for (int i = 0; i < places.size(); i++) {
            List<int[]> list = new ArrayList<>();
            for (int j = 0; j < places.size(); j++) {
                int m = metres(places.get(i), places.get(j));
                boolean stops = places.get(i).id != null && places.get(j).id != null;
                if (i != j && m <= (stops ? STOP_WALK_M : POINT_WALK_M)) {
                    list.add(new int[] {j, (int) Math.max(1, Math.ceil(m / WALK_M_PER_MIN)), m});
                }
            }
            walks.add(list);
        }
        List<List<Edge>> trips = new ArrayList<>();
        if (q.get("shift") != null) {
            List<Edge> trip = shifted(origin, destination, q);
            if (trip != null) {
                trips.add(trip);
            }
        } else {
            boolean arr = "1".equals(q.get("arr"));
            long dwell = (via < 0 ? 0 : EfaServer.intParam(q, "dwell", 0)) * MIN;
            long t = time;
            for (int k = 0; k < MAX_SEARCHES && trips.size() < MAX_TRIPS; k++) {
                List<Edge> trip = search(origin, destination, via, dwell, t, arr);
                if (trip == null) {
                    break;
                }
                align(trip);
                List<Edge> last = trips.isEmpty() ? null : trips.get(trips.size() - 1);
                // a trip leaving later (arr: arriving earlier) with the same arrival (departure) replaces the last
                if (last != null && (arr ? dep(last) == dep(trip) : arr(last) == arr(trip))) {
                    trips.set(trips.size() - 1, trip);
                } else {
                    trips.add(trip);
                }
                if (firstRide(trip) < 0) {
                    break;
                }
                t = arr ? arr(trip) - MIN : dep(trip) + MIN;
            }
            if (arr) {
                Collections.reverse(trips);
            }
        }
        if (trips.isEmpty()) {
            return "<trips error=\"1\"/>";
        }
        StringBuilder sb = new StringBuilder("<trips error=\"0\">");
        for (List<Edge> trip : trips) {
            tripXml(sb, trip);
        }
        return sb.append("</trips>").toString();
    }

    /** The leg from legFrom to legTo on the previous / next run of legLine, with the trip rebuilt around it. */
    private List<Edge> shifted(int origin, int destination, Map<String, String> q) {
        Network.RouteDef route = net.route(q.get("legLine"));
        int from = node(q, "legFrom"), to = node(q, "legTo");
        if (route == null || from < 0 || to < 0) {
            throw new IllegalArgumentException("leg unknown");
        }
        int a = route.indexOf(places.get(from).id), b = route.indexOf(places.get(to).id);
        if (a < 0 || b <= a) {
            throw new IllegalArgumentException("leg not on its line");
        }
        boolean later = "later".equals(q.get("shift"));
        Network.Run run = null;
        for (Network.Run r : runsAt(places.get(from))) {
            if (r.route == route && (later ? r.time() > time && run == null : r.time() < time)) {
                run = r;
            }
        }
        if (run == null) {
            return null;
        }
        List<Edge> trip = new ArrayList<>();
        if (origin != from) {
            List<Edge> before = search(origin, from, -1, 0, run.planned(a), true);
            if (before == null) {
                return null;
            }
            trip.addAll(before);
        }
        trip.add(ride(run, a, b));
        if (destination != to) {
            List<Edge> after = search(to, destination, -1, 0, run.planned(b), false);
            if (after == null) {
                return null;
            }
            trip.addAll(after);
        }
        align(trip);
        return trip;
    }

    /**
     * Dijkstra over (place, before/after via, rides): forward the earliest arrival leaving o at or
     * after t, backward the latest departure reaching d by t; fewest rides among equals. Null if none.
     */
    private List<Edge> search(int o, int d, int via, long dwell, long t, final boolean backward) {
        final int phases = via < 0 ? 1 : 2, rideStates = maxRides + 1, size = places.size() * phases * rideStates;
        long[] key = new long[size];
        Arrays.fill(key, Long.MAX_VALUE);
        int[] pred = new int[size];
        Edge[] by = new Edge[size];
        int[] minRides = new int[places.size() * phases];
        Arrays.fill(minRides, Integer.MAX_VALUE);
        PriorityQueue<long[]> queue = new PriorityQueue<>((x, y) -> x[0] != y[0] ? Long.compare(x[0], y[0])
                : Long.compare(x[1], y[1]));
        int goal = backward ? o : d, goalPhase = backward ? 0 : phases - 1;
        int start = ((backward ? d : o) * phases + (backward ? phases - 1 : 0)) * rideStates;
        key[start] = backward ? -t : t;
        queue.add(new long[] {key[start], 0, start});
        while (!queue.isEmpty()) {
            long[] top = queue.poll();
            int s = (int) top[2], rides = s % rideStates, np = s / rideStates, node = np / phases, phase = np % phases;
            if (top[0] != key[s] || rides >= minRides[np]) {
                continue;
            }
            minRides[np] = rides;
            long now = backward ? -top[0] : top[0];
            if (node == goal && phase == goalPhase) {
                List<Edge> path = new ArrayList<>();
                for (int x = s; by[x] != null; x = pred[x]) {
                    path.add(by[x]);
                }
                if (!backward) {
                    Collections.reverse(path);
                }
                return path.isEmpty() ? null : path;
            }
            if (node == via && phase == (backward ? 1 : 0)) {
                Edge e = edge(DWELL, node, node, now, dwell, backward);
                relax(queue, key, pred, by, s, (node * phases + 1 - phase) * rideStates + rides, rides, e, backward);
            }
            for (int[] w : walks.get(node)) {
                Edge e = edge(WALK, backward ? w[0] : node, backward ? node : w[0], now, w[1] * MIN, backward);
                e.meters = w[2];
                relax(queue, key, pred, by, s, (w[0] * phases + phase) * rideStates + rides, rides, e, backward);
            }
            Network.Stop stop = places.get(node);
            if (rides < maxRides && stop.id != null) {
                List<Network.Run> list = runsAt(stop);
                Set<Network.RouteDef> seen = new HashSet<>();
                for (int k = 0; k < list.size(); k++) {
                    Network.Run run = list.get(backward ? list.size() - 1 - k : k);
                    if ((backward ? run.time() > now || run.index == 0 : run.time() < now || run.isLast())
                            || !allowed(run.route.line) || !seen.add(run.route)) {
                        continue;
                    }
                    int n = run.route.stops.size();
                    for (int j = backward ? 0 : run.index + 1; j < (backward ? run.index : n); j++) {
                        Edge e = backward ? ride(run, j, run.index) : ride(run, run.index, j);
                        int ns = ((backward ? e.from : e.to) * phases + phase) * rideStates + rides + 1;
                        relax(queue, key, pred, by, s, ns, rides + 1, e, backward);
                    }
                }
            }
        }
        return null;
    }

    private static void relax(PriorityQueue<long[]> queue, long[] key, int[] pred, Edge[] by, int s, int ns, int rides,
                              Edge e, boolean backward) {
        long k = backward ? -e.dep : e.arr;
        if (k < key[ns]) {
            key[ns] = k;
            pred[ns] = s;
            by[ns] = e;
            queue.add(new long[] {k, rides, ns});
        }
    }

    /** A walk or dwell of the given duration starting (backward: ending) at t. */
    private static Edge edge(int kind, int from, int to, long t, long duration, boolean backward) {
        Edge e = new Edge();
        e.kind = kind;
        e.from = from;
        e.to = to;
        e.dep = backward ? t - duration : t;
        e.arr = e.dep + duration;
        return e;
    }

    private Edge ride(Network.Run run, int a, int b) {
        Edge e = new Edge();
        e.kind = RIDE;
        e.run = run;
        e.a = a;
        e.b = b;
        e.from = net.stops.indexOf(run.route.stops.get(a));
        e.to = net.stops.indexOf(run.route.stops.get(b));
        e.dep = run.planned(a);
        e.arr = run.planned(b);
        for (int i = a; i < b; i++) {
            e.meters += metres(run.route.stops.get(i), run.route.stops.get(i + 1));
        }
        return e;
    }

    /** Walks and dwells before the first ride end just in time for it; later ones start on arrival. */
    private static void align(List<Edge> trip) {
        int first = firstRide(trip);
        for (int i = first - 1; first >= 0 && i >= 0; i--) {
            Edge e = trip.get(i);
            long duration = e.arr - e.dep;
            e.arr = trip.get(i + 1).dep;
            e.dep = e.arr - duration;
        }
        for (int i = first + 1; first >= 0 && i < trip.size(); i++) {
            Edge e = trip.get(i);
            if (e.kind != RIDE) {
                long duration = e.arr - e.dep;
                e.dep = trip.get(i - 1).arr;
                e.arr = e.dep + duration;
            }
        }
    }

    private static int firstRide(List<Edge> trip) {
        for (int i = 0; i < trip.size(); i++) {
            if (trip.get(i).kind == RIDE) {
                return i;
            }
        }
        return -1;
    }

    private static long dep(List<Edge> trip) {
        return trip.get(0).dep;
    }

    private static long arr(List<Edge> trip) {
        return trip.get(trip.size() - 1).arr;
    }

    private boolean allowed(Network.LineDef line) {
        return !exclMots.contains(line.mot)
                && (exclLine == null || !(exclLine.equals(line.id) || exclLine.startsWith(line.id + ":")));
    }

    private List<Network.Run> runsAt(Network.Stop stop) {
        return runs.computeIfAbsent(stop.id, id -> net.runsAt(id, time - WINDOW, time + WINDOW));
    }

    /** The stop named by q[key], or a new point from q[keyX], q[keyY], q[keyName]; -1 when absent. */
    private int node(Map<String, String> q, String key) {
        if (q.get(key) != null) {
            Network.Stop s = net.stop(q.get(key));
            if (s == null) {
                throw new IllegalArgumentException("unknown stop " + q.get(key));
            }
            return net.stops.indexOf(s);
        }
        if (q.get(key + "X") == null || q.get(key + "Y") == null) {
            return -1;
        }
        Network.Stop p = new Network.Stop();
        p.x = Integer.parseInt(q.get(key + "X"));
        p.y = Integer.parseInt(q.get(key + "Y"));
        p.name = q.get(key + "Name") != null ? q.get(key + "Name") : key;
        if (p.x == -1 && p.y == -1) {
            throw new IllegalArgumentException("no coordinates for " + key);
        }
        places.add(p);
        return places.size() - 1;
    }

    /** Metres between two places: map distance * cos(latitude) (MRCV is spherical Mercator). */
    private static int metres(Network.Stop a, Network.Stop b) {
        double lat = Math.atan(Math.sinh((12000000 - (a.y + b.y) / 2.0) / 6378137));
        return (int) Math.round(Math.hypot(a.x - b.x, a.y - b.y) * Math.cos(lat));
    }

    private void tripXml(StringBuilder sb, List<Edge> trip) {
        sb.append("<trip>");
        for (Edge e : trip) {
            if (e.kind == DWELL) {
                continue;
            }
            sb.append("<leg mot=\"").append(e.kind == RIDE ? e.run.route.line.mot : 99)
                    .append("\" distance=\"").append(e.meters).append("\">");
            StringBuilder path = new StringBuilder();
            if (e.kind == RIDE) {
                Network.RouteDef r = e.run.route;
                sb.append(Network.lineOpen(r)).append("/>");
                sb.append(net.stopXml("origin", r.stops.get(e.a), e.run.planned(e.a), e.run.real(e.a)));
                sb.append(net.stopXml("destination", r.stops.get(e.b), e.run.planned(e.b), e.run.real(e.b)));
                for (int i = e.a; i <= e.b; i++) {
                    if (i > e.a && i < e.b) {
                        sb.append(net.stopXml("stop", r.stops.get(i), e.run.planned(i), e.run.real(i)));
                    }
                    path.append(path.length() > 0 ? " " : "").append(r.stops.get(i).x).append(',').append(r.stops.get(i).y);
                }
                sb.append("<path>").append(path).append("</path><fare");
                Network.attr(sb, "name", r.line.name + " - single ride");
                Network.attr(sb, "fare", String.format(Locale.US, "%.2f", r.line.fare));
                Network.attr(sb, "currency", r.line.currency);
                sb.append("/>").append(net.notesXml(r.efaId));
            } else {
                Network.Stop from = places.get(e.from), to = places.get(e.to);
                sb.append(net.stopXml("origin", from, e.dep, -1)).append(net.stopXml("destination", to, e.arr, -1));
                sb.append("<path>").append(from.x).append(',').append(from.y).append(' ').append(to.x).append(',')
                        .append(to.y).append("</path><step");
                Network.attr(sb, "text", "Walk " + Math.round(e.meters / 10.0) * 10 + " m to " + to.name);
                sb.append("/>");
            }
            sb.append("</leg>");
        }
        sb.append("</trip>");
    }
}
