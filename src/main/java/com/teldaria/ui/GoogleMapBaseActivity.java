/*
 * Base activity that hosts a map fragment, places device markers whose snippets carry a JSON
 * string of device data, and draws a custom info window for the selected marker. Subclasses call
 * addGoogleMapView first; it starts location updates, inflates the map layout and requests the map
 * asynchronously. Once onMapReady stores the map, bAddOverlay and showLocation begin to work,
 * since both do nothing while the map is null. initInfoPopu must run before any info window is
 * drawn, because the adapter fills its views. A marker click records the marker and its snippet;
 * popup clicks arrive through viewOnClick and either open another activity with that data or fetch
 * a street address by reverse geocoding, while the static thisOperation picks which of three
 * layouts the window shows.
 */
package com.teldaria.ui;

import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teldaria.R;
import com.teldaria.network.HttpClient;
import com.teldaria.network.PathMap;
import com.teldaria.network.ResponseCallback;
import com.teldaria.util.DateUtils;
import com.teldaria.widget.MapWrapperLayout;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 显示地图Activity的基类，用于: 1.统一管理修改地图类型（卫星以及普通地图）. 2.弹出InfoWindow
 * 时的内容显示，设备的名称，速度以及地址，以及其它操作按钮 3.InfoWindow 按钮点击跳转 4.获取手机当前位置信息
 */
