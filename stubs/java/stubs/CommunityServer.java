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
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Community service stand-in (JSON through org.json): takes a report posted as JSON
 * ({"ReportType": .., "UserID": .., "References": [{"Type": "Stop", "Data": ..}, ..]}), stores its body and
 * answers {"ErrorCode": 0, "ReportID": "n"}, or {"ErrorCode": e} with e = 10 body is no JSON object,
 * 14 unknown user id, 11 no report type, 12 no Stop reference (checked in that order).
 */
public final class CommunityServer {
    public static final int OK = 0, BAD_MESSAGE = 10, NO_TYPE = 11, NO_STOP = 12, UNKNOWN_USER = 14;

    private final HttpServer server;
    private final List<String> reports = new ArrayList<>();
    private final Set<String> users = ConcurrentHashMap.newKeySet();

    private CommunityServer(HttpServer server) {
        this.server = server;
    }

    /** Starts the service on 127.0.0.1:port (0 = a free port). */
    public static CommunityServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        CommunityServer s = new CommunityServer(http);
        http.createContext("/community/createReport", s::handle);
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
        return new ArrayList<>(reports);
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
        JSONObject m;
        try {
            m = new JSONObject(body);
        } catch (JSONException e) {
            return BAD_MESSAGE;
        }
        if (!users.contains(String.valueOf(m.opt("UserID")))) {
            return UNKNOWN_USER;
        }
        if (m.isNull("ReportType") || m.optString("ReportType").isEmpty()) {
            return NO_TYPE;
        }
        JSONArray refs = m.optJSONArray("References");
        for (int i = 0; refs != null && i < refs.length(); i++) {
            JSONObject r = refs.optJSONObject(i);
            if (r != null && "Stop".equals(r.optString("Type")) && !r.isNull("Data")) {
                return OK;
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
}
