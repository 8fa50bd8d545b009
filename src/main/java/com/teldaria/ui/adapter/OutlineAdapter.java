/*
 * Renders a flat list of OutlineElement nodes as an indented tree: each row gets a per-level
 * indent, an expand or collapse icon and, for group nodes, an online/total device count. Selection
 * lives in static fields, so all instances share it. persistSelection pushes the selected
 * element's user id into DeviceUtils.selectedUserId and the stored session user, and getView calls it
 * to decide which row is highlighted. Expansion state is only read from each element and never
 * changed here.
 */
package com.teldaria.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldaria.R;
import com.teldaria.bean.OutlineElement;
import com.teldaria.model.User;
import com.teldaria.util.DeviceUtils;
import com.teldaria.config.account.SessionStore;

import java.util.List;

public class OutlineAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<OutlineElement> items;

    private Bitmap expandIcon;
    private Bitmap collapseIcon;

    /**
     * Static, so the selection outlives any one adapter and every instance sees it; set it through
     * setSelectedItem so the list redraws.
     */
    private static OutlineElement selectedItem = null;
    private static String selectedId = null;

    public OutlineAdapter(Context context, int layoutResId, List<OutlineElement> items) {
        inflater = LayoutInflater.from(context);
        this.items = items;
        expandIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.tree_ec);
        collapseIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.tree_ex);
    }

    public OutlineElement getSelectedItem() {
        return selectedItem;
    }

    /**
     * Triggers a redraw so the highlight moves to the rows of the new selection.
     */
    public void setSelectedItem(OutlineElement selectedItem) {
        OutlineAdapter.selectedItem = selectedItem;
        notifyDataSetChanged();
    }

    public void setSelectedId(String selectedId) {
        OutlineAdapter.selectedId = selectedId;
    }

    public String getSelectedId() {
        return selectedId;
    }

    /**
     * Forgets the selection when a session ends, so the next account's lists start from its own
     * root.
     */
    public static void clearSelection() {
        selectedItem = null;
        selectedId = null;
        DeviceUtils.selectedUserId = -1;
    }

    /**
     * Returns the selected element's user id, or -1 when nothing is selected, after writing that
     * value to DeviceUtils.selectedUserId. With a selection it also loads the session user, sets its
     * userId and saves it back, so every call writes the session store.
     */
    public int persistSelection() {
        int selectedId = -1;
        if (selectedItem != null) {
            DeviceUtils.selectedUserId = selectedItem.getUserId();
            User user = SessionStore.loadUser();
            user.userId = selectedItem.getUserId();
            SessionStore.saveUser(user);
            selectedId = selectedItem.getUserId();
        } else {
            DeviceUtils.selectedUserId = -1;
        }
        return selectedId;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint({ "ResourceAsColor", "InflateParams" })
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.outline, null);
            holder = new ViewHolder();
            holder.labelView = (TextView) convertView.findViewById(R.id.text);
            holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        OutlineElement element = items.get(position);
        int level = element.getLevel();
        // The indent grows by 25 px per level, starting at 25: level 0 gets 25 and level 2 gets
        // 75. Right padding is cleared and top and bottom are kept.
        holder.iconView.setPadding((level + 1) * 25, holder.iconView.getPaddingTop(), 0, holder.iconView.getPaddingBottom());
        // 分组行下的子行是否显示状态，在线设备与设备总数
        if (element.getPathMaps() != null) {
            // Group nodes carry a PathMap with device counts, and the label reads
            // title(online/total), so 4 of 10 online shows "Title(4/10)".
            String deviceAccount = element.getPathMaps().getString("AllDeviceCount");
            String onlineDevice = element.getPathMaps().getString("DeviceCount");
            holder.labelView.setText(element.getTitle() + "(" + onlineDevice + "/" + deviceAccount + ")");
        } else {
            // 没有分组,只有一个最外层的名称
            holder.labelView.setText(element.getTitle());
        }
        // A row is highlighted when its user id matches the selection's. With no selection
        // persistSelection returns -1, so only an element whose user id is -1 would match. Each
        // call here also rewrites the session user.
        if (element.getUserId() == persistSelection()) {
            Log.e(">>>>>>>", element.getUserId() + "---" + persistSelection());
            convertView.setBackgroundResource(R.color.color_666666);// 选中时
        } else {
            convertView.setBackgroundResource(R.color.color_eeeeee);
        }

        // Nodes with children show expandIcon when collapsed and collapseIcon when expanded.
        // Leaves set the icon view to INVISIBLE rather than GONE, so it still takes its space and
        // the label lines up with its siblings.
        if (element.hasChild() && !element.isExpanded()) {
            holder.iconView.setImageBitmap(expandIcon);
            holder.iconView.setVisibility(View.VISIBLE);
        } else if (element.hasChild() && element.isExpanded()) {
            holder.iconView.setImageBitmap(collapseIcon);
            holder.iconView.setVisibility(View.VISIBLE);
        } else if (!element.hasChild()) {
            holder.iconView.setImageBitmap(expandIcon);
            holder.iconView.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    class ViewHolder {
        TextView labelView;
        ImageView iconView;
    }
}
