package com.ixvatro.efa.basic;

import java.io.Serializable;

/** Booking hint of a trip leg (e.g. on-demand service): a text and an optional URL. */
public class BookingInfo implements Serializable {
    private String text;
    private String url;

    public BookingInfo() {
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
