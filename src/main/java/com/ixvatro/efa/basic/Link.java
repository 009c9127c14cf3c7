package com.ixvatro.efa.basic;

import java.io.Serializable;

/** A typed hyperlink attached to a stop or a note (type "SM" = stop map). */
public class Link implements Serializable {
    private String type;
    private String url;
    private String title;

    public Link(String type, String url, String title) {
        this.type = type;
        this.url = url;
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }
}
