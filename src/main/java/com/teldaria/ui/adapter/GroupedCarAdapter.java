/*
 * Supplies the rows of an expandable list of vehicle groups. groups holds one PathMap per group
 * header, and children holds, at the same index, the PathMaps of that group's vehicles, so the two
 * lists must stay aligned and have matching sizes. Group rows show the group name with its child
 * count and an expand or collapse indicator, while child rows turn the Status field into an icon
 * and a status text. setChildren swaps in a new child list and asks the list to redraw.
 */
package com.teldaria.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldaria.R;
import com.teldaria.network.PathMap;

import java.util.List;

public class GroupedCarAdapter extends BaseExpandableListAdapter {

	/**
	 * Indexed by group position: entry i lists the vehicles shown under groups.get(i).
	 */
	private List<List<PathMap>> children;
	private List<PathMap> groups;
	private LayoutInflater inflater;
	private int groupLayoutRes;
	private int childLayoutRes;
	private Context context;

	public GroupedCarAdapter(Context context, List<List<PathMap>> children,
			List<PathMap> groups, int groupLayoutRes, int childLayoutRes) {
		this.context = context;
		this.children = children;
		this.groups = groups;
		this.inflater = LayoutInflater.from(context);
		this.groupLayoutRes = groupLayoutRes;
		this.childLayoutRes = childLayoutRes;
	}

	public void setChildren(List<List<PathMap>> children) {
		this.children = children;
		this.notifyDataSetChanged();
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return children.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are only positions within the group, which is why hasStableIds reports false.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is not reused, so no text or icon
		// from an earlier binding can carry over.
		View view = inflater.inflate(childLayoutRes, null);
		ImageView imageView = (ImageView) view.findViewById(R.id.imageView1);
		TextView tv_device_name = (TextView) view
				.findViewById(R.id.tv_device_name);
		TextView tv_carno = (TextView) view.findViewById(R.id.tv_carno);
		TextView tv_status = (TextView) view.findViewById(R.id.tv_status);
		TextView tv_speed = (TextView) view.findViewById(R.id.speed);

		// When the child list, the group entry or the item is missing, the row keeps only its
		// layout defaults instead of throwing.
		if (children == null || children.isEmpty()) {
			return view;
		}
		List<PathMap> childs = children.get(groupPosition);
		if (childs == null || childs.isEmpty()) {
			return view;
		}
		PathMap pathMap = childs.get(childPosition);
		if (pathMap == null) {
			return view;
		}
		String status = pathMap.getString("Status");
		String duration = pathMap.getString("Duration");
		duration = TextUtils.isEmpty(duration) ? " " : duration;
		// tv_speed shows Duration by default, with null or empty shown as a single space; only the
		// Move branch below replaces it with the speed, so Speed 42 reads "42km/h".
		tv_speed.setText( duration);
		// Each known status picks an icon and a label; LoggedOff and Arrears share an icon and
		// differ only in text, and any other status leaves the layout's default icon and label.
		if (status.equals("LoggedOff")) {
			imageView.setBackgroundResource(R.drawable.car_invalid1);
			tv_carno.setText(R.string.not_enabled);
		} else if (status.equals("Arrears")) {
			imageView.setBackgroundResource(R.drawable.car_invalid1);
			tv_carno.setText(R.string.car_owe);
		} else if (status.equals("Offline")) {
			imageView.setBackgroundResource(R.drawable.car_static1);
			tv_carno.setText(R.string.text_car_off_line);
		} else if (status.equals("Stop")) {
			imageView.setBackgroundResource(R.drawable.list_car_blue);
			tv_carno.setText(R.string.car_static);
		} else if (status.equals("Move")) {
			imageView.setBackgroundResource(R.drawable.list_car_move);
			tv_carno.setText(R.string.car_movement);
			tv_speed.setText( pathMap.getString("Speed")
					+ "km/h");
		}
		tv_device_name.setText( pathMap.getString("Name"));
		return view;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return children.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		View view = inflater.inflate(groupLayoutRes, null);
		TextView tv = (TextView) view.findViewById(R.id.textGroup);
		// The header reads as the group name followed by its vehicle count, so a group of 3 shows
		// "Name (3)"; the count comes from getChildrenCount and so follows the current children
		// list.
		tv.setText(groups.get(groupPosition).getString("GroupName")
				+ " ("
				+ getChildrenCount(groupPosition) + ")");
		ImageView imageView1 = (ImageView) view.findViewById(R.id.img);
		// The indicator follows the expanded state passed in by the list, because the header view
		// is rebuilt on every call.
		if (isExpanded) {
			imageView1
					.setBackgroundResource(R.drawable.group_indicator_expand);
		} else {
			imageView1
					.setBackgroundResource(R.drawable.group_indicator_collapse);
		}
		return view;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
