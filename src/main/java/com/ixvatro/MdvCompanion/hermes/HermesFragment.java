package com.ixvatro.MdvCompanion.hermes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixvatro.MdvCompanion.fragments.MdvFragment;
import com.ixvatro.common.i18n.I18n;

/**
 * Lower page of the turn-by-turn navigation (HERMES), which this app does not have: it says so.
 */
public class HermesFragment extends MdvFragment {

    public HermesFragment(MdvFragment.AppFragmentController appFragmentController) {
        super(appFragmentController, "hermes", "Hermes.Title");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createTextView(I18n.get("Hermes.NotAvailable"));
    }
}
