/*
 * Fills the sidebar's rows from its SidebarMenuItem entries: getView reuses a recycled row or
 * inflates sidebar_item, then sets that item's icon and title.
 */
package com.ixvatro.MdvCompanion.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.R;

/**
 * The sidebar's rows: icon and title of each item, in the order added.
 */
public class SidebarAdapter extends ArrayAdapter<SidebarMenuItem> {

    public SidebarAdapter(Context context) {
        super(context, R.layout.sidebar_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused, so any row handed back must come from sidebar_item, or the id
        // lookups below find nothing.
        View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.sidebar_item, parent, false);
        SidebarMenuItem item = getItem(position);
        ((ImageView) row.findViewById(R.id.sidebar_item_icon)).setImageResource(item.getIcon());
        ((TextView) row.findViewById(R.id.sidebar_item_title)).setText(item.getTitle());
        return row;
    }
}
