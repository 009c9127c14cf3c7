package com.ixvatro.MdvCompanion.fragments;

/** Trips page; placeholder until its screen is built in a later issue. */
public class TripFragment extends MdvFragment {

    public TripFragment(MdvFragment.AppFragmentController appFragmentController) {
        super(appFragmentController);
        sectionTag = "trip_overview_2";
    }
}
