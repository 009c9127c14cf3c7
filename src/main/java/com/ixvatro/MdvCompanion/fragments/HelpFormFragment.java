/*
 * Builds the info page from two text entries. Each gets an I18n label and a URL from
 * CompanionAppConfig, one for the privacy policy and one for online help. initLink hides an entry
 * that has no URL and otherwise opens the URL with an ACTION_VIEW intent.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.CompanionAppConfig;
import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.i18n.I18n;

/**
 * Info page: the privacy policy and contact links, each opened in a browser.
 */
public class HelpFormFragment extends MdvFragment {

    public HelpFormFragment(MdvFragment.AppFragmentController appFragmentController) {
        super(appFragmentController, "info", null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_help_form, container, false);
        // Both entries follow the same pattern, so another link needs only a view id, a text key
        // and a config field.
        initLink(rootView.findViewById(R.id.help_privacy_policy), "HelpForm.PrivacyPolicy",
                CompanionAppConfig.getInstance().HelpForm_Info_URL);
        initLink(rootView.findViewById(R.id.help_contact), "HelpForm.Contact",
                CompanionAppConfig.getInstance().HelpForm_OnlineHelpURL);
        return rootView;
    }

    /** Shows the entry only when its URL is configured; a tap opens the URL. */
    private void initLink(TextView entry, String textKey, final String url) {
        entry.setText(I18n.get(textKey));
        entry.setVisibility(url != null ? View.VISIBLE : View.GONE);
        entry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL is captured as final for the listener. The intent goes to whatever app
                // handles ACTION_VIEW for it, normally a browser.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });
    }
}
