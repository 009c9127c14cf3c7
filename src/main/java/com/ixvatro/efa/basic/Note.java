package com.ixvatro.efa.basic;

import java.io.Serializable;
import java.util.ArrayList;

/** A disruption / service note, possibly limited to some lines. */
public class Note implements Serializable {
    private String title;
    private String text;
    private final ArrayList<String> lines = new ArrayList<>();
    private final ArrayList<Link> links = new ArrayList<>();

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
}
