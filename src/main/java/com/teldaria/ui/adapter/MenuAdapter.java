/*
 * Shows the drawer menu of HomeActivity2, one MenuInfos label per row; the activity handles the
 * taps by row position.
 */
package com.teldaria.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.teldaria.R;
import com.teldaria.bean.MenuInfos;

import java.util.List;

public class MenuAdapter extends ArrayAdapter<MenuInfos> {

    public MenuAdapter(Context context, List<MenuInfos> items) {
        super(context, R.layout.item_list_text, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).getLabel());
        return view;
    }
}
