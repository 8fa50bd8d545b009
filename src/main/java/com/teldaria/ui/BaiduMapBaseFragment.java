/*
 * A Fragment base that hosts a Baidu MapView for device markers. A subclass calls rootMapAddView
 * to inflate the map into a container, then bAddOverlay to place markers whose extra Bundle holds
 * a PathMap under "data". Tapping such a marker runs showInfoPopup, which fills an info window
 * from that PathMap, centres the map, records deviceId and sends the window's buttons through
 * onClick to overridable popup hooks. initLocationBmap builds a LocationClient whose
 * MyLocationListener feeds the my-location layer and latitudePosition/longitudePosition. The
 * lifecycle callbacks forward to the MapView, and onDestroy nulls it so later callbacks skip the
 * map.
 */
package com.teldaria.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.teldaria.R;
import com.teldaria.network.PathMap;
import com.teldaria.util.DateUtils;
import com.lidroid.xutils.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 百度地图的实现
 * 
 */
public class BaiduMapBaseFragment extends Fragment implements View.OnClickListener {

	protected static final String TAG = BaiduMapBaseFragment.class
			.getSimpleName();

	public List<PathMap> list = new ArrayList<PathMap>();

	// 百度地图
	protected MapView bMapView;
	/**
	 * Taken from bMapView in initMapView and null until then, so every helper that checks it does
	 * nothing before rootMapAddView.
	 */
	protected BaiduMap bMap;
	protected LocationClient mLocationClient;
	protected BDLocationListener myListener;
	/**
	 * Options of the most recently added marker; getMarkeExtraInfo falls back to its extra info
	 * (null when it was added without one) before any popup has been shown.
	 */
	private MarkerOptions markerOptions;
	/**
	 * PathMap of the device whose info window was opened last; it is set at the start of
	 * showInfoPopup.
	 */
	private PathMap markerInfo;
	/**
	 * Most recently added marker; showInfoPopup uses its icon height to offset the info window,
	 * whichever marker was tapped.
	 */
	private Marker marker;
	/**
	 * Coordinates of the last location fix, 0 until MyLocationListener receives one.
	 */
	protected Double latitudePosition = 0.0, longitudePosition = 0.0;
	private BDLocation lastLocation;

	/**
	 * Id of the device whose popup was shown last, 0 until showInfoPopup runs.
	 */
	protected int deviceId = 0;

	/**
	 * Local mirror of the traffic layer state; only toggleTrafficEnabled flips it.
	 */
	private boolean trafficEnabled = false;
	/**
	 * Local mirror of the map type, which lets toggleShowType pick the other type without asking
	 * the map.
	 */
	private int showType = BaiduMap.MAP_TYPE_NORMAL;

