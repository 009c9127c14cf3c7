/*
 * Shows a list of places and, after the user submits search text, the stops found by a
 * StopFinderRequest. The list is kept in two parallel structures, odvs for the places and adapter
 * for their labels, both rebuilt by showOdvs so a row's position picks its place. Choosing a place
 * stores it as a global value under the key for the page's type, adds it to the history and leaves
 * the page through the activity's back handling. For the origin the first row stands for the
 * current position, kept as null in odvs.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.point.StopFinderRequest;
import com.ixvatro.efa.profile.FavoriteOdv;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;
import java.util.List;

/** Stop search page: the chosen place is saved as "Origin", "Destination" or "Via" and added to the history. */
public class OdvSuggestFragment2 extends MdvFragment implements IHttpListener {

    public enum OdvSuggestType { ORIGIN, DESTINATION, VIA }

    private final OdvSuggestType type;
    /**
     * Used only as the hint of the input field, so it must be set before the view is created.
     */
    private Odv preselectedOdv;
    private final ArrayList<Odv> odvs = new ArrayList<Odv>();
    private ArrayAdapter<String> adapter;

    public OdvSuggestFragment2(MdvFragment.AppFragmentController appFragmentController, OdvSuggestType type) {
        super(appFragmentController, "odv_suggest", null);
        this.type = type;
    }

    public void setPreselectedOdv(Odv odv) {
        this.preselectedOdv = odv;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_odv_suggest, container, false);
        adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1);
        ListView list = rootView.findViewById(R.id.odv_suggest_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                choose(odvs.get(position));
            }
        });
        EditText input = rootView.findViewById(R.id.odv_suggest_input);
        if (preselectedOdv != null) {
            input.setHint(preselectedOdv.getFullNameWithoutPlatform());
        }
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The text is trimmed, so input of only spaces counts as empty and restores the
                // favorites and history list.
                String text = v.getText().toString().trim();
                if (text.length() > 0) {
                    new StopFinderRequest(text, OdvSuggestFragment2.this).start();
                } else {
                    showOdvs(null);
                }
                // Returning true consumes the editor action whatever its action id.
                return true;
            }
        });
        showOdvs(null);
        return rootView;
    }

    /** The found stops, else the places; for the origin first the current position (null). */
    private void showOdvs(List<Odv> found) {
        // Both are cleared together so row positions keep matching odvs indexes.
        odvs.clear();
        adapter.clear();
        if (type == OdvSuggestType.ORIGIN) {
            // The null entry comes first for the origin, both for search results and for the
            // default list.
            odvs.add(null);
        }
        if (found != null) {
            odvs.addAll(found);
        } else {
            odvs.addAll(ProfileManager.getInstance().getFavoriteOdvs());
            // History entries already among the favorites are skipped; e.g. favorites [A] and
            // history [A, B] give for the origin the rows [current location, A, B].
            for (Odv odv : ProfileManager.getInstance().getLastOdvs()) {
                if (!ProfileManager.getInstance().isFavoriteOdv(odv)) {
                    odvs.add(odv);
                }
            }
        }
        for (Odv odv : odvs) {
            // A null entry shows the current location text, a favorite its own label, any other
            // place its full name.
            adapter.add(odv == null ? I18n.get("CurrentLocation") : odv instanceof FavoriteOdv ? ((FavoriteOdv) odv).getLabel() : odv.getFullName());
        }
    }

    private void choose(Odv odv) {
        if (odv == null) {
            // For the current location only this flag is saved; no place is stored and the history
            // is not changed.
            GlobalDataManager.getInstance().saveGlobalValue("UseCurrentLocation", true);
        } else {
            GlobalDataManager.getInstance().saveGlobalValue(type == OdvSuggestType.ORIGIN ? "Origin"
                    : type == OdvSuggestType.DESTINATION ? "Destination" : "Via", odv);
            ProfileManager.getInstance().addLastOdv(odv);
        }
        // Leaves the page after the choice is saved, so the page below can read the stored value.
        getActivity().onBackPressed();
    }

    @Override
    public void onResponseReceived(HttpRequest request) {
        // Answers arriving after the page was removed are ignored; on abort the shown list stays
        // as it was.
        if (isAdded()) {
            showOdvs(((StopFinderRequest) request).getPossibleMatches());
        }
    }

    @Override
    public void onAborted(HttpRequest request) {
    }

    @Override
    public void onContentUpdate(HttpRequest request) {
    }
}
