// Stand-in for the community disruption-report service (MobileCommunity_Disruptions_BaseUrl + "/createReport/").
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Community service stand-in: takes a report posted as JSON
 * ({"ReportType": .., "UserID": .., "References": [{"Type": "Stop", "Data": ..}, ..]}), stores its body and
 * answers {"ErrorCode": 0, "ReportID": "n"}, or {"ErrorCode": e} with e = 10 body is no JSON object,
 * 14 unknown user id, 11 no report type, 12 no Stop reference (checked in that order).
 */
public class CommunityServer {
    public static final int OK = 0, BAD_MESSAGE = 10, NO_TYPE = 11, NO_STOP = 12, UNKNOWN_USER = 14;

    private final HttpServer server;
    private final List<String> reports = new ArrayList<String>();
    private final Set<String> users = ConcurrentHashMap.newKeySet();

    private CommunityServer(HttpServer server) {
        this.server = server;
    }

    /** Starts the service on 127.0.0.1:port (0 = a free port). */
    public static CommunityServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        final CommunityServer s = new CommunityServer(http);
        http.createContext("/community/createReport", ex -> s.handle(ex));
        http.start();
        return s;
    }

    /** The value for AppConfig.MobileCommunity_Disruptions_BaseUrl. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/community";
    }

    /** Registers a known (signed-in) community user id. */
    public void addUser(String id) {
        users.add(id);
    }

    /** The bodies of the stored reports, oldest first. */
    public synchronized List<String> reports() {
        return new ArrayList<String>(reports);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            ex.sendResponseHeaders(405, -1);
            ex.close();
            return;
        }
        String body = read(ex.getRequestBody());
        int code = check(body);
        String answer = "{\"ErrorCode\":" + code + "}";
        if (code == OK) {
            synchronized (this) {
                reports.add(body);
                answer = "{\"ErrorCode\":0,\"ReportID\":\"" + reports.size() + "\"}";
            }
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private int check(String body) {
        Object msg;
        try {
            msg = Json.parse(body);
        } catch (RuntimeException e) {
            return BAD_MESSAGE;
        }
        if (!(msg instanceof Map)) {
            return BAD_MESSAGE;
        }
        Map<?, ?> m = (Map<?, ?>) msg;
        if (!users.contains(String.valueOf(m.get("UserID")))) {
            return UNKNOWN_USER;
        }
        Object type = m.get("ReportType");
        if (!(type instanceof String) || ((String) type).isEmpty()) {
            return NO_TYPE;
        }
        Object refs = m.get("References");
        if (refs instanceof List) {
            for (Object r : (List<?>) refs) {
                if (r instanceof Map && "Stop".equals(((Map<?, ?>) r).get("Type")) && ((Map<?, ?>) r).get("Data") != null) {
                    return OK;
                }
            }
        }
        return NO_STOP;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Minimal JSON reader: objects to Map, arrays to List, strings, numbers (Double), booleans, null. */
    private static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String s) {
            Json j = new Json(s);
            Object v = j.value();
            j.ws();
            if (j.i != s.length()) {
                throw new IllegalArgumentException("trailing text at " + j.i);
            }
            return v;
        }

        private Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<String, Object>();
                ws();
                if (eat('}')) {
                    return m;
                }
                do {
                    ws();
                    String key = string();
                    ws();
                    expect(':');
                    m.put(key, value());
                    ws();
                } while (eat(','));
                expect('}');
                return m;
            }
            if (c == '[') {
                i++;
                List<Object> l = new ArrayList<Object>();
                ws();
                if (eat(']')) {
                    return l;
                }
                do {
                    l.add(value());
                    ws();
                } while (eat(','));
                expect(']');
                return l;
            }
            if (c == '"') {
                return string();
            }
            for (String lit : new String[] {"true", "false", "null"}) {
                if (s.startsWith(lit, i)) {
                    i += lit.length();
                    return lit.equals("null") ? null : Boolean.valueOf(lit);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            return Double.valueOf(s.substring(start, i));
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c == '\\') {
                    c = s.charAt(i++);
                    switch (c) {
                        case 'u': c = (char) Integer.parseInt(s.substring(i, i + 4), 16); i += 4; break;
                        case 'b': c = '\b'; break;
                        case 'f': c = '\f'; break;
                        case 'n': c = '\n'; break;
                        case 'r': c = '\r'; break;
                        case 't': c = '\t'; break;
                        default: break;
                    }
                }
                b.append(c);
            }
            return b.toString();
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        private boolean eat(char c) {
            if (i < s.length() && s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!eat(c)) {
                throw new IllegalArgumentException("expected " + c + " at " + i);
            }
        }
    }
}
