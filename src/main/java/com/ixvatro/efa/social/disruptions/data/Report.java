package com.ixvatro.efa.social.disruptions.data;

import java.io.Serializable;

/** A community disruption report: its type, text and time (epoch ms). */
public class Report implements Serializable {
    private String type;
    private String text;
    private long time = -1;

    public Report() {
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
