package com.ixvatro.MdvCompanion.fragments;

/** Departures page; placeholder until its screen is built in a later issue. */
public class DepartureFragment2 extends MdvFragment {

    public DepartureFragment2(MdvFragment.AppFragmentController appFragmentController) {
        super(appFragmentController);
        sectionTag = "departures_2";
    }
}
