/*
 * Shows a settings list whose rows pair labels and icons from resource arrays with the current
 * values read from preferences, and sends each row tap, by its position, to a list dialog, a map
 * chooser, a radius input dialog or another screen. onCreate calls initSettingList once:
 * loadSettings must fill defaultValues before the rows are built, and initInputDialog must run
 * before row 8 can be tapped. A tap stores the row index in clickedPosition and the row's value
 * TextView in contentText. The dialog handlers read both later to pick the preference key to write
 * and the row text to update. Choices are saved through PrefsHelper under the string keys below.
 */
package com.teldaria.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.teldaria.OptionLists;
import com.teldaria.R;
import com.teldaria.bean.LabelItem;
import com.teldaria.model.StringCus;
import com.teldaria.ui.adapter.SettingListAdapter;
import com.teldaria.util.DeviceUtils;
import com.teldaria.util.PrefsHelper;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

/**
 * 设置
 * 
 * @ClassName: SettingActivity2
 * 
 */
@SuppressWarnings("deprecation")
public class SettingActivity2 extends MainBaseActivitty implements
		AdapterView.OnItemClickListener {

	/**
	 * Display value of the latest list-dialog choice, set by the list handler after each save.
	 */
	String selectedValue;
	private String[] itemTexts;// 文本标签
	private int[] itemIcons;// 图片标签
	@ViewInject(R.id.setting_list)
	private ListView settingList;

	private List<LabelItem> items;
	private SettingListAdapter adapter;

	private Dialog listDialog;
	private ListView listView;
	private TextView contentText;
	private ListAdapter listAdapter;
	private Dialog inputDialog;

	private EditText radiusEditText;
	private Button radiusCancelButton;
	private Button radiusSureButton;

	/**
	 * Current setting values indexed by row. It has 11 entries, so the row loop needs setting_text
	 * to have no more than 11 labels.
	 */
	private String[] defaultValues;
	/**
	 * Row index of the last tap. The shared list dialog's click handler switches on it, so it must
	 * be set before that dialog is shown.
	 */
	private int clickedPosition = 0;

	private void initSettingList() {

		itemTexts = getResources().getStringArray(R.array.setting_text);
		// Read in parallel with itemTexts by index, so this array must be at least as long.
		itemIcons = getResources().getIntArray(R.array.setting_right_img);
		// Must run before the loop, which reads defaultValues[i] for every row.
		loadSettings();
		items = new ArrayList<LabelItem>();

		for (int i = 0; i < itemTexts.length; i++) {
			LabelItem item = new LabelItem();
			item.setLabel(itemTexts[i]);
			item.setType(itemIcons[i]);
			item.setContent(defaultValues[i]);
			items.add(item);
		}

		if (adapter == null) {
			adapter = new SettingListAdapter(this, items);
			settingList.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}

		settingList.setOnItemClickListener(this);

		// Runs before any row can be tapped, so the dialog handlers that read the OptionLists
		// arrays and mapTypeIndex only run after it.
		OptionLists.loadOptions(this);
		initInputDialog();
	}

	/**
	 * Single-choice dialog between the two map names, preselecting OptionLists.mapTypeIndex.
	 * Picking Google is kept only if checkPlayServices passes. Otherwise Baidu is saved and shown
	 * instead. Example: Google picked without Play services gives "_KEY_MAP" = Baidu, mapTypeIndex
	 * 0, and the row shows Baidu.
	 */
	private void showMapDialog(TextView mapView) {
		int checkedItem = OptionLists.mapTypeIndex;
		new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.text_user_map))
				.setSingleChoiceItems(
						new String[] { getString(R.string.text_baidu_map),
								getString(R.string.text_google_map) },
						checkedItem, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (which == 1) {
									if (DeviceUtils.checkPlayServices(SettingActivity2.this)) {
										PrefsHelper
												.putString(
														context,
														"_KEY_MAP",
														getString(R.string.text_google_map));
										OptionLists.mapTypeIndex = 1;
										mapView.setText(R.string.text_google_map);
									} else {
										PrefsHelper
												.putString(
														context,
														"_KEY_MAP",
														getString(R.string.text_baidu_map));
										OptionLists.mapTypeIndex = 0;
										mapView.setText(R.string.text_baidu_map);
									}
								} else {
									PrefsHelper
											.putString(
													context,
													"_KEY_MAP",
													getString(R.string.text_baidu_map));
									OptionLists.mapTypeIndex = 0;
									mapView.setText(R.string.text_baidu_map);
								}
								// Set after every pick, even when the choice is unchanged, so the
								// map is flagged for update whenever a choice is made.
								PrefsHelper.putBoolean(context,
										"_IS_UPDATE_MAP", true);
								dialog.dismiss();
							}
						}).setNegativeButton(R.string.btn_text_cancel, new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();	
						}
					}).show();
	}

	/**
	 * The dialog and its ListView are created on the first call and reused. The adapter is also
	 * created once, and later calls swap in the new options. The click listener is replaced on
	 * each call and picks its option array from clickedPosition, not from options, so callers must
	 * pass the array that matches the tapped row.
	 */
	private void showListDialog(StringCus[] options, int type,
			TextView valueView) {
		if (listDialog == null) {
			listDialog = new Dialog(context);
			listDialog.setContentView(R.layout.layout_listview);
			listView = (ListView) listDialog.findViewById(R.id.listview);
		}

		switch (type) {
		case 0:
			if (listAdapter == null) {
				listAdapter = new ListAdapter(options, type);
				listView.setAdapter(listAdapter);
			} else {
				listAdapter.setItems(options);
				listAdapter.notifyDataSetChanged();
			}
			break;
		}

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			private StringCus option;

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				switch (clickedPosition) {
				case 0:
					option = OptionLists.refreshIntervals[position];
					PrefsHelper.putString(context,
							"_KEY_MONITOR_REFRESH_TIMESPACE",
							option.value);
					selectedValue = option.value;
					break;
				case 1:
					option = OptionLists.secondaryRefreshIntervals[position];
					PrefsHelper.putString(context,
							"_KEY_STRACK_REFRESH_TIMESPACE",
							option.value);
					selectedValue = option.value;
					break;
				case 3:
					// A map entry tagged 1 is accepted only when Play services are available;
					// anything else falls back to mapTypes[0].
					if (((Integer)OptionLists.mapTypes[position].tag) == 1 && DeviceUtils.checkPlayServices(SettingActivity2.this)) {
						option = OptionLists.mapTypes[1];
					} else {
						option = OptionLists.mapTypes[0];
					} 
					
					PrefsHelper.putString(context,
							"_KEY_MAP", option.value);
					selectedValue = option.value;
					OptionLists.mapTypeIndex = (Integer) option.tag;
					PrefsHelper.putBoolean(context, "_IS_UPDATE_MAP", true);
					break;
				case 5:
					option = OptionLists.trackingDurations[position];
					// Saves the option's integer tag, not its display text, under this key.
					// loadSettings reads it back as an int with a default of 180.
					PrefsHelper.putInt(context,
							"_KEY_STOP_FLAG_FLAG_TIMESPACE",
							(Integer) option.tag);
					selectedValue = option.value;
					break;
				case 7:
					option = OptionLists.pageTypes[position];
					PrefsHelper.putString(context,
							"_KEY_SELECT_HOME_PAGE", option.value);
					selectedValue = option.value;
					break;
				}
				// The tapped row shows the chosen display value right away, without rebuilding the
				// list.
				valueView.setText(option.value);
				listDialog.dismiss();
			}
		});
	}

	/**
	 * Reads each stored setting with a fallback default. The array order must match the row order
	 * in setting_text, because initSettingList pairs them by index. Example: with nothing stored,
	 * row 0 shows 10 followed by the seconds unit string.
	 */
	private String[] loadSettings() {
		String monitorInterval = PrefsHelper.getString(context,
				"_KEY_MONITOR_REFRESH_TIMESPACE",
				10 + getString(R.string.text_time_unit_second));
		String strackRefreshInterval = PrefsHelper.getString(context,
				"_KEY_STRACK_REFRESH_TIMESPACE",
				10 + getString(R.string.text_time_unit_second));
		String fullScreenSetting = PrefsHelper.getString(context,
				"_KEY_FULL_SCREEN_MODEL", "2");
		String mapType = PrefsHelper.getString(context,
				"_KEY_MAP", getString(R.string.text_baidu_map)); // 地图选择
		String trackingMode = PrefsHelper.getString(context,
				"_KEY_PHOTO_LOCK", "2");
		int flagFlagTimespace = PrefsHelper.getInt(context,
				"_KEY_STOP_FLAG_FLAG_TIMESPACE", 180);
		String pointOfInterest = PrefsHelper.getString(context,
				"_KEY_INSTEREST_DOTS", "2");
		String defaultPage = PrefsHelper.getString(context,
				"_KEY_SELECT_HOME_PAGE", getString(R.string.text_monitoring_page));
		String radiusString = PrefsHelper.getString(SettingActivity2.this,
				"_KEY_FENCE_RADIUS", "200");
		// The last two entries are empty, because rows 9 and 10 open other screens and show no
		// value.
		defaultValues = new String[] { monitorInterval, strackRefreshInterval,
				fullScreenSetting, mapType, trackingMode, flagFlagTimespace + "",
				pointOfInterest, defaultPage, radiusString, "", "" };

		return defaultValues;
	}

	/**
	 * Returns whether the dialog may close. Empty input returns true and saves nothing. Values
	 * from 200 to 5000 inclusive are saved. Example: "800" is stored and shown as 800 plus the
	 * metre unit, while "150" shows a toast and returns false, so the dialog stays open.
	 */
	private boolean saveRadius() {
		boolean result = true;
		String radiusString = radiusEditText.getText().toString().trim();
		if (!TextUtils.isEmpty(radiusString)) {
			int radiusValue = Integer.parseInt(radiusString);
			if (radiusValue >= 200 && radiusValue <= 5000) {
				PrefsHelper.putString(context,
						"_KEY_FENCE_RADIUS", radiusString);
				contentText.setText(radiusString
						+ getResources().getString(R.string.text_length_unit_m));
			} else {
				Toast.makeText(SettingActivity2.this,
						getString(R.string.text_radius_of_200_5000_meters),
						Toast.LENGTH_SHORT).show();
				result = false;
			}
		}

		return result;

	}

	/**
	 * Lists an array of StringCus, showing each item's value field. items is replaced by setItems,
	 * and the caller then notifies the adapter.
	 */
	private class ListAdapter extends BaseAdapter {
		StringCus[] items = null;

		public ListAdapter(StringCus[] items, int type) {
			this.items = items;
			this.type = type;
		}

		public void setItems(StringCus[] items) {
			this.items = items;
		}

		int type = 0;

		@Override
		public int getCount() {
			return items.length;
		}

		@Override
		public Object getItem(int position) {
			return items[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses recycled rows through the ViewHolder kept in each view's tag, so findViewById
			// runs only when a row is first inflated.
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getLayoutInflater()
						.inflate(R.layout.item_list, null);
				holder.textView = (TextView) convertView
						.findViewById(R.id.textView1);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			StringCus item = items[position];
			holder.textView.setText(item.value);
			return convertView;
		}

		class ViewHolder {
			TextView textView;
		}
	}

	@Override
	protected int getContentView() {
		return R.layout.activity_setting2;
	}

	@Override
	protected String getDiyTitle() {
		return getResources().getString(R.string.text_title_setting);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initSettingList();
	}

	/**
	 * Left empty, so this screen adds nothing in this hook.
	 */
	@Override
	protected void setConnectChangeReceiver() {

	}

	/**
	 * Records the row and its value TextView before dispatching, because the dialog handlers read
	 * both later. Rows 2, 4 and 6 do nothing on tap.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		clickedPosition = position;
		contentText = (TextView) view.findViewById(R.id.setting_text_content);
		Intent intent;
		switch (position) {
		case 0:// 监控刷新间隔
			showListDialog(OptionLists.refreshIntervals, 0, contentText);
			// The title is set after showListDialog, because the dialog may first be created
			// inside that call.
			listDialog.setTitle(getResources().getString(
					R.string.text_monitor_fresh_space));
			listDialog.show();
			break;
		case 1:// 轨迹刷新间隔
			showListDialog(OptionLists.secondaryRefreshIntervals, 0,
					contentText);
			listDialog.setTitle(getResources().getString(
					R.string.text_run_fresh_space));
			listDialog.show();
			break;
		case 2:// 全屏模式
			break;
		case 3:// 地图选择
			showMapDialog(contentText);

			break;
		case 4:// 拍照锁定
			break;
		case 5:// 停留标志时间
			showListDialog(OptionLists.trackingDurations, 0, contentText);
			listDialog.setTitle(getResources().getString(
					R.string.text_stop_flag_time));
			listDialog.show();
			break;
		case 6:// 兴趣点
			break;
		case 7:// 默认首页
			showListDialog(OptionLists.pageTypes, 0, contentText);
			listDialog.setTitle(getResources().getString(
					R.string.text_select_homepage));
			listDialog.show();
			break;
		// The input is filled from the stored radius, with "200" if none is stored. The confirm
		// listener is set again on each tap, and the dialog closes only when saveRadius accepts
		// the value.
		case 8:// 围栏半径
			String radiusString = PrefsHelper.getString(SettingActivity2.this,
					"_KEY_FENCE_RADIUS", "200");
			radiusEditText.setText(radiusString);
			radiusSureButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (saveRadius()) {
						inputDialog.dismiss();
					}
				}
			});
			inputDialog.show();
			break;
		case 9:// 数据设置
			intent = new Intent(this, ReceiveDataSettingActivity.class);
			startActivity(intent);
			break;
		case 10:// 设置中心地址
			intent = new Intent(this, SetServerActivity.class);
			startActivity(intent);
			break;
		}
	}

	/**
	 * Builds the radius dialog once, with no title. Cancel only dismisses it; the confirm listener
	 * is attached per tap in onItemClick.
	 */
	private void initInputDialog() {
		inputDialog = new Dialog(context);
		inputDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);// 消除标题;
		inputDialog.setContentView(R.layout.layout_input);
		radiusEditText = (EditText) inputDialog
				.findViewById(R.id.radius_editText);
		radiusCancelButton = (Button) inputDialog
				.findViewById(R.id.radius_cancel_btn);
		radiusSureButton = (Button) inputDialog
				.findViewById(R.id.radius_sure_btn);
		radiusCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (inputDialog != null) {
					inputDialog.dismiss();
				}
			}
		});
	}
}
