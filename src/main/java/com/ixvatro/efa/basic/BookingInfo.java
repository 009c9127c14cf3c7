package com.ixvatro.efa.basic;

import java.io.Serializable;

/** Booking hint of a trip leg (e.g. on-demand service): a text and an optional URL (no response carries one yet). */
public class BookingInfo implements Serializable {
    private String text;
    private String url;

    public String getText() {
        return text;
    }

    public String getUrl() {
        return url;
    }
}