	/**
	 * Receives fixes from the LocationClient set up in initLocationBmap and pushes each one into
	 * the map's my-location layer with a fixed direction of 100.
	 */
	public class MyLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// After onDestroy nulls bMapView, a late fix is dropped here instead of touching a
			// destroyed map.
			if (location == null || bMapView == null) {
				return;
			}
			Toast.makeText(getActivity(), R.string.locate_succeed,
					Toast.LENGTH_LONG).show();
			MyLocationData data = new MyLocationData.Builder()
					.accuracy(location.getRadius()).direction(100)
					.latitude(location.getLatitude())
					.longitude(location.getLongitude()).build();
			bMap.setMyLocationData(data);
			latitudePosition = location.getLatitude();
			longitudePosition = location.getLongitude();
			lastLocation = location;
		}
	}

	// 地图弹窗
	private TextView deviceNameView, deviceStateView, deviceTimeView,
			deviceAddrView, standbyView;
	private ImageView carInfoButton;
	private LinearLayout functionLayout;
	private TextView trackingView, historyView, settingView;
	private View separatorView;

	// 地图标注的监听者
	BaiduMap.OnMarkerClickListener markerClickListener = new BaiduMap.OnMarkerClickListener() {
		@SuppressLint("InflateParams")
		@Override
		public boolean onMarkerClick(Marker mark) {
			Bundle bundle = mark.getExtraInfo();
			if (bundle != null) {
				PathMap map = (PathMap) bundle.getSerializable("data");
				showInfoPopup(map);
			}
			// Returning false leaves the event unconsumed, so the map's own marker-click handling
			// still runs after the popup is shown.
			return false;
		}
	};

	PopupWindow infoPopup = null;

	/**
	 * 显示百度地图
	 */
	private void initMapView(ViewGroup mapLayout) {
		bMapView = (MapView) getActivity().getLayoutInflater().inflate(
				R.layout.layout_map_baidu, null);
		bMap = bMapView.getMap();
		bMapView.showScaleControl(true);
		bMapView.showZoomControls(true);
		bMap.setBuildingsEnabled(true);
		mapLayout.addView(bMapView);
		// A tap on an empty part of the map closes any open info window; POI taps return false and
		// are left to the map.
		bMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng arg0) {
				bMap.hideInfoWindow();
			}

			@Override
			public boolean onMapPoiClick(MapPoi arg0) {
				return false;
			}
		});
		setMapShowType(BaiduMap.MAP_TYPE_NORMAL);
	}

	/**
	 * 设置是否显示交通状况信息
	 * 
	 * @param trafficEnabled
	 *            boolean值
	 */
	protected void setTrafficEnabled(boolean trafficEnabled) {
		if (bMap != null) {
			bMap.setTrafficEnabled(trafficEnabled);
		}
	}

	/**
	 * 设置地图的显示方式
	 * 
	 * @param mapViewType
	 *            MAP_TYPE_NORMAL 普通地图 MAP_TYPE_SATELLITE 卫星地图
	 */
	protected void setMapShowType(int mapViewType) {
		if (bMap != null) {
			bMap.setMapType(mapViewType);
		}
	}

	/**
	 * 往地图上添加覆盖物
	 * 
	 * @param lat
	 *            纬度
	 * @param lng
	 *            经度
	 * @param icon
	 *            图标
	 * @param ori
	 *            方向
	 * @param info
	 *            绑定的信息
	 * @return
	 */
	protected Marker bAddOverlay(double lat, double lng, int icon, float ori,
			Bundle info) {
		if (bMap != null) {
			LatLng souceLatLng = new LatLng(lat, lng);
			BitmapDescriptor bmpDesc = BitmapDescriptorFactory
					.fromResource(icon);
			markerOptions = new MarkerOptions().position(souceLatLng)
					.icon(bmpDesc).rotate(ori).extraInfo(info);
			marker = (Marker) bMap.addOverlay(markerOptions);
			if (info != null) {
				bMap.setOnMarkerClickListener(markerClickListener);
			}
		}
		return marker;
	}

	/**
	 * 获取到设备标注的信息
	 * 
	 * @return
	 */
	protected PathMap getMarkeExtraInfo() {
		if (markerInfo == null && markerOptions != null && markerOptions.getExtraInfo() != null) {
			Bundle bundle = markerOptions.getExtraInfo();
			return (PathMap) bundle.getSerializable("data");
		}
		return markerInfo;
	}

	/**
	 * 显示地图上的信息
	 * 
	 * @param map
	 */
	protected void showInfoPopup(final PathMap map) {
		// 将map保存到全局
		markerInfo = map;
		View showView = getActivity().getLayoutInflater().inflate(
				R.layout.layout_mark_info, null);
		deviceNameView = (TextView) showView.findViewById(R.id.tv_device_name);
		deviceStateView = (TextView) showView
				.findViewById(R.id.tv_device_state);
		deviceTimeView = (TextView) showView.findViewById(R.id.tv_device_titme);
		deviceAddrView = (TextView) showView.findViewById(R.id.tv_device_addr);// 地址显示
		standbyView = (TextView) showView.findViewById(R.id.tv_standby); // ACC显示
		carInfoButton = (ImageView) showView.findViewById(R.id.car_info);
		functionLayout = (LinearLayout) showView
				.findViewById(R.id.function_text);
		trackingView = (TextView) showView.findViewById(R.id.tracking);
		historyView = (TextView) showView.findViewById(R.id.history);
		settingView = (TextView) showView.findViewById(R.id.setting);
		separatorView = showView.findViewById(R.id.view);
		deviceNameView.setVisibility(View.VISIBLE);
		deviceStateView.setVisibility(View.VISIBLE);
		deviceTimeView.setVisibility(View.VISIBLE);
		deviceAddrView.setVisibility(View.VISIBLE);
		carInfoButton.setVisibility(View.VISIBLE);
		functionLayout.setVisibility(View.VISIBLE);
		separatorView.setVisibility(View.VISIBLE);
		// 经纬度
		final double lat = Double.parseDouble(map.getString("baiduLat"));
		final double lng = Double.parseDouble(map.getString("baiduLng"));
		final LatLng llInfo = new LatLng(lat, lng);
		// 处理状态显示
		String State = map.getString("status");
		String stopTime = map.getString("stopTime");
		// Known codes get a readable prefix; for example "Move" with speed "40" shows the moving
		// text, four spaces, then the speed label, ":40km/h". Any other non-empty code is shown
		// unchanged, and an empty one hides the line.
		if (!TextUtils.isEmpty(State)) {
			if (State.equals("Arrears")) {
				State = getString(R.string.car_owe) + "    " + stopTime;
			} else if (State.equals("Move")) {
				State = getString(R.string.car_movement) + "    "
						+ getString(R.string.car_speed) + ":"
						+ map.getString("speed") + "km/h";
			} else if (State.equals("Stop")) {
				State = getString(R.string.car_static) + "    " + stopTime;
			} else if (State.equals("Offline") || State.equals("LoggedOff")) {
				State = getString(R.string.text_car_off_line) + "    "
						+ stopTime;
			}
			deviceStateView.setText(getActivity().getString(R.string.state)
					+ ": " + State);
		} else {
			deviceStateView.setVisibility(View.GONE);
		}
		// 处理ACC的状态
		if (map.containsKey("dataContext")) {
			String dataContext = map.getString("dataContext");
			if (!TextUtils.isEmpty(dataContext)) {
				standbyView.setVisibility(View.VISIBLE);
				standbyView.setText(getString(R.string.acc_status)
						+ ": "
						+ (dataContext.equals("1") ? getString(R.string.acc_on)
								: getString(R.string.acc_off)));
			} else {
				standbyView.setVisibility(View.GONE);
			}
		}
		// 处理时间的显示
		String time = map.getString("deviceUtcDate");
		// Reformats the device time from the "yyyy/MM/dd HH:mm:ss" pattern to "MM-dd-yyyy
		// HH:mm:ss" while converting its time zone.
		time = DateUtils.convertTimeZone(time, "yyyy/MM/dd HH:mm:ss",
				"MM-dd-yyyy HH:mm:ss");
		deviceTimeView.setText(getActivity().getString(R.string.time) + ": "
				+ time);
		// 处理设备名称显示
		deviceNameView.setText(map.getString("deviceName"));
		// 显示地址
		final String address = map.getString("addr");
		if (!TextUtils.isEmpty(address)) {
			deviceAddrView.setText(address);
		} else {
			// With no stored address, the placeholder text is shown; tapping it starts the reverse
			// geocode below.
			deviceAddrView.setText(R.string.get_address);
		}
		// Popup在地图上的显示
		InfoWindow infoWindow = new InfoWindow(showView, llInfo, -marker
				.getIcon().getBitmap().getHeight());
		bMap.showInfoWindow(infoWindow);
		setDeviceId(markerInfo.getInt("id")); // 设置当前设备的ID到全局
		// The zoom passed here is replaced inside locationLLLocation by the current zoom, clamped
		// to at least 12.
		locationLLLocation(lat, lng, bMap.getMapStatus().zoom); // 定位到车辆上
		trackingView.setOnClickListener(this); // 设备追踪的事件监听
		historyView.setOnClickListener(this); // 设备历史的事件监听
		settingView.setOnClickListener(this);
		carInfoButton.setOnClickListener(this);// 车辆信息点击事件的监听
		// 处理地址点击事件的监听
		deviceAddrView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String info = deviceAddrView.getText().toString().trim();
				// A lookup runs only while the placeholder is showing, so once an address has been
				// filled in, further taps do nothing.
				if (info.equals(getString(R.string.get_address))) {
					getAddressByLocation(deviceAddrView, map, lat, lng);
				}
			}
		});
	}

	/**
	 * 通过经纬度获取地理位置的信息
	 * 
	 * @param markMap
	 */
	protected void getAddressByLocation(final TextView tvAddress,
			final PathMap markMap, double lat, double lng) {
		GeoCoder geoCoder = GeoCoder.newInstance();
		OnGetGeoCoderResultListener listener = new OnGetGeoCoderResultListener() {

			@Override
			public void onGetReverseGeoCodeResult(
					ReverseGeoCodeResult geoCodeResult) {
				if (geoCodeResult == null
						|| geoCodeResult.error != SearchResult.ERRORNO.NO_ERROR) {
					LogUtils.e(TAG + " : " + geoCodeResult);
					return;
				}
				markMap.put("addr", geoCodeResult.getAddress());
				tvAddress.setText(geoCodeResult.getAddress());
			}

			@Override
			public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {
				if (geoCodeResult == null
						|| geoCodeResult.error != SearchResult.ERRORNO.NO_ERROR) {
					LogUtils.e(TAG + " : " + geoCodeResult);
					return;
				}
				// Only reverse geocoding is requested here, so this forward-geocode callback just
				// logs.
				LogUtils.e(TAG + " : " + geoCodeResult.getLocation());
			}
		};
		LatLng location = new LatLng(lat, lng);
		geoCoder.setOnGetGeoCodeResultListener(listener);
		geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(location));
	}

	/**
	 * 定位到指定位置
	 * 
	 * @param lat
	 *            纬度
	 * @param lng
	 *            经度
	 */
	protected void locationLLLocation(double lat, double lng, float zoom) {
		if (bMap != null) {
			LatLng llLocation = new LatLng(lat, lng);
			MapStatus ms = bMap.getMapStatus();
			if (ms != null) {
				zoom = ms.zoom;
				if (zoom < 12) {
					zoom = 12;
				}
			}
			MapStatusUpdate update = MapStatusUpdateFactory.newLatLngZoom(
					llLocation, zoom);
			if (bMapView != null) {
				bMap.setMapStatus(update);
			}
		}
	}

	/**
	 * 初始化定位客户端
	 */
	protected void initLocationBmap(boolean dingwei) {
		mLocationClient = new LocationClient(getActivity()
				.getApplicationContext());
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		option.setCoorType("bd09ll");
		// A scan span of 0 asks for a single fix rather than periodic updates.
		option.setScanSpan(0);
		// 可选，设置是否需要地址信息，默认不需要
		option.setIsNeedAddress(true);
		// 可选，设置是否使用gps，默认false
		// 使用高精度和仅用设备两种定位模式的，参数必须设置为true
		option.setOpenGps(true);
		// 可选，设置是否当GPS有效时按照1S/1次频率输出GPS结果，默认false
		option.setLocationNotify(false);
		// 可选，设置是否在stop的时候杀死定位进程
		option.setIgnoreKillProcess(false);
		// 可选,设置是否收集Crash信息，默认收集，即参数为false
		option.SetIgnoreCacheException(false);
		option.setEnableSimulateGps(false); // 设置是否需要过滤gps仿真结果，默认需要，即参数为false
		option.setIsNeedLocationDescribe(true); // 是否需要位置信息描述
		option.setIsNeedLocationPoiList(true);// 是否需要返回位置POI信息
		mLocationClient.setLocOption(option);
		// Each call registers a new listener on a new client, so calling this twice leaves two
		// clients.
		mLocationClient.registerLocationListener(new MyLocationListener());
	}

	/**
	 * 设置当前设备的ID
	 * 
	 * @param deviceId
	 */
	protected void setDeviceId(int deviceId) {
		this.deviceId = deviceId;
	}

	/**
	 * 是否开启交通状况
	 */
	protected boolean toggleTrafficEnabled() {
		// 切换状态
		if (bMap != null) {
			trafficEnabled = !trafficEnabled;
			setTrafficEnabled(trafficEnabled);
		}
		return trafficEnabled;
	}

	/**
	 * 切换地图的显示方式
	 */
	protected boolean toggleShowType() {
		if (bMap != null) {
			if (showType == BaiduMap.MAP_TYPE_NORMAL) {
				setMapShowType(BaiduMap.MAP_TYPE_SATELLITE);
				showType = BaiduMap.MAP_TYPE_SATELLITE;
				return true;
			} else if (showType == BaiduMap.MAP_TYPE_SATELLITE) {
				setMapShowType(BaiduMap.MAP_TYPE_NORMAL);
				showType = BaiduMap.MAP_TYPE_NORMAL;
			}
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.car_info: // 车辆信息
			popupCarInfo();
			break;
		case R.id.tracking: // 设备追踪
			popupTracking();
			break;
		case R.id.history: // 设备历史
			popupHistory();
			break;
		case R.id.setting: // 设备设置
			popupSetting();
			break;
		}
	}

	/**
	 * 弹出车辆信息界面
	 */
	public void popupCarInfo() {

	}

	/**
	 * 弹出设备追踪的界面
	 */
	public void popupTracking() {

	}

	/**
	 * 弹出设备历史的界面
	 */
	public void popupHistory() {

	}

	/**
	 * 弹出设备设置的界面
	 */
	public void popupSetting() {

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (bMapView != null) {
			bMapView.onResume();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (bMapView != null) {
			bMapView.onPause();
		}
		if (infoPopup != null) {
			if (infoPopup.isShowing()) {
				infoPopup.dismiss();
			}
		}
	}

	/**
	 * Stops location, disables the location layer and destroys the map, then nulls bMapView so
	 * MyLocationListener and the other lifecycle callbacks stop touching it. A fragment destroyed
	 * before rootMapAddView ran has no map and nothing to stop.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (bMapView != null) {
			mLocationClient.stop();
			bMap.setMyLocationEnabled(false);// 关闭定位图层
			bMapView.onDestroy();
			bMapView = null;
		}
	}

	/**
	 * Entry point for subclasses: it must run before the marker, toggle and camera helpers, which
	 * all do nothing while bMap is null.
	 */
	protected void rootMapAddView(ViewGroup mapLayout) {
		LogUtils.e("加载百度地图");
		initMapView(mapLayout);
	}

}
