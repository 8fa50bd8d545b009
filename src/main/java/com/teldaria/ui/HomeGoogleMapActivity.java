/*
 * Shows the user's monitored vehicles as markers on a Google map and keeps them current by
 * polling. initData posts a request carrying the stored user ID and token. Its callback fills
 * pathMaps and signals dataHandler, which redraws every marker, records each marker's order-to-id
 * mapping in indexToIdMap and, in mode 2, centres on the last vehicle and reopens the selected
 * one's popup. Every handled result posts refreshRunnable again, so the poll repeats until onStop
 * or onDestroy clear refreshEnabled and remove the pending callback. The arrow buttons cycle
 * through vehicles by index, and the back key or the title image return the marker info with
 * result code 101.
 */
package com.teldaria.ui;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teldaria.TeldariaApplicaiton;
import com.teldaria.R;
import com.teldaria.config.account.SessionStore;
import com.teldaria.model.User;
import com.teldaria.network.PathMap;
import com.teldaria.network.DataRequest;
import com.teldaria.network.ResponseCallback;
import com.teldaria.util.DensityUtils;
import com.teldaria.util.PrefsHelper;
import com.teldaria.widget.AlertDialog;
import com.google.android.gms.maps.model.Marker;
import com.lidroid.xutils.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeGoogleMapActivity extends GoogleMapBaseActivity implements
		View.OnClickListener {
	/**
	 * Tag attached to every request sent by initData; onStop cancels all requests carrying it
	 * through the application instance.
	 */
	private static String requestTag = "HomeGoogleMapActivity";

	// 地图根布局
	private RelativeLayout mapRootLayout;

	/* ****************************** 右上角文本框 ****************************** */
	private View carTitleBar;
	private ImageView titleLeftImage;
	private TextView titleCenterText;

	/* ****************************** 底部按钮 ******************************** */
	private ImageView trafficImage;
	private ImageView moreImage;
	private ImageView mapLeftButton;
	private ImageView mapRightButton;
	private ImageView deviceListButton;

	// 通过位置跟踪的。
	private int locationMode = 2;

	private DataRequest httpRequest; // 网络异步http请求

	public static final int GET_MONITOR_LIST_SUCC = 0; // 网络请求结果Msg标志位，成功
	public static final int GET_MONITOR_LIST_FAIL = 1; // 网络请求结果Msg标志位，失败

	/**
	 * Vehicle records from the latest successful response. onSuccess replaces the contents and
	 * dataHandler reads them, keeping the first record's JSON as markerExtraInfo.
	 */
	private List<PathMap> pathMaps = new ArrayList<PathMap>();
	/**
	 * Maps the zero-based order in which vehicles were drawn to each vehicle's id. It is rebuilt
	 * on every successful refresh and emptied on failure, so the arrow buttons only step through
	 * the latest list.
	 */
	private Map<Integer, Integer> indexToIdMap = new HashMap<Integer, Integer>();
	/**
	 * One-based position used by the arrow buttons; lookups into indexToIdMap use currentIndex -
	 * 1.
	 */
	private int currentIndex = 1;

	/**
	 * Position of the last vehicle in pathMaps, updated on each redraw; mode 2 centres the map
	 * here. Both stay 0.0 until the first successful refresh.
	 */
	double lastLatitude = 0.0D;
	double lastLongitude = 0.0D;

	/* *************************** 刷新监控车辆信息，计时器相关 **************************** */
	Handler dataHandler = new Handler() {
		// Runs on the thread that created the handler, so map and marker changes happen there.
		// Both outcomes end by scheduling the next refresh.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_MONITOR_LIST_SUCC:
				thisOperation = 1;
				indexToIdMap.clear();
				// Markers are redrawn from scratch on each refresh. The markers list is cleared
				// along with the map so that getPathMapInfo only searches the current markers.
				if (mGoogleMap != null) {
					mGoogleMap.clear();
					markers.clear();
				}

				// pathMaps is non-empty here, because onSuccess sends this message only for a
				// non-empty list.
				markerExtraInfo = pathMaps.get(0).json();

				int index = 0;
				// 添加叠加层图标
				for (PathMap map : pathMaps) {
					// 纬度
					double latitude = Double.parseDouble(map.getString("oLat"));
					// 经度
					double longitude = Double.parseDouble(map.getString("oLng"));
					// 状态
					String status = map.getString("status");

					double course = map.getDouble("course");
					// Status picks the icon: Arrears and Offline are gray, Move is green, and Stop
					// or an empty status is blue. Any other non-empty status adds no marker, but
					// its id is still recorded below.
					if (!TextUtils.isEmpty(status)) {
						if (status.equals("Arrears")) {
							bAddOverlay(latitude, longitude,
									R.drawable.car_gray, map, (float) course);
						} else if (status.equals("Move")) {
							bAddOverlay(latitude, longitude,
									R.drawable.car_green, map, (float) course);
						} else if (status.equals("Stop")) {
							bAddOverlay(latitude, longitude,
									R.drawable.car_blue, map, (float) course);
						} else if (status.equals("Offline")) {
							bAddOverlay(latitude, longitude,
									R.drawable.car_gray, map, (float) course);
						}
					} else {
						bAddOverlay(latitude, longitude, R.drawable.car_blue,
								map, (float)course);
					}

					// The key is the loop counter, so for three vehicles the ids land under 0, 1
					// and 2 in response order.
					indexToIdMap.put(index, map.getInt("id"));

					index++;
					lastLatitude = latitude;
					lastLongitude = longitude;
				}
				// A shorter list than the last one brings the arrow position back onto it.
				if (currentIndex > indexToIdMap.size()) {
					currentIndex = indexToIdMap.size();
				}

				// In mode 2 showLocation gets the last vehicle's position with 10.0F. If a vehicle
				// was chosen by the launching intent or the arrow buttons, its popup is opened
				// again over the freshly drawn markers.
				if (locationMode == 2) {
					showLocation(lastLatitude, lastLongitude, 10.0F);

					if (selectedPathMapId != 0) {
						getPathMapInfo(selectedPathMapId);
					}
				}
				break;
			case GET_MONITOR_LIST_FAIL:
				Toast.makeText(HomeGoogleMapActivity.this,
						R.string.text_no_data, Toast.LENGTH_SHORT).show();
				indexToIdMap.clear();
				if (mGoogleMap != null) {
					mGoogleMap.clear();
					markers.clear();
				}
				break;
			}
			// Runs after either branch, so each handled response arms the next poll.
			scheduleRefresh();
		}
	};

	/**
	 * Reads an optional ID extra from the launching intent into selectedPathMapId, so the first
	 * refresh opens that vehicle's popup. A non-numeric value throws NumberFormatException from
	 * Integer.valueOf.
	 */
	@SuppressLint("NewApi")
	private void readSelectedDeviceId() {
		Intent intent = getIntent();
		if (intent != null) {
			if (!TextUtils.isEmpty(intent.getStringExtra("ID"))) {
				selectedPathMapId = Integer.valueOf(intent
						.getStringExtra("ID"));
			}
		}
	}

	/* 检查GPS是否打开 */
	private void checkGpsEnabled(Context context) {
		// On API 23 and above, a disabled GPS provider shows the prompt with errorType 0;
		// otherwise the map switches to device mode. Below API 23 it switches straight to device
		// mode.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			LocationManager locationManager = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);
			boolean ok = locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);

			LogUtils.i("检查GPS位置是否打开 : " + ok);
			// 判断GPS模块是否开启，如果没有则提示开启
			if (!ok) {
				showLocErrorDialog(context, 0);
			} else {
				showDeviceLocation();
			}
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				showLocErrorDialog(context, 1);
			} else {
				showDeviceLocation();
			}
		}
	}

	/**
	 * Id of the vehicle whose popup should be shown; 0 means none. It is set from the intent
	 * extra, or by getPathMapInfo when a marker matches.
	 */
	private int selectedPathMapId = 0;

	// 停止刷新显示信息的计时器
	private boolean refreshEnabled = true;
	// 定时器
	private Runnable refreshRunnable = new Runnable() {
		// Fires from postDelayed and only starts a new request while refreshEnabled is set;
		// onResumeFragments sets it, and onStop and onDestroy clear it.
		public void run() {
			// 刷新显示信息
			if (refreshEnabled) {
				initData();
			}
		}
	};

	// 开始定时器
	private void scheduleRefresh() {
		// 取出刷新间隔
		String str_time = PrefsHelper.getString(this,
				"_KEY_MONITOR_REFRESH_TIMESPACE", "10"
						+ getString(R.string.text_time_unit_second));

		// 10秒
		if (str_time.contains(getString(R.string.text_time_unit_second))) {
			// The stored interval is a number followed by the localized seconds or minutes unit,
			// and it defaults to 10 seconds. For 10 plus the seconds unit, the prefix 10 is parsed
			// and the runnable is posted after 10000 ms. For 1 plus the minutes unit it is posted
			// after 60000 ms. A value with neither unit schedules nothing.
			String value = str_time.substring(0,
					str_time.indexOf(getString(R.string.text_time_unit_second)));
			int seconds = Integer.valueOf(value);
			dataHandler.postDelayed(refreshRunnable, seconds * 1000);
		} else if (str_time.contains(getString(R.string.text_time_unit_min))) { // 1分钟
			String value = str_time.substring(0,
					str_time.indexOf(getString(R.string.text_time_unit_min)));
			int minutes = Integer.valueOf(value);
			dataHandler.postDelayed(refreshRunnable, minutes * 60 * 1000);
		}
	}

	/**
	 * Switches to mode 1: it swaps the button background and centres on mLocation when that is
	 * non-null; otherwise the view stays put. Later refreshes in mode 1 redraw the markers but no
	 * longer move the view.
	 */
	private void showDeviceLocation() {
		deviceListButton.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.bg_monitor_by_device));
		locationMode = 1;

		if (mLocation != null) {
			showLocation(mLocation.getLatitude(), mLocation.getLongitude(),
					10.0F);
		}	
	}

	/**
	 * The left title image behaves like the back key in onKeyDown, returning result code 101 with
	 * getMarkeExtraInfo under markInfo.
	 */
	private void initTitleBar() {
		carTitleBar.setVisibility(View.VISIBLE);
		titleLeftImage.setImageResource(R.drawable.icon_hands);
		titleLeftImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra("markInfo", getMarkeExtraInfo());
				setResult(101, data);
				finish();
			}
		});

		titleCenterText.setText(R.string.text_car_monitoring);
	}

	/**
	 * Parses each current marker's snippet as a PathMap and compares its id. On a match it
	 * recentres, opens the info popup and remembers the id. If no marker carries the id, nothing
	 * changes and selectedPathMapId keeps its old value.
	 */
	public void getPathMapInfo(int pathMapId) {
		for (Marker marker : markers) {
			PathMap record = new PathMap(marker.getSnippet());
			if (pathMapId == record.getInt("id")) {
				showLocation(Double.parseDouble(record.getString("oLat")),
						Double.parseDouble(record.getString("oLng")),
						10.0F);
				showInfoPopup(marker);
				selectedPathMapId = pathMapId;
			}

		}
	}

	/**
	 * Builds a new DataRequest on each call, with UserID and Token taken from the stored session
	 * user. Results come back through the callback to dataHandler.
	 */
	public void initData() {
		httpRequest = new DataRequest();
		PathMap body = new PathMap();

		User user = SessionStore.loadUser();
		body.put("UserID", user.userId);
		body.put("Token", user.token);

		ResponseCallback callback = new ResponseCallback() {
			@Override
			public void onSuccess(PathMap map) {
				LogUtils.e("请求成功");
				pathMaps.clear();
				List<PathMap> list = map.getList("Item", PathMap.class);
				// The Item list is copied into pathMaps before the message is sent, so the handler
				// reads a filled list. An empty or absent list is handled as a failure: no data is
				// told, the markers are cleared and the next poll is scheduled.
				if (list != null && list.size() != 0) {
					pathMaps.addAll(list);
					dataHandler.sendEmptyMessage(GET_MONITOR_LIST_SUCC);
				} else {
					dataHandler.sendEmptyMessage(GET_MONITOR_LIST_FAIL);
				}

			}

			@Override
			public void onError(PathMap map) {
				dataHandler.sendEmptyMessage(GET_MONITOR_LIST_FAIL);
			}
		};

		httpRequest.getMonitor(body, callback, requestTag, this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 切换显示普通图、卫星
		case R.id.img_more2:
			toggleShowType();
			break;
		// Steps back, wrapping from position 1 to the last. With three vehicles, presses go 1 to
		// 3, then 2, then 1, and the id stored under the position minus one is shown.
		case R.id.map_btnleft:
			if (indexToIdMap.size() > 0) {
				if (currentIndex == 1) {
					currentIndex = indexToIdMap.size();
				} else {
					currentIndex--;
				}
				getPathMapInfo(indexToIdMap.get(currentIndex - 1));
			}
			break;
		// Steps forward, wrapping from the last position back to 1; for three vehicles, 3 goes to
		// 1.
		case R.id.map_btnright:
			if (indexToIdMap.size() > 0) {
				if (currentIndex == indexToIdMap.size()) {
					currentIndex = 1;
				} else {
					currentIndex++;
				}
				getPathMapInfo(indexToIdMap.get(currentIndex - 1));
			}
			break;
		// Toggles between following vehicles (mode 2) and the device location (mode 1). Entering
		// mode 1 goes through checkGpsEnabled, so a disabled GPS prompts first.
		case R.id.show_monitor_list_device:
			if (1 == locationMode) {
				deviceListButton.setBackgroundDrawable(getResources()
						.getDrawable(R.drawable.bg_monitor_by_position));
				locationMode = 2;
				showLocation(lastLatitude, lastLongitude, 10.0F);
			} else if (2 == locationMode) {
				// 点击设备打开的时候，要先判断一下是否打开
				checkGpsEnabled(deviceListButton.getContext());
			}
			break;
		default:
			break;
		}

	}

	/**
	 * readSelectedDeviceId runs last, after the views, listeners and map are set up, and onCreate
	 * precedes onResumeFragments, so selectedPathMapId is set before the first request.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fragment_home);

		// 地图相关
		mapRootLayout = (RelativeLayout) findViewById(R.id.root_map);

		// 右上角车辆显示隐藏控件
		carTitleBar = findViewById(R.id.car_title);
		titleLeftImage = (ImageView) findViewById(R.id.imag_title_left);
		titleCenterText = (TextView) findViewById(R.id.text_title_center);

		trafficImage = (ImageView) findViewById(R.id.img_traffic);
		moreImage = (ImageView) findViewById(R.id.img_more2);
		mapLeftButton = (ImageView) findViewById(R.id.map_btnleft);
		mapRightButton = (ImageView) findViewById(R.id.map_btnright);
		deviceListButton = (ImageView) findViewById(R.id.show_monitor_list_device);

		trafficImage.setOnClickListener(this);
		moreImage.setOnClickListener(this);
		mapLeftButton.setOnClickListener(this);
		mapRightButton.setOnClickListener(this);
		deviceListButton.setOnClickListener(this);

		addGoogleMapView(mapRootLayout);

		// Sets the more button's top margin to half its old value plus 48dp in pixels; a 20 px
		// margin becomes 10 plus the converted 48dp.
		RelativeLayout.LayoutParams lParam = (RelativeLayout.LayoutParams) moreImage.getLayoutParams();

		lParam.setMargins(lParam.leftMargin, lParam.topMargin / 2
				+ DensityUtils.dpToPx(this, 48.0F), lParam.rightMargin,
				lParam.bottomMargin);
		moreImage.setLayoutParams(lParam);

		initInfoPopu();
		initTitleBar();
		readSelectedDeviceId();
	}

	/**
	 * Clearing the flag and removing the pending runnable stop the polling loop.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		refreshEnabled = false;
		dataHandler.removeCallbacks(refreshRunnable);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns result code 101 with the marker info and is consumed; other keys go to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent data = new Intent();
			data.putExtra("markInfo", getMarkeExtraInfo());
			setResult(101, data);
			finish();
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	/**
	 * Restarts polling whenever the fragments resume: the flag is set again and a request is sent
	 * at once, and its response reschedules the timer.
	 */
	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		refreshEnabled = true;
		initData();
	}

	/**
	 * Besides stopping the loop, cancels the queued requests tagged requestTag through the
	 * application instance.
	 */
	@Override
	public void onStop() {
		super.onStop();
		refreshEnabled = false;
		dataHandler.removeCallbacks(refreshRunnable);
		TeldariaApplicaiton.getInstance().cancelAll(requestTag);
	}

	/**
	 * 显示定位错误对话框
	 */
	public void showLocErrorDialog(Context context, final int errorType) {
		// errorType 0 uses the GPS texts, and its settings button opens the location source
		// screen. Any other value uses the location texts and the app details screen. The later
		// button still switches to device mode.
		new AlertDialog(context)
				.build()
				.setTitle(
						errorType == 0 ? getString(R.string.open_gps_tip)
								: getString(R.string.open_location))
				.setMessage(
						errorType == 0 ? getString(R.string.gps_local_msg)
								: getString(R.string.open_location_msg))
				.setPositiveButton(getString(R.string.later),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								showDeviceLocation();
							}
						})
				.setNegativeButton(getString(R.string.go_settings),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent();
								if (errorType == 0) {
									intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								} else {
									intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
								}
								intent
										.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								// If the chosen settings screen cannot be opened, the same intent
								// is retried with the general settings action; a second failure is
								// only printed.
								try {
									startActivity(intent);
								} catch (ActivityNotFoundException ex) {
									// 如果打开设置界面失败,则跳转系统设置
									intent.setAction(Settings.ACTION_SETTINGS);
									try {
										startActivity(intent);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						}).show();
	}

}