public class GoogleMapBaseActivity extends FragmentActivity implements
		LocationListener, MapWrapperLayout.PopupViewClickListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnMyLocationButtonClickListener, OnMapReadyCallback {
	/**
	 * Passed to HttpClient.get as the request tag.
	 */
	private static String TAG = GoogleMapBaseActivity.class.getSimpleName();
	// 1: 状态, 2: 里程, 3: 设备
	protected static int thisOperation = 0;

	/**
	 * Set in addGoogleMapView and given the map in onMapReady; initInfoPopu also registers this
	 * activity on it for popup clicks.
	 */
	private MapWrapperLayout mapWrapperLayout;

	/** 当前Activity管理的Marker集合 */
	protected List<Marker> markers;
	/**
	 * Null until onMapReady runs; bAddOverlay, showLocation and toggleShowType do nothing while it
	 * is null.
	 */
	protected GoogleMap mGoogleMap;
	protected UiSettings mUiSettings;
	/**
	 * toggleShowType decides which way to switch from this field alone and never reads the type
	 * back from the map.
	 */
	private int mapType = GoogleMap.MAP_TYPE_NORMAL; // google地图类型

	/** 当前选中的Marker */
	private Marker selectedMarker = null;
	/** Mark信息的扩展对象 */
	protected String markerExtraInfo;
	protected MapFragment mMapFragment; // google map

	/**
	 * Obtained in addGoogleMapView before getBestProvider uses it, so that order must stay.
	 */
	private LocationManager locationManager;
	/**
	 * Static, so one object is shared by every instance of this class and its subclasses; seeded
	 * from the last known GPS fix, which may be null.
	 */
	protected static Location mLocation;

	/**
	 * One view is reused for every marker's info window and refilled each time getInfoWindow runs.
	 */
	private View infoPopupView; // 弹出的信息提示
	/**
	 * Its visibility gates the tracking, history and setting clicks in infoWindowClick.
	 */
	private LinearLayout functionLayout; // 跟踪，报警设置，历史的集合区

	private TextView tvDeviceName; // 车名字
	private TextView tvDeviceState; // 车状态
	private TextView tvDeviceTime; // 车时间
	private TextView tvDeviceAddr; // 地址
	private TextView tvStandby;
	private TextView tvStandby1;
	private TextView trackingView;
	private TextView historyView;
	private TextView settingView;
	private ImageView carInfoView; // 车信息
	private ImageView viewButton;

	/**
	 * Fallback name shown when the marker data has no deviceName.
	 */
	private String deviceName; // 信息pop显示的时的车名

	public GoogleMapBaseActivity() {
		super();
		// Created here so markers is never null when bAddOverlay adds to it.
		markers = new ArrayList<Marker>();
	}

	/**
	 * 请求Marker位置的地址
	 */
	private void requestAddress(final Marker marker, TextView tv, final PathMap extraInfo, double lat, double lng) {
		// The device's default language code is sent so the geocoder returns the address in that
		// language.
		String language = Locale.getDefault().getLanguage();
		String url = "https://maps.googleapis.com/maps/api/geocode/json?"
				+ "latlng=" + lat + "," + lng + "&language=" + language;
		new HttpClient().requestGeocode(url, new ResponseCallback() {
			@Override
			public void onSuccess(PathMap response) {
				// The address is merged into the marker's own data, so later popups for this
				// marker show it without another request.
				String addr = response.getString("formatted_address");
				extraInfo.put("addr", addr);
				// The snippet is the marker's only data store, so writing the enriched JSON back
				// and refreshing markerExtraInfo keeps the popup and any opened activity in step.
				marker.setSnippet(extraInfo.json());
				markerExtraInfo = marker.getSnippet();
				// Hiding and then showing again makes the map call getInfoWindow once more, which
				// redraws the popup with the new address.
				selectedMarker.hideInfoWindow();
				selectedMarker.showInfoWindow();
			}

			@Override
			public void onError(PathMap error) {
				// runOnUiThread posts the toast onto the main thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(GoogleMapBaseActivity.this, R.string.no_addres, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}, TAG);
	}

	/**
	 * 获取最佳定位方式
	 */
	private String getBestProvider() {
		Criteria criteria = new Criteria(); // 条件对象，即指定条件过滤获取Provider
		criteria.setPowerRequirement(Criteria.POWER_LOW); // 设置耗电量要求（低耗电）
		criteria.setAccuracy(Criteria.ACCURACY_FINE); // 设置精度要求（较高的精度）
		// Passing true limits the choice to enabled providers, so the result is null when none
		// match; addGoogleMapView checks for that.
		return locationManager.getBestProvider(criteria, true);
	
	}

	/**
	 * 当我的位置按钮被点击时触发此方法
	 */
	@Override
	public boolean onMyLocationButtonClick() {
		// Returning false keeps the map's default action of moving the camera to the user's
		// location.
		return false;
	}

	/**
	 * 处理InfoWindow中的点击
	 */
	private void infoWindowClick(int whichButton) {

		// whichButton is a view id from the popup; each branch first checks that its view is not
		// GONE, so taps on parts the current layout hides are ignored.
		switch (whichButton) {
		case R.id.tracking:
			if (functionLayout.getVisibility() != View.GONE) {
				openActivity(TrackingGmapActivity.class);
			}
			break;
		case R.id.history:
			if (functionLayout.getVisibility() != View.GONE) {
				openActivity(HistoryTrajectoryGmapActivity.class);
			}

			break;
		case R.id.setting:
			if (functionLayout.getVisibility() != View.GONE) {
				openActivity(CarAlarmSettingActivity.class);
			}
			break;
		case R.id.car_info:
			if (carInfoView.getVisibility() != View.GONE) {
				openActivity(CarInfoActivity.class);
			}
			break;
		case R.id.tv_device_addr:
			if (tvDeviceAddr.getVisibility() != View.GONE) {
				String addressText = tvDeviceAddr.getText().toString().trim();
				// A lookup starts only while the address line still shows the placeholder the fill
				// methods set; once an address is stored the text differs and taps do nothing.
				if (addressText
						.equals(getString(R.string.get_address))) {
					// oLat and oLng come from the selected marker's data as strings;
					// Double.parseDouble throws unless both parse as numbers.
					PathMap extraInfo = new PathMap(markerExtraInfo);
					double lat = Double
							.parseDouble(extraInfo.getString("oLat"));
					double lng = Double
							.parseDouble(extraInfo.getString("oLng"));
					requestAddress(selectedMarker, null, extraInfo, lat, lng);
				}
			}
			break;
		default:
			break;
	
		}
	}

	private void openActivity(Class<?> clss) {
		Intent intent = new Intent();
		// Passes the selected marker's data as a PathMap extra, or null when markerExtraInfo is
		// still empty.
		intent.putExtra("markInfo", getMarkeExtraInfo());
		intent.setClass(this, clss);
		startActivity(intent);
	}

	protected void addGoogleMapView(ViewGroup viewGroup) {
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		String provider = getBestProvider();
		// Updates are requested only when a provider exists, with at most one update every five
		// seconds and one metre of movement; the last fix is still read from GPS either way.
		if (provider != null) {
			// 设置监听器，自动更新的最小时间为间隔N秒(1秒为1*1000，这样写主要为了方便)或最小位移变化超过N米
			locationManager.requestLocationUpdates(provider, 5 * 1000, 1, this);

		}
		// getLastKnownLocation may return null, and onLocationChanged then fills mLocation.
		mLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		View mapView = getLayoutInflater().inflate(R.layout.basic_demo, null);

		mMapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.google_map);
		mapWrapperLayout = (MapWrapperLayout) mapView.findViewById(R.id.map_relative_layout);
		// The map arrives later in onMapReady; until then mGoogleMap stays null.
		mMapFragment.getMapAsync(this);

		viewGroup.addView(mapView);
	}

	/**
	 * 设置覆盖物
	 * 
	 * @param latitude
	 * @param longitude
	 * @param resId
	 * @param extraInfo
	 * @param rotate
	 */
	protected Marker bAddOverlay(double latitude, double longitude, int resId, PathMap extraInfo, float rotate) {
		// Returns null while the map is not ready, so callers must check the result.
		if (mGoogleMap == null)
			return null;

		MarkerOptions markerOptions = new MarkerOptions()
				.position(new LatLng(latitude, longitude))
				.icon(BitmapDescriptorFactory.fromResource(resId))
				.rotation(rotate);
		Marker marker = mGoogleMap.addMarker(markerOptions);
		// A marker without extra info gets no snippet, and showInfoPopup ignores clicks on it.
		if (extraInfo != null) {
			marker.setSnippet(extraInfo.json());
		}

		// Each call installs a new adapter of the same class, replacing the one before.
		mGoogleMap.setInfoWindowAdapter(new GoogleMapInfoWindowAdapter());

		// Every added marker is kept in markers for subclasses to reach.
		markers.add(marker);
		return marker;
	}

	public String getLocation(Context context) {
		return "";
	}

	/**
	 * 获取当前选中的Marker的信息
	 */
	protected PathMap getMarkeExtraInfo() {
		// Parses the stored JSON afresh on each call, so every caller gets its own map; empty or
		// null text gives null.
		if (!TextUtils.isEmpty(markerExtraInfo)) {
			return new PathMap(markerExtraInfo);
		}
		return null;
	}

	/**
	 * 隐藏info信息窗口
	 */
	protected void hideInfoPopup() {
		// Does nothing until a marker with a snippet has been clicked.
		if (selectedMarker != null)
			selectedMarker.hideInfoWindow();
	}

	/**
	 * 初始化InfoWindow控件
	 */
	protected void initInfoPopu() {
		infoPopupView = getLayoutInflater().inflate(R.layout.layout_mark_info_test, null);
		tvDeviceName = (TextView) infoPopupView.findViewById(R.id.tv_device_name);
		tvDeviceState = (TextView) infoPopupView.findViewById(R.id.tv_device_state);
		tvDeviceTime = (TextView) infoPopupView.findViewById(R.id.tv_device_titme);
		tvDeviceAddr = (TextView) infoPopupView.findViewById(R.id.tv_device_addr);
		tvStandby = (TextView) infoPopupView.findViewById(R.id.tv_standby);
		tvStandby1 = (TextView) infoPopupView.findViewById(R.id.tv_standby1);
		carInfoView = (ImageView) infoPopupView.findViewById(R.id.car_info);
		functionLayout = (LinearLayout) infoPopupView.findViewById(R.id.function_text);
		trackingView = (TextView) infoPopupView.findViewById(R.id.tracking);
		historyView = (TextView) infoPopupView.findViewById(R.id.history);
		settingView = (TextView) infoPopupView.findViewById(R.id.setting);
		viewButton = (ImageView) infoPopupView.findViewById(R.id.view);
		// mapWrapperLayout is set in addGoogleMapView, so that must run before this method.
		mapWrapperLayout.setPopupViewOnClick(this);
	}

	/**
	 * InfoWindow当前是否显示
	 */
	protected boolean isInfoWindow() {
		if (selectedMarker != null) {
			return selectedMarker.isInfoWindowShown();
		}
		return false;
	}

	/**
	 * location change
	 */
	@Override
	public void onLocationChanged(Location location) {
		// Only the coordinates are copied into an existing object; without a last known fix the
		// first update becomes mLocation.
		if (mLocation != null) {
			mLocation.setLatitude(location.getLatitude());
			mLocation.setLongitude(location.getLongitude());
		} else {
			mLocation = new Location(location);
		}

	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		mGoogleMap = googleMap;
		mapWrapperLayout.init(mGoogleMap, this);
		mUiSettings = mGoogleMap.getUiSettings();
		// The built-in location button is hidden while the location dot is turned on below;
		// setMyLocationEnabled needs location permission at run time.
		mUiSettings.setMyLocationButtonEnabled(false);
		mUiSettings.setZoomControlsEnabled(true);
		mUiSettings.setMapToolbarEnabled(false);
		mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		mGoogleMap.setOnMyLocationButtonClickListener(this);
		mGoogleMap.setMyLocationEnabled(true);
		mGoogleMap.setOnMarkerClickListener(this);
	}

	/**
	 * 当地图的Marker点击时触发此方法
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		showInfoPopup(marker);
		// Returning false also keeps the map's default action of centring on the marker and
		// opening its info window.
		return false;
	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the location updates that addGoogleMapView requested.
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	public void setPopupInfoDevName(String devName) {
		// Must be set before the popup is drawn to serve as the fallback name.
		this.deviceName = devName;
	}

	protected void showInfoPopup(Marker marker) {
		// Markers without a snippet carry no device data, so they are not selected and
		// selectedMarker keeps its earlier value.
		if (!TextUtils.isEmpty(marker.getSnippet())) {
			selectedMarker = marker;
			markerExtraInfo = marker.getSnippet();

			marker.showInfoWindow();

		}
	}

	/**
	 * 将地图镜头移动到指定位置
	 * 
	 * @param latitude
	 * @param longitude
	 * @param zoom
	 */
	protected void showLocation(double latitude, double longitude, float zoom) {
		if (mGoogleMap != null) {
			CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 13);
			mGoogleMap.animateCamera(cameraUpdate);
		}
	}

	/**
	 * 切换地图显示类型
	 * 
	 * @return 切换为普通地图时为true
	 */
	protected boolean toggleShowType() {
		// True only when the map is switched to normal; false both for a switch to satellite and
		// while the map is null.
		boolean switchedToNormal = false;
		if (mGoogleMap != null) {
			if (mapType == GoogleMap.MAP_TYPE_SATELLITE) {
				mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				mapType = GoogleMap.MAP_TYPE_NORMAL;
				switchedToNormal = true;
			} else if (mapType == GoogleMap.MAP_TYPE_NORMAL) {
				mGoogleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				mapType = GoogleMap.MAP_TYPE_SATELLITE;
			}
		}
		
		return switchedToNormal;
	}

	/**
	 * google map infowindow
	 * 
	 */
	class GoogleMapInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

		@Override
		public View getInfoContents(Marker marker) {
			// Not used while getInfoWindow returns a view, because the map asks for contents only
			// when the whole window is null.
			return null;
		}

		// InfoWindow数据加载
		@Override
		public View getInfoWindow(Marker marker) {
			// Any thisOperation value outside 1 to 3 skips filling, so the popup keeps whatever
			// the last fill wrote.
			PathMap extraInfo = new PathMap(marker.getSnippet());
			if (thisOperation == 1) {
				fillStatusInfo(extraInfo);
			} else if (thisOperation == 2) {
				fillMileageInfo(extraInfo);
			} else if (thisOperation == 3) {
				fillDeviceInfo(extraInfo);
			}
			// The same infoPopupView is returned for every marker, so its content reflects only
			// the marker drawn last.
			mapWrapperLayout.setMarkerInfoWindow(marker, infoPopupView);
			return infoPopupView;
		}

	}

	/**
	 * Device layout: unlike the status layout it leaves the function buttons and car info icon as
	 * the last fill set them, so whether their taps work depends on what was shown before.
	 */
	private void fillDeviceInfo(PathMap extraInfo) {
		tvDeviceName.setVisibility(View.VISIBLE);
		tvDeviceState.setVisibility(View.VISIBLE);
		tvDeviceTime.setVisibility(View.VISIBLE);
		tvDeviceAddr.setVisibility(View.VISIBLE);
		String name = extraInfo.getString("deviceName");
		String stopTime = extraInfo.getString("stopTime");

		if (!TextUtils.isEmpty(name)) {
			tvDeviceName.setText(name);
		} else {
			tvDeviceName.setText(deviceName);
		}
		// dataType 1 counts as online: speed above 0 gives the moving text with the speed,
		// otherwise the static text with stopTime; any other dataType gives the offline text. For
		// example dataType 1 with speed 0 shows the static text followed by stopTime.
		if (extraInfo.containsKey("dataType")) {
			String status = "";
			if (extraInfo.getInt("dataType") == 1) {
				if (extraInfo.getInt("speed") > 0) {
					status = getString(R.string.car_movement)
							+ "      "
							+ getString(R.string.car_speed)
							+ ":"
							+ extraInfo.getString("speed") + "km/h";
				} else {
					status = getString(R.string.car_static) + "      "
							+ stopTime;
				}

				tvDeviceState.setText(getString(R.string.state) + ": "
						+ status);
			} else {
				status = getString(R.string.text_car_off_line) + "      "
						+ stopTime;
				tvDeviceState.setText(getString(R.string.state) + ": "
						+ status);
			}
		}
		// dataContext "1" shows ACC on, any other non-empty value ACC off, and empty hides the
		// line; without the key the line keeps its last visibility and text.
		if (extraInfo.containsKey("dataContext")) {
			String accState = extraInfo.getString("dataContext");
			if (!TextUtils.isEmpty(accState)) {
				tvStandby.setVisibility(View.VISIBLE);
				tvStandby.setText(getString(R.string.acc_status)
						+ ": "
						+ (accState.equals("1") ? getString(R.string.acc_on)
								: getString(R.string.acc_off)));
			} else { 
				tvStandby.setVisibility(View.GONE); 
			}

		}
		// Reformats deviceUtcDate through DateUtils.convertTimeZone from the slash, year-first
		// pattern into a dash, month-first one.
		String time = DateUtils.convertTimeZone(
				extraInfo.getString("deviceUtcDate"), "yyyy/MM/dd HH:mm:ss",
				"MM-dd-yyyy HH:mm:ss");
		tvDeviceTime.setText(time);
		String addr = extraInfo.getString("addr");
		if (!TextUtils.isEmpty(addr)) {
			tvDeviceAddr.setText(addr);
		} else {
			// This placeholder also acts as the trigger: infoWindowClick compares the line's text
			// with it before starting an address lookup.
			tvDeviceAddr.setText(R.string.get_address);
		}

	}

	/**
	 * Mileage layout: reuses the state, time, address and two spare lines for speed, single
	 * mileage, total distance, course angle and time.
	 */
	private void fillMileageInfo(PathMap extraInfo) {
		tvDeviceName.setVisibility(View.VISIBLE);
		tvDeviceState.setVisibility(View.VISIBLE);
		tvDeviceTime.setVisibility(View.VISIBLE);
		tvDeviceAddr.setVisibility(View.VISIBLE);
		tvStandby.setVisibility(View.VISIBLE);
		tvStandby1.setVisibility(View.VISIBLE);
		String name = extraInfo.getString("deviceName");
		if (!TextUtils.isEmpty(name)) {
			tvDeviceName.setText(name);
		} else {
			tvDeviceName.setText(deviceName);
		}
		tvDeviceState.setText(getString(R.string.car_speed) + ":"
				+ extraInfo.getString("speed") + "km/h");
		double dSingleMileage = extraInfo.getDouble("singleMileage");
		// The pattern #.00 drops the leading zero below 1, so 0.5 formats as .50; the check below
		// puts the 0 back, giving 0.50km.
		String singleMileage = new DecimalFormat("#.00")
				.format(dSingleMileage);
		tvDeviceTime.setText(getString(R.string.car_single_mileage)
				+ ":"
				+ (dSingleMileage < 1 ? "0" : "")
				+ singleMileage
				+ "km");
		double dmileage = extraInfo.getDouble("distance");
		String mileage = new DecimalFormat("#.00").format(dmileage);
		tvDeviceAddr.setText(getString(R.string.car_cumulative_mileage) + ":"
				+ mileage + "km");
		tvStandby.setText(getString(R.string.car_course_angle) + ":"
				+ extraInfo.getInt("course"));
		String time = DateUtils.convertTimeZone(
				extraInfo.getString("deviceUtcDate"), "yyyy/MM/dd HH:mm:ss",
				"MM-dd-yyyy HH:mm:ss");
		tvStandby1.setText(getString(R.string.time) + ": " + time);

	}

	/**
	 * Status layout: shows the function buttons and car info icon that infoWindowClick checks, and
	 * turns the status code into localized text.
	 */
	private void fillStatusInfo(PathMap extraInfo) {
		tvDeviceName.setVisibility(View.VISIBLE);
		tvDeviceState.setVisibility(View.VISIBLE);
		tvDeviceTime.setVisibility(View.VISIBLE);
		tvDeviceAddr.setVisibility(View.VISIBLE);
		carInfoView.setVisibility(View.VISIBLE);
		viewButton.setVisibility(View.VISIBLE);
		functionLayout.setVisibility(View.VISIBLE);
		String name = extraInfo.getString("deviceName");
		String stopTime = extraInfo.getString("stopTime");
		//name
		if (!TextUtils.isEmpty(name)) {
			tvDeviceName.setText(name);
		} else {
			tvDeviceName.setText(deviceName);
		}
		//status
		String status = extraInfo.getString("status");
		// Status values other than the listed codes are shown as received; an empty status hides
		// the state line and leaves its old text.
		if (!TextUtils.isEmpty(status)) {
			if (status.equals("Arrears")) { // 车欠费
				status = getString(R.string.car_owe) + "    " + stopTime;
			} else if (status.equals("Move")) { // 车运动
				status = getString(R.string.car_movement) + "    "
						+ getString(R.string.car_speed) + ":"
						+ extraInfo.getString("speed") + "km/h";
			} else if (status.equals("Stop")) { // 车停止
				status = getString(R.string.car_static) + "    " + stopTime;
			} else if (status.equals("Offline")
					|| status.equals("LoggedOff")) { // 车离线
				status = getString(R.string.text_car_off_line) + "    "
						+ stopTime;

			}
			tvDeviceState.setText(getString(R.string.state) + ": " + status);
		} else {
			tvDeviceState.setVisibility(View.GONE);
		}
		//acc status
		if (extraInfo.containsKey("dataContext")) {
			String accState = extraInfo.getString("dataContext");
			if (!TextUtils.isEmpty(accState)) {
				tvStandby.setVisibility(View.VISIBLE);
				tvStandby.setText(getString(R.string.acc_status)
						+ ": "
						+ (accState.equals("1") ? getString(R.string.acc_on)
								: getString(R.string.acc_off)));
			} else {
				tvStandby.setVisibility(View.GONE);
			}

		}
		//time
		String deviceUtcDate = extraInfo.getString("deviceUtcDate");
		// Unlike the other layouts, deviceUtcDate is shown as received, without conversion.
		tvDeviceTime.setText(getString(R.string.time) + ": "
				+ deviceUtcDate);
		String addr = extraInfo.getString("addr");
		if (!TextUtils.isEmpty(addr)) {
			tvDeviceAddr.setText(addr);
		} else {
			tvDeviceAddr.setText(R.string.get_address);
		}
	}

	@Override
	public void viewOnClick(int id) {
		
		// Forwards popup taps, identified by view id, to infoWindowClick.
		infoWindowClick(id);
	}
}
