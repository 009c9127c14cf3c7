package com.ixvatro.efa.social.disruptions.data;

/** One thing a disruption report refers to: a type ("Stop", "Line", "Note") and its data as JSON text. */
public class Reference {
    private final String type;
    private final String jsonData;

    public Reference(String type, String jsonData) {
        this.type = type;
        this.jsonData = jsonData;
    }

    public String getType() {
        return type;
    }

    public String getJsonData() {
        return jsonData;
    }
}
