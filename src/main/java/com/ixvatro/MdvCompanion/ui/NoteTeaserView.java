/*
 * Shows a one-line teaser built from I18n templates, where "<n>" is replaced by a count and
 * "<title>" by the first note's title. setNotes and setReports each replace one list, turning null
 * into an empty list, and rerun update. update joins the notes part and the reports part and hides
 * the view when both are empty.
 */
package com.ixvatro.MdvCompanion.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.social.disruptions.data.Report;

import java.util.ArrayList;

/**
 * One-line teaser of a departure's notes and reports ("2 notes: Reroute at Clark, 1 report");
 * hidden when there are none. The owner opens the notes page on a click.
 */
public class NoteTeaserView extends TextView {

    /**
     * Never null: the setters put an empty list in place of null, so update can call size()
     * freely.
     */
    private ArrayList<Note> notes = new ArrayList<>();
    private ArrayList<Report> reports = new ArrayList<>();

    public NoteTeaserView(Context context) {
        super(context);
        // 12 dp of horizontal padding, converted to pixels for this device.
        int padding = UIHelper.convertDpToPixelAsInt(12, context);
        setPadding(padding, 0, padding, 0);
        setGravity(Gravity.CENTER_VERTICAL);
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.END);
        setBackgroundColor(Color.parseColor("#FFF8E1"));
        setTextColor(Color.parseColor("#BF360C"));
        // Runs once with both lists empty, so a new teaser starts hidden.
        update();
    }

    public void setNotes(ArrayList<Note> notes) {
        this.notes = notes != null ? notes : new ArrayList<Note>();
        update();
    }

    public void setReports(ArrayList<Report> reports) {
        this.reports = reports != null ? reports : new ArrayList<Report>();
        update();
    }

    private void update() {
        String text = "";
        if (notes.size() > 0) {
            // Only the first note's title appears; a null title becomes an empty string.
            String title = notes.get(0).getTitle() != null ? notes.get(0).getTitle() : "";
            text = I18n.get(notes.size() == 1 ? "NoteTeaser.OneNote" : "NoteTeaser.Notes")
                    .replace("<n>", String.valueOf(notes.size())).replace("<title>", title);
        }
        if (reports.size() > 0) {
            // The ", " joiner is added only when a notes part exists, so reports alone start the
            // line without it.
            text += (text.length() > 0 ? ", " : "") + I18n.get(reports.size() == 1 ? "NoteTeaser.OneReport" : "NoteTeaser.Reports")
                    .replace("<n>", String.valueOf(reports.size()));
        }
        setText(text);
        // GONE rather than INVISIBLE, so an empty teaser takes up no space.
        setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);
    }
}
