/*
 * Fills a vertical list with one row per item of three global values: each note of
 * "SelectedDisruptions", each report of "SelectedReports" titled by its type, and
 * "SelectedBookingInfo" with its URL as a link. Every row goes through addRow, which sets title,
 * text and a link block and hides whichever of them is empty. The header shows the name of
 * "SelectedLine" and is hidden when no line or no name is stored. A value that is not stored adds
 * no rows.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.BookingInfo;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Link;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.social.disruptions.data.Report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lower page showing the global values "SelectedDisruptions", "SelectedReports" and
 * "SelectedBookingInfo" for "SelectedLine" (its name as header when known).
 */
public class NoteDetailsFragment extends MdvFragment {

    public NoteDetailsFragment(MdvFragment.AppFragmentController appFragmentController) {
        super(appFragmentController, "note_details", "Disruptions.Details");
    }

    @Override
    @SuppressWarnings("unchecked")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_note_details, container, false);
        LinearLayout list = rootView.findViewById(R.id.note_details_list);
        GlobalDataManager data = GlobalDataManager.getInstance();

        Line line = (Line) data.getGlobalValue("SelectedLine");
        TextView lineHeader = rootView.findViewById(R.id.note_details_line);
        // A line without a name hides the header; setting its null name below then leaves it
        // empty.
        lineHeader.setVisibility(line != null && line.getName() != null ? View.VISIBLE : View.GONE);
        if (line != null) {
            lineHeader.setText(line.getName());
        }

        ArrayList<Note> notes = (ArrayList<Note>) data.getGlobalValue("SelectedDisruptions");
        if (notes != null) {
            for (Note note : notes) {
                addNoteRow(inflater, list, note);
            }
        }
        ArrayList<Report> reports = (ArrayList<Report>) data.getGlobalValue("SelectedReports");
        if (reports != null) {
            for (Report report : reports) {
                // Reports have no links; the title is the I18n text for "CommunityDisruptions."
                // followed by the report's type.
                addRow(inflater, list, I18n.get("CommunityDisruptions." + report.getType()), report.getText(),
                        Collections.<Link>emptyList());
            }
        }
        BookingInfo bookingInfo = (BookingInfo) data.getGlobalValue("SelectedBookingInfo");
        if (bookingInfo != null) {
            // The booking URL is wrapped in a Link so it is shown like note links; without a URL
            // no link block appears.
            addRow(inflater, list, I18n.get("Disruptions.BookingInfo"), bookingInfo.getText(),
                    bookingInfo.getUrl() == null ? Collections.<Link>emptyList()
                            : Collections.singletonList(new Link("url", bookingInfo.getUrl(), null)));
        }
        return rootView;
    }

    /** Adds a note row (title, text and, when configured, its reference links) to the list. */
    static View addNoteRow(LayoutInflater inflater, LinearLayout list, Note note) {
        // When Disruptions_ShowReferenceLinks is false the note's links are dropped and its link
        // block stays hidden.
        return addRow(inflater, list, note.getTitle(), note.getText(),
                AppConfig.getInstance().Disruptions_ShowReferenceLinks ? note.getLinks() : Collections.<Link>emptyList());
    }

    /** Adds a row with title, text and the links' URLs as clickable links; returns the row. */
    private static View addRow(LayoutInflater inflater, LinearLayout list, String title, String text, List<Link> links) {
        View row = inflater.inflate(R.layout.note_item, list, false);
        setText(row.findViewById(R.id.note_title), title);
        setText(row.findViewById(R.id.note_text), text);
        SpannableStringBuilder linkText = new SpannableStringBuilder();
        for (Link link : links) {
            // Links are joined by newlines; two URLs u1 and u2 give "u1\nu2", each span covering
            // only its own URL.
            if (linkText.length() > 0) {
                linkText.append("\n");
            }
            int start = linkText.length();
            linkText.append(link.getUrl());
            // The URLSpan makes a tap on that text open the URL.
            linkText.setSpan(new URLSpan(link.getUrl()), start, linkText.length(), 0);
        }
        TextView linksView = row.findViewById(R.id.note_links);
        if (linkText.length() > 0) {
            // Taps on spans act only with LinkMovementMethod, so it is set only when there is link
            // text.
            linksView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        // Passing null rather than the empty builder makes setText hide the link view.
        setText(linksView, linkText.length() > 0 ? linkText : null);
        list.addView(row);
        return row;
    }

    private static void setText(TextView view, CharSequence text) {
        view.setText(text);
        // Null and "" both give GONE, so empty titles, texts and link blocks take no space.
        view.setVisibility(text != null && text.length() > 0 ? View.VISIBLE : View.GONE);
    }
}
