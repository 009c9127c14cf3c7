package com.ixvatro.MdvCompanion.fragments;

import com.ixvatro.efa.basic.Odv;

/**
 * Holder of the stop-choice listener type; the search page itself is OdvSuggestFragment2.
 */
public class OdvSuggestFragment extends MdvFragment {

    /** Receives the place chosen in a stop search. */
    public interface OdvSuggestSelectedListener {
        void onOdvSelected(Odv odv);
    }
}
