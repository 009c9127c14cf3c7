package com.ixvatro.MdvCompanion.fragments;

import com.ixvatro.efa.basic.Odv;

/**
 * Stop search page: finds a place and hands it back as "Origin", "Destination" or "Via" (the
 * search itself comes with the Departures and Trips screens).
 */
public class OdvSuggestFragment2 extends MdvFragment {

    public enum OdvSuggestType { ORIGIN, DESTINATION, VIA }

    private final OdvSuggestType type;
    private Odv preselectedOdv;

    public OdvSuggestFragment2(MdvFragment.AppFragmentController appFragmentController, OdvSuggestType type) {
        super(appFragmentController);
        this.type = type;
        sectionTag = "odv_suggest";
    }

    public void setPreselectedOdv(Odv odv) {
        this.preselectedOdv = odv;
    }
}
