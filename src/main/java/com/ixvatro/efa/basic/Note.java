package com.ixvatro.efa.basic;

import java.io.Serializable;
import java.util.ArrayList;

/** A disruption / service note, possibly limited to some lines and a validity period. */
public class Note implements Serializable {
    private String id;
    private String title;
    private String text;
    private final ArrayList<String> lines = new ArrayList<>();
    private final ArrayList<Link> links = new ArrayList<>();
    private long validFrom = -1;
    private long validTo = -1;

    public Note() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /** EFA ids of the lines this note concerns (empty = general note). */
    public ArrayList<String> getLines() {
        return lines;
    }

    public ArrayList<Link> getLinks() {
        return links;
    }

    public long getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(long validFrom) {
        this.validFrom = validFrom;
    }

    public long getValidTo() {
        return validTo;
    }

    public void setValidTo(long validTo) {
        this.validTo = validTo;
    }
}
