package com.ixvatro.MdvCompanion.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvatro.common.i18n.I18n;

import java.io.File;

/**
 * Lower page for a PDF (timetable, stop map): hands its URL to a viewer app (ACTION_VIEW) and shows
 * the title with the link, which opens it again.
 */
public class PdfViewerFragment extends MdvFragment {

    private final File baseDir;
    private final String baseUrl;
    private final String title;
    private String filename;
    private String cookie;
    private boolean deleteLocalFileUponExit;
    private boolean opened;

    /** baseUrl (may be null) is put in front of the file name to load. */
    public PdfViewerFragment(MdvFragment.AppFragmentController appFragmentController, File baseDir, String baseUrl, String title) {
        super(appFragmentController, "pdf", null);
        this.baseDir = baseDir;
        this.baseUrl = baseUrl;
        this.title = title;
    }

    /** Deletes the document's copy in the base directory, if there is one, when the page goes. */
    public void setDeleteLocalFileUponExit(boolean delete) {
        deleteLocalFileUponExit = delete;
    }

    public void setFilenameToLoad(String filename) {
        this.filename = filename;
    }

    /** A full URL and the session cookie it needs (sent as a header to the viewer). */
    public void setFilenameToLoad(String url, String cookie) {
        this.filename = url;
        this.cookie = cookie;
    }

    @Override
    public String getTitle() {
        return title;
    }

    private String getUrl() {
        return (baseUrl != null ? baseUrl : "") + filename;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView text = createTextView(title + "\n" + getUrl());
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openInViewer();
            }
        });
        return text;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!opened) {
            opened = true;
            openInViewer();
        }
    }

    private void openInViewer() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getUrl()));
        if (cookie != null) {
            Bundle headers = new Bundle();
            headers.putString("Cookie", cookie);
            intent.putExtra(Browser.EXTRA_HEADERS, headers);
        }
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getContext(), I18n.get("Pdf.NoViewer"), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        String name = filename != null ? Uri.parse(filename).getLastPathSegment() : null;
        if (deleteLocalFileUponExit && baseDir != null && name != null) {
            new File(baseDir, name).delete();
        }
    }
}
