package com.ixvatro.MdvCompanion.hermes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.fragments.MdvFragment;
import com.ixvatro.common.i18n.I18n;

/**
 * Lower page of the turn-by-turn navigation (HERMES), which this app does not have: it says so.
 */
public class HermesFragment extends MdvFragment {

    public HermesFragment(MdvFragment.AppFragmentController appFragmentController) {
        super(appFragmentController);
        sectionTag = "hermes";
    }

    @Override
    public String getTitle() {
        return I18n.get("Hermes.Title");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView text = new TextView(getContext());
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        text.setText(I18n.get("Hermes.NotAvailable"));
        return text;
    }
}
