package com.ixvatro.efa.social.disruptions.data;

import java.io.Serializable;

/** A community disruption report: its type and text (no request fills reports yet). */
public class Report implements Serializable {
    private String type;
    private String text;

    public String getType() {
        return type;
    }

    public String getText() {
        return text;
    }
}
