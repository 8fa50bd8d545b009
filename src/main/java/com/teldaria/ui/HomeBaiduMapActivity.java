/*
 * Shows the logged-in user's vehicles as rotated, status-coloured markers on a Baidu map and keeps
 * them current by polling. initData requests the monitor list, and its callback fills the
 * inherited list and posts to uiHandler. The handler redraws the markers, centres the map on the
 * last vehicle, reopens the selected vehicle and schedules the next poll through refreshRunnable.
 * The prev and next buttons step through vehicles by list position, and a mode button switches
 * between the vehicle view and the device's own location after a GPS check. Marker popups open
 * other screens carrying markInfo, and leaving returns result 101; onStop cancels requests and
 * polls, and onResume starts them again.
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
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.MyLocationConfiguration;
import com.teldaria.TeldariaApplicaiton;
import com.teldaria.R;
import com.teldaria.config.account.SessionStore;
import com.teldaria.model.User;
import com.teldaria.network.DataRequest;
import com.teldaria.network.PathMap;
import com.teldaria.network.ResponseCallback;
import com.teldaria.util.DensityUtils;
import com.teldaria.util.PrefsHelper;
import com.teldaria.widget.AlertDialog;
import com.lidroid.xutils.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeBaiduMapActivity extends BaiduMapBaseActivity implements
        View.OnClickListener {
	/**
	 * Message codes sent to uiHandler by the initData callback; each one ends with
	 * scheduleRefresh, so both success and failure keep the polling loop going.
	 */
	public static final int GET_MONITOR_LIST_SUCC    = 0;
	public static final int GET_MONITOR_LIST_FAIL    = 1;
	private RelativeLayout 									rootLayout;
	private View 											titleView;
	private ImageView 										backButton;
	private TextView 										titleText;
	private ImageView 										trafficButton;
	private ImageView 										moreButton;
	private ImageView 										prevButton;
	private ImageView 										nextButton;
	private ImageView 										locationModeButton;
	private int   											locationMode = 2; // 1:我的位置 2:车辆位置
	/**
	 * Maps a 0-based position in the last successful response to that vehicle's id; the prev and
	 * next buttons index it with currentIndex - 1.
	 */
	private Map<Integer, Integer>                           idIndexMap = new HashMap<Integer, Integer>();
	private int 											currentIndex = 1; // 当前显示的序号（从1开始）
	/**
	 * Coordinates of the last vehicle in the latest response, used as the map centre for the
	 * vehicle view; they stay 0 until a list arrives.
	 */
	double 													lastLatitude = 0;
	double 													lastLongitude = 0;
	DataRequest                                             httpRequest = null;
	List<PathMap> pathMaps = new ArrayList<PathMap>();
	/**
	 * Created on the activity's thread, so network callbacks can hand results to it and the map is
	 * touched only from this thread.
	 */
	@SuppressLint("HandlerLeak")
	Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
				// Every marker is rebuilt from scratch, so vehicles missing from this response
				// disappear from the map.
				case GET_MONITOR_LIST_SUCC: {
					pathMaps = (List<PathMap>) message.obj;
					thisOperation = 1;
					idIndexMap.clear();
					if (bMap != null)
						bMap.clear();
					int i = 0;
					for (PathMap tempPathMap : pathMaps) {
						double lat_temp = Double.parseDouble(tempPathMap.getString("baiduLat"));
						double lng_temp = Double.parseDouble(tempPathMap.getString("baiduLng"));
						Bundle data = new Bundle();
						data.putSerializable("data", tempPathMap);
						String moveState_temp = tempPathMap.getString("status");
						// The course is negated before it is passed as the marker rotation, so 90
						// becomes -90f.
						double anger_temp = tempPathMap.getDouble("course");
						// A status other than Move, Stop or Offline, or an empty one, adds no
						// marker, but the vehicle still gets a position in idIndexMap.
						if (!TextUtils.isEmpty(moveState_temp)) {
							if (moveState_temp.equals("Move")) {
								bAddOverlay(lat_temp, lng_temp, R.drawable.car_green, -(float) anger_temp, data);
							} else if (moveState_temp.equals("Stop")) {
								bAddOverlay(lat_temp, lng_temp, R.drawable.car_blue, -(float) anger_temp, data);
							} else if (moveState_temp.equals("Offline")) {
								bAddOverlay(lat_temp, lng_temp, R.drawable.car_gray, -(float) anger_temp, data);
							}
						}
						idIndexMap.put(i, tempPathMap.getInt("id"));
						lastLatitude = lat_temp;
						lastLongitude = lng_temp;
						i++;
					}
					// Centres on the last vehicle at zoom 15; an empty response would leave the
					// previous coordinates.
					locationLLLocation(lastLatitude, lastLongitude, 15.0f);
					// Reopens the popup for the chosen vehicle after every refresh, because the
					// rebuilt markers replace the old ones.
					if (selectedId != 0) {
						getPathMapInfo(selectedId);
					}
				}
					break;
				case GET_MONITOR_LIST_FAIL:
					Toast.makeText(HomeBaiduMapActivity.this, R.string.text_no_data, Toast.LENGTH_SHORT).show();
					idIndexMap.clear();
					if (bMap != null)
						bMap.clear();
					break;
			}
			scheduleRefresh();
		}
	};

	private Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			initData();
		}
	};

	/**
	 * Id of the vehicle whose popup is shown, where 0 means none; it is set from the "ID" intent
	 * extra or by getPathMapInfo.
	 */
	private int selectedId = 0;

	/**
	 * 切换至我的位置
	 */
	private void followMyLocation() {
		// Switches to the device's own position at zoom 19, closer than the zoom 15 used for
		// vehicles.
		locationModeButton.setBackgroundResource(R.drawable.bg_monitor_by_device);
		locationMode = 1;
		locationLLLocation(latitudePosition, longitudePosition, 19.0f);
		// 设置定位的模式
		bMap.setMyLocationConfigeration(new MyLocationConfiguration(
										MyLocationConfiguration.LocationMode.NORMAL, true, null));
	}

	private void checkGpsAndLocate(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			// From M onwards, a disabled GPS provider shows the dialog with type 0 instead of
			// moving the map.
			boolean isGpsProvider = lm.isProviderEnabled(LocationManager.GPS_PROVIDER); // gps是否打开定位
			LogUtils.i("检查GPS位置是否打开 : " + isGpsProvider);
			if (!isGpsProvider) {
				showLocErrorDialog(context, 0);
			} else {
				followMyLocation();
			}
		} else {
			// On releases before M this branch goes straight to followMyLocation, with no provider
			// check.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				showLocErrorDialog(context, 1);
			} else {
				followMyLocation();
			}
		}
	}

	private void scheduleRefresh() {
		int interval;
		// The interval is stored as a number followed by a localised unit. The default of 10 plus
		// the seconds unit gives 10 * 1000 = 10000 ms, and 5 plus the minutes unit gives 300000
		// ms. A string with neither unit posts nothing, and a non-numeric prefix throws
		// NumberFormatException.
		String intervalStr = PrefsHelper.getString(this, "_KEY_MONITOR_REFRESH_TIMESPACE", "10" + getString(R.string.text_time_unit_second));
		if (intervalStr.contains(getString(R.string.text_time_unit_second))) {
			interval = Integer.valueOf(intervalStr.substring(0, intervalStr.indexOf(getString(R.string.text_time_unit_second))));
			uiHandler.postDelayed(refreshRunnable, interval * 1000);
		} else if (intervalStr.contains(getString(R.string.text_time_unit_min))) {
			interval = Integer.valueOf(intervalStr.substring(0, intervalStr.indexOf(getString(R.string.text_time_unit_min))));
			uiHandler.postDelayed(refreshRunnable, interval * 60 * 1000);
		}
	}

    /**
     * 启动定位
     */
    @SuppressLint("NewApi")
	private void initMapLocation() {
        Intent mIntent = getIntent();
        if (mIntent != null) {
            // A non-numeric "ID" extra makes Integer.valueOf throw here, before the map is set up.
            if (! TextUtils.isEmpty(mIntent.getStringExtra("ID"))) {
                selectedId = Integer.valueOf(mIntent.getStringExtra("ID"));
            }
        }
        initLocationBmap();
        bMapView.setActivated(true);
        bMap.setMyLocationEnabled(true);
        mLocationClient.start();
    }

    private void initTitleBar() {
        titleView.setVisibility(View.VISIBLE);
        backButton.setImageResource(R.drawable.icon_hands);
        backButton.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View arg0) {
    			// The back icon returns result 101 with the selected marker's info, the same
    			// result the hardware back key gives in onKeyDown.
    			Intent intent = new Intent();
    			intent.putExtra("markInfo", getMarkeExtraInfo());
    			HomeBaiduMapActivity.this.setResult(101, intent);
    			finish();
    		}
    	});
        titleText.setText(R.string.text_car_monitoring);
    }

	/***
	 * 
	 * 根据ID，定位并显示该车辆的相关数据．
	 * 
	 * @param id
	 */
	public void getPathMapInfo(int id) {
		try {
			// Searches the inherited list, which onSuccess fills with the same items the handler
			// draws. It centres the map on the match at zoom 15, opens its popup and remembers the
			// id; a bad coordinate string is caught and printed.
			if (list.size() > 0) {
				for (PathMap tempPathMap : list) {
					if (id == tempPathMap.getInt("id")) {
						double lat_temp = Double.parseDouble(tempPathMap
								.getString("baiduLat"));
						double lng_temp = Double.parseDouble(tempPathMap
								.getString("baiduLng"));
						locationLLLocation(lat_temp, lng_temp, 15.0f);
						showInfoPopup(tempPathMap, 1);
						selectedId = id;
					}
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	public void initData() {
		// Each call makes a new DataRequest with the stored user's id and token. The tag
		// "HomeBMapActivity" must stay equal to the one onStop passes to cancelAll, or stopped
		// requests will not be cancelled.
		httpRequest = new DataRequest();
		PathMap tempPathMap = new PathMap();
		User loginUser = SessionStore.loadUser();
		tempPathMap.put("UserID", loginUser.userId);
		tempPathMap.put("Token", loginUser.token);
		ResponseCallback callback = new ResponseCallback() {
			@Override
			public void onSuccess(PathMap response) {
				LogUtils.e("请求成功");
				// The old list is cleared before the empty check, so an empty or missing "Item"
				// list reaches the handler as a failed load: the map is emptied and polling goes on.
				list.clear();
				List<PathMap> temp = response.getList("Item", PathMap.class);
				if (temp == null || temp.size() == 0) {
					uiHandler.sendEmptyMessage(GET_MONITOR_LIST_FAIL);
					return;
				}
				list.addAll(temp);
				Message message = new Message();
				message.what = GET_MONITOR_LIST_SUCC;
				message.obj = temp;
				uiHandler.sendMessage(message);
			}

			@Override
			public void onError(PathMap response) {
				uiHandler.sendEmptyMessage(GET_MONITOR_LIST_FAIL);
			}
		};
		httpRequest.getMonitor(tempPathMap, callback, "HomeBMapActivity", this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.img_traffic:
				boolean isTrafficEnabled = toggleTrafficEnabled();
				trafficButton.setSelected(isTrafficEnabled);
				break;
			case R.id.img_more2:
				boolean showTypeToggle = toggleShowType();
				moreButton.setSelected(showTypeToggle);
				break;
			case R.id.map_btnleft:
				// currentIndex is 1-based and wraps around. With 3 vehicles at index 1, prev moves
				// to 3 and shows map key 2; next from 3 moves back to 1 and shows key 0. An index
				// left past the end by a refresh with fewer vehicles counts as the end.
				if (idIndexMap.size() > 0) {
					if (currentIndex == 1 || currentIndex > idIndexMap.size()) {
						currentIndex = idIndexMap.size();
					} else {
						currentIndex = currentIndex - 1;
					}
					getPathMapInfo(idIndexMap.get(currentIndex - 1));
				}
				break;
			case R.id.map_btnright:
				if (idIndexMap.size() > 0) {
					if (currentIndex >= idIndexMap.size()) {
						currentIndex = 1;
					} else {
						currentIndex = currentIndex + 1;
					}
					getPathMapInfo(idIndexMap.get(currentIndex - 1));
				}
				break;
			case R.id.show_monitor_list_device:
				// In mode 1 (own location) the button returns to the vehicle view at the last
				// vehicle. In mode 2 it first runs the GPS check, and locationMode becomes 1 only
				// when followMyLocation runs.
				if (1 == locationMode) {
					locationModeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_monitor_by_position));
					locationMode = 2;
					locationLLLocation(lastLatitude, lastLongitude, 15.0f);
				} else if (2 == locationMode) {
					Toast.makeText(this, R.string.start_location, Toast.LENGTH_LONG).show();
					checkGpsAndLocate(this);
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fragment_home);
		rootLayout = (RelativeLayout) findViewById(R.id.root_map);
		titleView = findViewById(R.id.car_title);
		backButton = (ImageView) findViewById(R.id.imag_title_left);
		titleText = (TextView) findViewById(R.id.text_title_center);
		trafficButton = (ImageView) findViewById(R.id.img_traffic);
		moreButton = (ImageView) findViewById(R.id.img_more2);
		prevButton = (ImageView) findViewById(R.id.map_btnleft);
		nextButton = (ImageView) findViewById(R.id.map_btnright);
		locationModeButton = (ImageView) findViewById(R.id.show_monitor_list_device);
		
		trafficButton.setOnClickListener(this);
		moreButton.setOnClickListener(this);
		prevButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		locationModeButton.setOnClickListener(this);

		// 添加地图
		rootMapAddView(rootLayout);
		RelativeLayout.LayoutParams moreBtnLayoutParams = (RelativeLayout.LayoutParams) moreButton.getLayoutParams();
		// Halves the layout's top margin and adds 48dp converted to pixels by DensityUtils,
		// pushing the button down below the title bar made visible in initTitleBar.
		moreBtnLayoutParams.setMargins(moreBtnLayoutParams.leftMargin, (moreBtnLayoutParams.topMargin / 2) + DensityUtils.dpToPx(HomeBaiduMapActivity.this, 48.0f), moreBtnLayoutParams.rightMargin, moreBtnLayoutParams.bottomMargin);
		moreButton.setLayoutParams(moreBtnLayoutParams);
		initTitleBar();
		initMapLocation();
		// Starts the first poll; each later poll is chained from the handler through
		// scheduleRefresh.
		initData();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (uiHandler != null) {
			// Removes any pending poll so refreshRunnable cannot start a request after the
			// activity is gone.
			uiHandler.removeCallbacks(refreshRunnable);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			intent.putExtra("markInfo", getMarkeExtraInfo());
			HomeBaiduMapActivity.this.setResult(101, intent);
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		initData();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Cancels in-flight list requests by their tag and drops the pending poll, so nothing
		// polls while hidden. onResume restarts the loop by calling initData.
		TeldariaApplicaiton.getInstance().cancelAll("HomeBMapActivity");
		if (uiHandler != null) {
			uiHandler.removeCallbacks(refreshRunnable);
		}
	}

	/**
	 * 子类重写方法，显示车辆信息页面
	 */
	@Override
	public void popupCarInfo() {
		// Each popup override calls the base handler first, then opens its screen with the
		// selected marker's info as the "markInfo" extra.
		super.popupCarInfo();
		Intent intent = new Intent(HomeBaiduMapActivity.this,
				CarInfoActivity.class);
		Log.e(">>>>>>>>popupCarInfo", "" + getMarkeExtraInfo());
		intent.putExtra("markInfo", getMarkeExtraInfo());
		startActivity(intent);
	}
	
	/**
	 * 子类重写方法，显示历史轨迹
	 */
	@Override
	public void popupHistory() {
		super.popupHistory();
		Intent intent = new Intent(this, HistoryTrajectoryBmapActivity.class);
		Log.e(">>>>>>>>popupHistory", "" + getMarkeExtraInfo());
		intent.putExtra("markInfo", getMarkeExtraInfo());
		startActivity(intent);
	}
	
	/**
	 * 子类重写方法，进入报警设置页面
	 */
	@Override
	public void popupSetting() {
		super.popupSetting();
		Intent intent = new Intent(HomeBaiduMapActivity.this, CarAlarmSettingActivity.class);
		Log.e(">>>>>>>>popupSetting", "" + getMarkeExtraInfo());
		intent.putExtra("markInfo", getMarkeExtraInfo());
		startActivity(intent);
	}
	
	/**
	 * 子类重写方法，显示实时追踪页面
	 */
	@Override
	public void popupTracking() {
		super.popupTracking();
		Intent intent = new Intent(HomeBaiduMapActivity.this, TrackingBmapActivity.class);
		Log.e(">>>>>>>>popupTracking", "" + getMarkeExtraInfo());
		intent.putExtra("markInfo", getMarkeExtraInfo());
		startActivity(intent);
	}
	/**  
	 * 显示不能定位对话框 
	 * @param type 0:打开GPS设置 1:打开应用详情设置 
	 */
	public void showLocErrorDialog(final Context context, final int type) {
		// Type 0 shows the GPS prompt and opens location source settings; any other type shows the
		// location prompt and opens this app's details settings. Choosing "later" still switches
		// to the device's position through followMyLocation.
		AlertDialog dialog = new AlertDialog(context).build().setTitle(
				type == 0 ? getString(R.string.open_gps_tip)
						: getString(R.string.open_location)).setMessage(
				type == 0 ? getString(R.string.gps_local_msg)
						: getString(R.string.open_location_msg)).setPositiveButton(
				getString(R.string.later), new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						followMyLocation();
					}
				}).setNegativeButton(getString(R.string.go_settings),
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent intent = new Intent();
								if (type == 0) {
									intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								} else {
									intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
								}
								// The context passed in may not be an activity, so the settings
								// screen is started in a new task.
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								try {
									HomeBaiduMapActivity.this
											.startActivity(intent);
								} catch (ActivityNotFoundException ignored) {
									// if no GPS Setting activity can be found.
									intent.setAction(Settings.ACTION_SETTINGS);
									try {
										HomeBaiduMapActivity.this
												.startActivity(intent);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						});
		dialog.show();
	}
}
