package com.ixvatro.efa.basic;

import java.io.Serializable;

/** One point of a route path, in MRCV map units, with its building level. */
public class RoutePoint implements Serializable {
    private final int x;
    private final int y;
    private int level;

    public RoutePoint(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
