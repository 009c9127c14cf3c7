package com.ixvatro.MdvCompanion.poi;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

/**
 * Rows of the POI filter dialog: each category checked when enabled; a tap on a row is reported
 * with its position. (POI is switched off in this app.)
 */
public class PoiListAdapter extends ArrayAdapter<CompanionPoiItem> {

    /** Receives the position of a tapped row. */
    public interface PoiListAdapterListener {
        void onRowclicked(int which);
    }

    private PoiListAdapterListener clickListener;

    /** layoutRes: a row whose root is a CheckedTextView (poi_item_layout). */
    public PoiListAdapter(Context context, int layoutRes) {
        super(context, layoutRes);
    }

    public void setClickListener(PoiListAdapterListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        CheckedTextView row = (CheckedTextView) super.getView(position, convertView, parent);
        row.setChecked(getItem(position).isEnabled());
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onRowclicked(position);
                }
            }
        });
        return row;
    }
}
