/*
 * Reads the line stored as global value "SelectedLine", shows its name (or number) with its
 * destination as a header, and fetches its stops with a LineStopsRequest. Each stop found goes
 * into two parallel lists, stops holding the Odv and the adapter its display name, so a tapped
 * row's position picks the stop to open. The empty view reports the state: waiting while the
 * request runs, no stops after an empty answer, and not available after an abort.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.linestop.LineStopsRequest;

import java.util.ArrayList;

/**
 * Lower page listing the stops of the global value "SelectedLine"; a stop opens it on the map with
 * the line (TYPE_SHOW_LINE_DETAILS_ODV_ON_MAP), the header row the whole line (TYPE_LINE_DETAILS).
 */
public class LinesFragment2 extends MdvFragment {

    /**
     * Kept in step with the list adapter, entry i backing row i; only the request's answer adds to
     * it.
     */
    private final ArrayList<Odv> stops = new ArrayList<Odv>();

    public LinesFragment2(MdvFragment.AppFragmentController appFragmentController) {
        super(appFragmentController, "lines_2", "Sidebar.Lines");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_lines, container, false);
        Line line = (Line) GlobalDataManager.getInstance().getGlobalValue("SelectedLine");

        // A missing name falls back to the number; e.g. name "S1" with destination "Airport" gives
        // "S1 " + the "towards" text + " Airport", and no destination gives just "S1".
        String name = line.getName() != null ? line.getName() : line.getNumber();
        ((TextView) rootView.findViewById(R.id.lines_line_name)).setText(line.getDestination() == null ? name
                : name + " " + I18n.get("towards") + " " + line.getDestination());
        rootView.findViewById(R.id.lines_show_on_map).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDetails(DetailsFragment.TYPE_LINE_DETAILS, null);
            }
        });

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1);
        ListView list = rootView.findViewById(R.id.lines_stop_list);
        final TextView emptyView = rootView.findViewById(R.id.lines_empty);
        emptyView.setText(I18n.get("PleaseWait"));
        // The empty view shows only while the adapter has no rows, so its text changes matter only
        // for an empty list.
        list.setEmptyView(emptyView);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showDetails(DetailsFragment.TYPE_SHOW_LINE_DETAILS_ODV_ON_MAP, stops.get(position));
            }
        });

        // Every (re)created view loads the stops again; answers for a view that is gone are dropped.
        stops.clear();
        new LineStopsRequest(line, true, new IHttpListener() {
            @Override
            public void onResponseReceived(HttpRequest request) {
                // Drops answers that arrive after the page was removed, when the adapter and empty
                // view no longer belong to a shown page.
                if (!isAdded()) {
                    return;
                }
                for (Odv stop : ((LineStopsRequest) request).getStops()) {
                    stops.add(stop);
                    adapter.add(stop.getFullNameWithoutPlatform());
                }
                // Set after the rows are added, so this text is visible only when the answer held
                // no stops.
                emptyView.setText(I18n.get("Lines.NoStops"));
            }

            @Override
            public void onContentUpdate(HttpRequest request) {
            }

            @Override
            public void onAborted(HttpRequest request) {
                if (isAdded()) {
                    // Shown only while the page is attached; the list stays empty.
                    emptyView.setText(I18n.get("Lines.StopsNotAvailable"));
                }
            }
        }).start();
        return rootView;
    }
}
