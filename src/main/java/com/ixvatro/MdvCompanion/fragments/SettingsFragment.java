/*
 * Builds the settings page from two fixed tables: one checkbox per MOTS code and one radio button
 * per MAX_CHANGES choice. Each control starts from the ProfileManager singleton and writes back to
 * it when the user changes it. After every write, showChangedSettings rebuilds the summary line
 * from ProfileManager.getChangedSettingsText(). onCreateView assigns changedSettingsText before
 * any listener can fire and before the closing showChangedSettings call, since that method writes
 * into it.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.efa.profile.ProfileManager;

/**
 * Settings page: the trip options ProfileManager keeps (allowed means of transport, maximum
 * number of changes), saved on every change.
 */
public class SettingsFragment extends MdvFragment {

    /**
     * Codes passed unchanged to ProfileManager and used to build the label key "Mot_" + code, so
     * the entry 3 is labelled by I18n key "Mot_3".
     */
    private static final int[] MOTS = {0, 1, 3};
    /** Choices for the maximum number of changes; -1 = any. */
    private static final int[] MAX_CHANGES = {-1, 0, 1, 2, 3};

    /**
     * Only set in onCreateView, so showChangedSettings may only run once the view has been
     * created.
     */
    private TextView changedSettingsText;

    public SettingsFragment() {
        // Android re-creates fragments through a public no-argument constructor; this one passes a
        // null controller on.
        this(null);
    }

    public SettingsFragment(MdvFragment.AppFragmentController appFragmentController) {
        super(appFragmentController, "settings", "Settings");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        final ProfileManager profile = ProfileManager.getInstance(getContext());
        ((TextView) rootView.findViewById(R.id.settings_mots_title)).setText(I18n.get("Settings.Mots"));
        ((TextView) rootView.findViewById(R.id.settings_max_changes_title)).setText(I18n.get("Settings.MaxChangesTitle"));
        // Assigned before the controls get listeners, because each listener ends in
        // showChangedSettings, which writes into this view.
        changedSettingsText = rootView.findViewById(R.id.settings_changed_text);

        LinearLayout motsLayout = rootView.findViewById(R.id.settings_mots);
        for (final int mot : MOTS) {
            CheckBox checkBox = new CheckBox(getContext());
            checkBox.setText(I18n.get("Mot_" + mot));
            // The state is set before the listener is attached, so filling in the saved value does
            // not call setMotEnabled back.
            checkBox.setChecked(profile.isMotEnabled(mot));
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Each listener keeps its own loop value of mot, so a box only switches the
                    // code it shows.
                    profile.setMotEnabled(mot, isChecked);
                    showChangedSettings();
                }
            });
            motsLayout.addView(checkBox);
        }

        RadioGroup maxChangesGroup = rootView.findViewById(R.id.settings_max_changes);
        for (int maxChanges : MAX_CHANGES) {
            RadioButton button = new RadioButton(getContext());
            // An id before addView, so the group tracks the checked button.
            button.setId(View.generateViewId());
            button.setText(maxChanges < 0 ? I18n.get("Settings.AnyChanges") : String.valueOf(maxChanges));
            // The tag holds the choice value, so the group listener reads the number back instead
            // of mapping button ids; "any" is stored as -1.
            button.setTag(maxChanges);
            // If the stored maximum matches none of the choices, no button starts checked.
            button.setChecked(profile.getMaxChanges() == maxChanges);
            maxChangesGroup.addView(button);
        }
        // The listener is attached only after all buttons are added and checked, so the initial
        // checks do not call setMaxChanges.
        maxChangesGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                View button = group.findViewById(checkedId);
                // RadioGroup reports -1 when the check is cleared, and findViewById then finds
                // nothing; in that case the profile is left as it is.
                if (button != null) {
                    profile.setMaxChanges((Integer) button.getTag());
                    showChangedSettings();
                }
            }
        });

        // Shows the summary once at start, before the user changes anything.
        showChangedSettings();
        return rootView;
    }

    private void showChangedSettings() {
        String text = ProfileManager.getInstance(getContext()).getChangedSettingsText();
        // An empty summary from ProfileManager shows the "Settings.Default" text instead.
        changedSettingsText.setText(text.length() > 0 ? text : I18n.get("Settings.Default"));
    }
}
