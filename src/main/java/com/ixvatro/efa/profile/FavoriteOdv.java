package com.ixvatro.efa.profile;

import com.ixvatro.efa.basic.Odv;

/** A user's favourite point: an Odv with a label and a pinned flag. */
public class FavoriteOdv extends Odv {
    private String label;
    private boolean pinned;

    /** Copies every field of the odv; label defaults to its full name unless it is a FavoriteOdv. */
    public FavoriteOdv(Odv odv) {
        super(odv);
        if (odv instanceof FavoriteOdv) {
            label = ((FavoriteOdv) odv).label;
            pinned = ((FavoriteOdv) odv).pinned;
        } else {
            label = odv.getFullName();
        }
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }
}
