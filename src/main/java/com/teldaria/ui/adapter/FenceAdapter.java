/*
 * Shows a device's geofences from Geofence/GeofenceList, one row each with the fence name and its
 * radius. setFences swaps in a new list and redraws, because the activity replaces its list on
 * every reload.
 */
package com.teldaria.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.teldaria.R;
import com.teldaria.network.PathMap;

import java.util.List;

public class FenceAdapter extends BaseAdapter {

    private Context context;
    /**
     * The list may be null. getCount then reports 0, so getView and getItem are never asked for a
     * row.
     */
    private List<PathMap> fences;

    public FenceAdapter(Context context, List<PathMap> fences) {
        this.context = context;
        this.fences = fences;
    }

    public void setFences(List<PathMap> fences) {
        this.fences = fences;
        // The list view only redraws after this notification, so the new fences appear at once.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return fences == null ? 0 : fences.size();
    }

    @Override
    public Object getItem(int position) {
        // Indexes the list directly, so the position must be below getCount.
        return fences.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the id, so ids are not stable when setFences swaps in a new
        // list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_two_lines, parent, false);
        }
        PathMap fence = fences.get(position);
        ((TextView) convertView.findViewById(R.id.tv_line_title)).setText(fence.getString("_GeofenceName"));
        ((TextView) convertView.findViewById(R.id.tv_line_detail)).setText(context.getString(R.string.fence_radius)
                + ": " + fence.getString("_Radius") + context.getString(R.string.text_length_unit_m));
        return convertView;
    }
}
