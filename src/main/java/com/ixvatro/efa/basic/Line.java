/*
 * Describes a transit line as a set of optional strings plus a mode-of-transport number. The EFA
 * line id serves as a fallback for the plain id and the reverse. setFromEfaID is the only setter
 * with side effects: it records the EFA id and derives id and net from it only where those are
 * still null. So setId or setNet called before it keeps their values, while calling them
 * afterwards overwrites the derived ones.
 */
package com.ixvatro.efa.basic;

import java.io.Serializable;

/** A transit line as EFA describes it (the EFA line id looks like "cta:RED:H:R"). */
public class Line implements Serializable {
    private String id;
    private String efaLineID;
    private String name;
    private String number;
    /**
     * -1 when the mode of transport is unknown, since no setter was called.
     */
    private int motType = -1;
    private String net;
    private String destination;
    private String direction;
    private String branch;
    private String extension;
    private String project;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** The EFA line id; falls back to the id. */
    public String getEfaLineID() {
        // When only setId was used, the plain id comes back here, so callers cannot tell which of
        // the two was set.
        return efaLineID != null ? efaLineID : id;
    }

    /** Sets the EFA line id (also as id when none is set) and the net (its first ':' field) when unset. */
    public void setFromEfaID(String efaId) {
        // Assigned before the null check, so passing null clears an earlier EFA id, while id and
        // net keep what they held.
        efaLineID = efaId;
        if (efaId == null) {
            return;
        }
        if (id == null) {
            id = efaId;
        }
        if (net == null) {
            // The -1 limit keeps empty fields. For example, "cta:RED:H:R" gives net "cta", ":RED"
            // gives "", and an id without ':' gives the whole id.
            net = efaId.split(":", -1)[0];
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public int getMotType() {
        return motType;
    }

    public void setMotType(int motType) {
        this.motType = motType;
    }

    public String getNet() {
        return net;
    }

    public void setNet(String net) {
        this.net = net;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public String getBranch() {
        return branch;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }
}
