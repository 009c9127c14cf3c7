/*
 * Disruptions page. On every onStart it shows a waiting text and asks
 * GlobalDataManager.refreshNotes, with itself as the listener. onResponseReceived rebuilds the
 * rows through NoteDetailsFragment.addNoteRow and gives each row a click handler that calls
 * showNote. onAborted shows a failure text instead. showNote writes four global values that
 * NoteDetailsFragment reads, then opens that fragment over this page.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.http.notes.NotesRequest;
import com.ixvatro.efa.social.disruptions.data.Report;

import java.util.ArrayList;

/**
 * Disruptions page: refreshes the current disruption notes (GlobalDataManager.refreshNotes) on
 * every start and lists them; a tapped note opens NoteDetailsFragment.
 */
public class DisruptionFragment2 extends MdvFragment implements IHttpListener {

    private TextView statusText;
    private LinearLayout notesList;

    public DisruptionFragment2(MdvFragment.AppFragmentController appFragmentController) {
        super(appFragmentController, "disruptions_2", null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_disruptions, container, false);
        statusText = rootView.findViewById(R.id.disruptions_status);
        notesList = rootView.findViewById(R.id.disruptions_list);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        statusText.setVisibility(View.VISIBLE);
        statusText.setText(I18n.get("PleaseWait"));
        GlobalDataManager.getInstance().refreshNotes(this);
    }

    @Override
    public void onResponseReceived(HttpRequest request) {
        ArrayList<Note> notes = ((NotesRequest) request).getNotes();
        // A response can arrive after the view is destroyed; in that case the fragment returns
        // without touching any views.
        if (getView() == null) {
            return;
        }
        // Old rows are removed first, so the refresh on each start does not add the same notes
        // twice.
        notesList.removeAllViews();
        // note is final so that each row's click handler captures its own note.
        for (final Note note : notes) {
            View row = NoteDetailsFragment.addNoteRow(getLayoutInflater(), notesList, note);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showNote(note);
                }
            });
        }
        // The "none" text replaces the waiting text in every case but stays visible only when
        // there are no notes. For example, 3 notes hide it, and 0 notes show "Disruptions.None".
        statusText.setText(I18n.get("Disruptions.None"));
        statusText.setVisibility(notes.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onAborted(HttpRequest request) {
        if (getView() != null) {
            // Visibility is left as onStart set it, so the failure text is shown.
            statusText.setText(I18n.get("Disruptions.LoadFailed"));
        }
    }

    @Override
    public void onContentUpdate(HttpRequest request) {
    }

    /** Hands the note to NoteDetailsFragment through the global values and opens it. */
    private void showNote(Note note) {
        ArrayList<Note> notes = new ArrayList<Note>();
        notes.add(note);
        // Only the note's first line id is used. A note with no lines stores a null
        // "SelectedLine".
        Line line = null;
        if (!note.getLines().isEmpty()) {
            line = new Line();
            line.setFromEfaID(note.getLines().get(0));
        }
        GlobalDataManager.getInstance().saveGlobalValue("SelectedDisruptions", notes);
        // The reports and booking info are overwritten as well, so values from an earlier
        // selection do not remain in the global store.
        GlobalDataManager.getInstance().saveGlobalValue("SelectedReports", new ArrayList<Report>());
        GlobalDataManager.getInstance().saveGlobalValue("SelectedBookingInfo", null);
        GlobalDataManager.getInstance().saveGlobalValue("SelectedLine", line);
        showLowerPage(new NoteDetailsFragment(getAppFragmentController()));
    }
}
