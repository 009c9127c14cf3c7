package com.ixvatro.efa.social.disruptions.messages;

import com.ixvatro.efa.social.disruptions.data.CreateReportResponse;
import com.ixvatro.efa.social.disruptions.data.Reference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON codec for the community service's createReport call. The message is
 * {"ReportType": "CANCELED", "UserID": "u1", "References": [{"Type": "Stop", "Data": {...}}, ...], "Time": ms};
 * of the answer {"ErrorCode": n, "ReportID": "id"} only the error code is read.
 */
public final class CreateReportMessage {

    private CreateReportMessage() {
    }

    /**
     * Builds the report message. A reference's data is embedded as a JSON object when it parses as one,
     * else as the plain string. A null type or user id is sent as JSON null.
     *
     * @param withTime true to stamp the message with the device time ("Time", epoch ms) of creation
     */
    public static JSONObject createJson(String reportType, List<Reference> refs, String userId, boolean withTime) {
        JSONArray references = new JSONArray();
        for (Reference ref : refs) {
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("Type", ref.getType());
            r.put("Data", data(ref.getJsonData()));
            references.put(new JSONObject(r));
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("ReportType", reportType);
        m.put("UserID", userId);
        m.put("References", references);
        if (withTime) {
            m.put("Time", System.currentTimeMillis());
        }
        return new JSONObject(m);
    }

    private static Object data(String json) {
        if (json == null) {
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return json;
        }
    }

    /** Reads the service's answer; a body that is no JSON object with an ErrorCode gives an IOException. */
    public static CreateReportResponse parseResponse(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        try {
            JSONObject json = new JSONObject(out.toString("UTF-8"));
            return new CreateReportResponse(json.getInt("ErrorCode"));
        } catch (JSONException e) {
            throw new IOException("bad createReport answer: " + e.getMessage(), e);
        }
    }
}
