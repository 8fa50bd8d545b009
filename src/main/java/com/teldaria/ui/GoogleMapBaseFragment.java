/*
 * Shows the user's tracked devices as rotated car markers on a Google map, reloads them from the
 * server on a repeating timer, and lets the user step through them. initData sends the stored user
 * id and token. Its callback fills pathMapList and posts message 0 or 1 to messageHandler. On the
 * main thread, the handler rebuilds the markers through bAddOverlay, recenters or reselects a
 * device and posts refreshTask again. Each marker keeps its device record as JSON in its snippet,
 * and the info window, address lookup and launched activities read device data back from there or
 * from selectedInfoJson. The map arrives later in onMapReady, so every map call first checks
 * googleMap for null.
 */
package com.teldaria.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teldaria.TeldariaApplicaiton;
import com.teldaria.R;
import com.teldaria.model.User;
import com.teldaria.network.DataRequest;
import com.teldaria.network.HttpClient;
import com.teldaria.network.PathMap;
import com.teldaria.network.ResponseCallback;
import com.teldaria.util.DateUtils;
import com.teldaria.util.PrefsHelper;
import com.teldaria.config.account.SessionStore;
import com.teldaria.widget.AlertDialog;
import com.teldaria.widget.MapWrapperLayout;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The same instance is registered as listener with the location manager, the map, the left button
 * and the map wrapper, so all their callbacks land here and share these fields.
 */
@SuppressLint("UseSparseArrays")
public class GoogleMapBaseFragment extends Fragment implements LocationListener, View.OnTouchListener, MapWrapperLayout.PopupViewClickListener, GoogleMap.OnMarkerClickListener, OnMapReadyCallback{
	/**
	 * ViewUtils.inject in onCreateView fills the ViewInject fields, and they stay null until that
	 * call.
	 */
	@ViewInject(R.id.root_map)
	RelativeLayout mapRootLayout;
	@ViewInject(R.id.img_more2)
	ImageView imgMore2;
	@ViewInject(R.id.map_btnleft)
	ImageView mapBtnLeft;
	@ViewInject(R.id.show_monitor_list_device)
	ImageView showMonitorListDevice;

	/**
	 * Looked up in the activity's fragment manager, not in this fragment's child manager.
	 */
	private MapFragment mapFragment;
	private GoogleMap googleMap;
	private UiSettings uiSettings;
	private LocationManager locationManager ;
    /**
     * Can still be null after onCreateView when there is no GPS fix, but updateLastLocation
     * replaces null with an empty Location, whose coordinates read 0,0 until a fix is copied in.
     */
    private Location lastLocation ;
	private ViewGroup markInfoView;
	private MapWrapperLayout mapWrapper;
	private TextView deviceNameView, deviceStateView,deviceTimeView, deviceAddrView,standbyView;
	private TextView standby1View;
	private ImageView carInfoView;
	private LinearLayout functionLayout;
	private TextView trackingView, historyView, settingView;
	private ImageView viewButton;
	private ProgressDialog progressDialog;
	
	/**
	 * Holds the JSON of the selected device. Each refresh resets it to the first record, and
	 * selectMarker then overwrites it. getMarkeExtraInfo and the address click parse it.
	 */
	private String selectedInfoJson;
	/**
	 * Replaced in the network callback and read in handleMessage. Each record supplies oLat, oLng,
	 * status, course and id.
	 */
	private List<PathMap> pathMapList = new ArrayList<PathMap>(); 
	/**
	 * 0 means no device was chosen. It is set by setDeviceId or by a match in getPathMapInfo.
	 */
	private int currentDeviceId = 0;
	/** 定位模式：1：以设备为中心，2：以位置为中心 */
	private int locationMode = 2;
	/**
	 * The flag is checked when the task runs, so a task that is already posted does nothing once
	 * autoRefresh is cleared. Timer reloads pass false, so no progress dialog appears.
	 */
	private Runnable refreshTask = new Runnable() {
		public void run(){
			if (autoRefresh) {
				initData(false);
			}
		}
	};
	
	/**
	 * Maps the zero-based position of each record in the last response to its device id. The step
	 * buttons use the one-based currentIndex minus one as the key.
	 */
	private Map<Integer, Integer> indexToIdMap = new HashMap<Integer, Integer>();
	private int currentIndex = 1;	
	/**
	 * These are overwritten for every record, so after a rebuild they hold the last record's
	 * coordinates, which position mode recenters on.
	 */
	double lastLat=0,lastLng=0;
	DataRequest dataRequest=null;
	@SuppressLint("HandlerLeak")
	Handler messageHandler = new Handler(){
		public void handleMessage(Message msg) {
            // 0 means records were loaded and 1 means the request failed or found no vehicles.
            switch(msg.what){
              case 0:
            	  // googleMap.clear() removes every marker from the map, so markerList is emptied
            	  // with it to keep the two in step.
            	  indexToIdMap.clear();
            	  if (googleMap != null) {
            		  googleMap.clear();
            		  markerList.clear();
        		  }
            	  // The success callback sends 0 only after adding a non-empty list, so index 0
            	  // exists here.
            	  selectedInfoJson = pathMapList.get(0).json();
            	  
            	  try {
            		  int i = 0;
            		  for (PathMap map : pathMapList) {
            				double lat = Double.parseDouble(map.getString("oLat"));
        				    double lng = Double.parseDouble(map.getString("oLng"));
	        				String status = map.getString("status");
	        				double direction = map.getDouble("course");
	        				
	        				// The status picks the icon: Arrears and Offline are gray, Move is
	        				// green, and Stop or an empty status is blue. Any other non-empty
	        				// status adds no marker, but its id still goes into indexToIdMap
	        				// below.
	        				if (!TextUtils.isEmpty(status)) {
	        					if (status.equals("Arrears")) {
									bAddOverlay(lat, lng, R.drawable.car_gray, map, (float)direction);
								}else if (status.equals("Move")) {
									bAddOverlay(lat, lng, R.drawable.car_green, map, (float)direction);
								}else if (status.equals("Stop")) {
									bAddOverlay(lat, lng, R.drawable.car_blue, map, (float)direction);
								}else if (status.equals("Offline")) {
									bAddOverlay(lat, lng, R.drawable.car_gray, map, (float)direction);
								}
	        				}else{
	        					bAddOverlay(lat, lng, R.drawable.car_blue, map, (float)direction);
	        				}
	        				
	        				indexToIdMap.put(i, map.getInt("id"));
	            			i++;
	            			
	        			   lastLat = lat;
	        			   lastLng = lng;
	        			}
					// Device mode (1) leaves the camera where it is during a refresh.
					if (locationMode == 2) {
						// 位置模式下，根据最后一个设备的位置，把地图中心移动到该位置
						moveCamera(lastLat, lastLng, 10);
						// Reselects the chosen device so its window reopens with fresh data. With
						// currentDeviceId 0 and a window open, only a device whose id is 0 would
						// match.
						if(currentDeviceId != 0 || isInfoWindow()){
		            		  getPathMapInfo(currentDeviceId);
		            	  }
					} 
				} catch (Exception e) {
				}
            	  // A shorter list than the last one brings the step buttons' position back onto it.
            	  if (currentIndex > indexToIdMap.size()) {
            		  currentIndex = indexToIdMap.size();
            	  }
            	  
	              break;
              case 1:
            	  Toast.makeText(getActivity(),R.string.text_no_data,Toast.LENGTH_SHORT).show();
            	  indexToIdMap.clear();
            	  if (googleMap != null) {
            		  googleMap.clear();
            		  markerList.clear();
        		  }
				break;
            }
            // Runs for both success and failure, so polling continues after an error.
            scheduleRefresh();//调度下一次刷新
            // Dismisses the dialog that initData(true) showed.
            if(progressDialog != null){
            	progressDialog.dismiss();
            }
		}
	};
	
	private float upX, upY;

	/**
	 * Markers in the order they were added, matching the indexes in indexToIdMap when the map is
	 * ready.
	 */
	private List<Marker> markerList = new ArrayList<Marker>();
	private Marker selectedMarker = null;
	/**
	 * Only toggleShowType reads and updates this value.
	 */
	private int mapTypeMode = GoogleMap.MAP_TYPE_NORMAL;
	
	/**
	 * Receives the start and end x of a drag on the left map button.
	 */
	public static interface GoogleLeftTouchCallback {
	    
	    public void googleLeftOnTouch(float start, float end);
	}
	
	/**
	 * This field is static and shared by every instance, and each getInstance call replaces it.
	 */
	private static GoogleLeftTouchCallback touchCallback = null;

	public static GoogleMapBaseFragment getInstance(GoogleLeftTouchCallback callback){
		GoogleMapBaseFragment f= new GoogleMapBaseFragment();
		touchCallback = callback;

		return f;
	}

	/**
	 * Inflates through the activity's inflater with no parent, so the given inflater and container
	 * are not used. It then injects views, hooks the left button, reads the last GPS fix, adjusts
	 * the margin, builds the map and creates the progress dialog, which onResume needs before
	 * initData(true).
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_home, null);
		ViewUtils.inject(this, view);
		mapBtnLeft.setOnTouchListener(this);
		//获得位置管理服务
		locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		//获得最后一次GPS定位
		lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);


		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imgMore2.getLayoutParams();
		// Halves only the top margin, for example 40 px becomes 20 px, and keeps the other three.
		layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin/2, layoutParams.rightMargin, layoutParams.bottomMargin);
		
		imgMore2.setLayoutParams(layoutParams);
		
		initMapView(mapRootLayout);
		
		progressDialog = new ProgressDialog(getActivity());
		
		return view;
	}

	/**
	 * Finds the MapFragment by id in the activity and asks for the map asynchronously. It then
	 * attaches the inflated map layout to the given root and builds the shared info window views,
	 * which need mapWrapper to be set first.
	 */
	private void initMapView(ViewGroup parent) {
		View baseView = getActivity().getLayoutInflater().inflate(
				R.layout.basic_demo, null);

		mapFragment = (MapFragment) getActivity().getFragmentManager()
				.findFragmentById(R.id.google_map);

		mapWrapper = (MapWrapperLayout) baseView
				.findViewById(R.id.map_relative_layout);
		// onMapReady delivers the map later, and until then marker and camera calls do nothing.
		mapFragment.getMapAsync(this);

		parent.addView(baseView);
		
		initInfoViews();
	}

	/**
	 * Remembers the marker and its JSON so refreshes and address lookups can reopen its window.
	 */
	private void selectMarker(Marker marker) {
		marker.showInfoWindow();
		selectedInfoJson = marker.getSnippet();
		selectedMarker = marker;
	}
	
	/**
	 * Reverse-geocodes the coordinates with the Google Geocoding web API in the device language.
	 * On success it stores formatted_address under addr in info, writes the record back into the
	 * marker's snippet, and reopens the selected marker's window so the adapter redraws with the
	 * address.
	 */
	private void requestAddress(final Marker marker, TextView addressView, final PathMap info, double oLat, double oLng) {
		String language = Locale.getDefault().getLanguage();
		
		HttpClient client = new HttpClient();
		
		// For latitude 22.5, longitude 114.1 and language en, the query becomes
		// latlng=22.5,114.1&language=en.
		String api = "https://maps.googleapis.com/maps/api/geocode/json?latlng="+oLat+","+oLng+"&language="+language;
		client.requestGeocode(api, new ResponseCallback(){
			@Override
			public void onSuccess(PathMap response) {
				info.put("addr", response.getString("formatted_address"));
				marker.setSnippet(info.json());
				
				selectedInfoJson = marker.getSnippet();
				// An info window is drawn once as an image, so hiding and showing it again is what
				// makes the new address appear.
				selectedMarker.hideInfoWindow();
				selectedMarker.showInfoWindow();
			}
			@Override
			public void onError(PathMap errorResponse) {
				// Posted through runOnUiThread so the toast runs on the main thread whichever
				// thread reports the failure.
				getActivity().runOnUiThread(new Runnable() {
		            @Override
		            public void run() {
		            	Toast.makeText(getActivity(), R.string.no_addres, Toast.LENGTH_SHORT).show();
		            }
		        });
			};
			
		}, "GoogleMapFragment");
	}
	/**
	 * Passes the selected device record as the markInfo extra, or null when nothing is selected.
	 */
	private void startTargetActivity(Class<?> cls){
		Intent intent = new Intent();
		intent.putExtra("markInfo", getMarkeExtraInfo());
		intent.setClass(getActivity(), cls);
		startActivity(intent);
	}
	/**
	 * 获得最后一次手机定位更新，并记录下来
	 */
	private void updateLastLocation(){
		// Copies only latitude and longitude. With no enabled provider or no fix, the previous
		// values stay, but lastLocation is never null afterwards.
		String provider = getBestProvider();
		Location location = null;
		if (provider != null) {
			location =locationManager.getLastKnownLocation(provider);
		}
		if (lastLocation == null) {
			lastLocation = new Location("");
		}
		if (location!=null) {
			lastLocation.setLatitude(location.getLatitude());
			lastLocation.setLongitude(location.getLongitude());
		}
	}
	
	/**
	 * 获取当前最好的定位方式，如果定位服务没有打开，将返回null
	 */
	private String getBestProvider(){
		Criteria cri = new Criteria();  
	    cri.setPowerRequirement(Criteria.POWER_LOW); // 低功耗方式 
	    cri.setAccuracy(Criteria.ACCURACY_LOW);
		// Passing true limits the choice to enabled providers, so null means no location source is
		// switched on.
		return locationManager.getBestProvider(cri, true);
	}
	
	private boolean autoRefresh = true;
	
	/**
	 * The stored interval is a number followed by a localized unit, with 10 seconds as the
	 * default. A number with the seconds unit, such as 30, gives 30000 ms, and 2 with the minutes
	 * unit gives 120000 ms. A value with neither unit posts nothing, which stops polling. A
	 * non-numeric prefix throws from Integer.valueOf.
	 */
	private void scheduleRefresh(){
		String timespace = PrefsHelper.getString(getActivity(), "_KEY_MONITOR_REFRESH_TIMESPACE", "10"+getString(R.string.text_time_unit_second));
		if(timespace.contains(getString(R.string.text_time_unit_second))){
			int time = Integer.valueOf(timespace.substring(0,timespace.indexOf(getString(R.string.text_time_unit_second))));

			messageHandler.postDelayed(refreshTask, time * 1000);
		}else if(timespace.contains(getString(R.string.text_time_unit_min))){
			int minutes = Integer.valueOf(timespace.substring(0,timespace.indexOf(getString(R.string.text_time_unit_min))));
			messageHandler.postDelayed(refreshTask, minutes * 60 * 1000);
		}
	}
	
	 /**
	  * Each marker stores its whole record as the snippet, so later code can rebuild the device
	  * data from a Marker alone. The course value becomes the icon's rotation in degrees.
	  */
	 protected void bAddOverlay(double oLat, double oLng, int resId, PathMap map,float rotation) {
		 if (googleMap != null) {
			 Marker marker=googleMap.addMarker(new MarkerOptions()
			.position(new LatLng(oLat, oLng))
			.icon(BitmapDescriptorFactory.fromResource(resId)).rotation(rotation).snippet(map.json()));
			 googleMap.setInfoWindowAdapter(new MarkerInfoWindowAdapter());
			 markerList.add(marker);
		}
	   }
	/**
	 * Every marker shares the single markInfoView, so each call overwrites the text from the
	 * previous one. Returning a view from getInfoWindow replaces the whole default window frame.
	 */
	class MarkerInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        @Override
        public View getInfoWindow(Marker marker) {
        	PathMap infoWapper = new PathMap(marker.getSnippet());
        	String status = infoWapper.getString("status");
        	String stopTime=infoWapper.getString("stopTime");
        	// For example, Move with speed 45 shows the moving label, four spaces, then the speed
        	// label and :45km/h. Any other non-empty status is shown as the raw value.
        	if (!TextUtils.isEmpty(status)) {
        		if (status.equals("Arrears")) {
        			status = getString(R.string.car_owe) +"    "+ stopTime;
        		}else if (status.equals("Move")) {
        			status = getString(R.string.car_movement) +"    "+getString(R.string.car_speed)+":"+infoWapper.getString("speed")+"km/h";
        		}else if (status.equals("Stop")) {
        			status = getString(R.string.car_static) +"    "+ stopTime;
        		}else if (status.equals("Offline") || status.equals("LoggedOff")) {
        			status = getString(R.string.text_car_off_line) +"    "+ stopTime;
        		} 
        		deviceStateView.setText(getActivity().getString(R.string.state)+": "+status);
        	}else{
        		deviceStateView.setVisibility(View.GONE);
        	}
        	// A dataContext of 1 shows ACC on and any other non-empty value shows off. When the
        	// key is missing, the view keeps its last state.
        	if (infoWapper.containsKey("dataContext")) {
            	String standby = infoWapper.getString("dataContext");
            	if (!TextUtils.isEmpty(standby)) {
            		standbyView.setVisibility(View.VISIBLE);
            		standbyView.setText(getString(R.string.acc_status)+": "+(standby.equals("1")?getString(R.string.acc_on):getString(R.string.acc_off)));
            	}else{
            		standbyView.setVisibility(View.GONE);
            	}
            }
        	String deviceUtcDate = infoWapper.getString("deviceUtcDate");
        	// Turns the server's yyyy/MM/dd time into a month-first display form through
        	// DateUtils.
        	deviceUtcDate = DateUtils.convertTimeZone(deviceUtcDate, "yyyy/MM/dd HH:mm:ss", "MM-dd-yyyy HH:mm:ss");
        	deviceTimeView.setText(getActivity().getString(R.string.time)+": "+deviceUtcDate);
        	deviceNameView.setText(infoWapper.getString("deviceName"));
        	String addr = infoWapper.getString("addr");
        	if (!TextUtils.isEmpty(addr)) {
        		deviceAddrView.setText(addr);
			}else{
        		// viewOnClick compares the address text with this placeholder to decide whether to
        		// start a lookup.
        		deviceAddrView.setText(R.string.get_address);
			}
        	
            // Passes the marker and its filled view to mapWrapper, the same object this fragment
            // registered with as popup click listener.
            mapWrapper.setMarkerInfoWindow(marker,markInfoView);
            return markInfoView;
        }
        
        @Override
        public View getInfoContents(Marker marker) {
            //Popup is handled by getInfoWindow
            return null;
        }
    }
	
	/**
	 * Returns null when no device has been selected yet.
	 */
	protected PathMap getMarkeExtraInfo() {
	   if (!TextUtils.isEmpty(selectedInfoJson)) {
		   return new PathMap(selectedInfoJson);
	   }
   	   return null;
	}

    /**
     * Parses every marker's snippet to look for the id. On a match it centers on the device, opens
     * its window and records the id. If ids repeat, the last match wins, and no match changes
     * nothing. Parse errors are swallowed.
     */
    public void getPathMapInfo(int deviceId){
    	try {
    		for (Marker marker : markerList) {
        		PathMap map = new PathMap(marker.getSnippet());
        		if (deviceId == map.getInt("id")) {
        			moveCamera(Double.parseDouble(map.getString("oLat")),Double.parseDouble(map.getString("oLng")), 10);
        			selectMarker(marker);
        			currentDeviceId = deviceId;
    			}
    		}
		} catch (Exception e) {
		}
   }

	/**
	 * ViewUtils binds this method to the listed views, and the switch dispatches on the clicked
	 * view's id.
	 */
	@OnClick({2131427556, 2131427498, 2131427558, 2131427555})
	public void OnClick(final View view){
		switch (view.getId()) {
		case R.id.img_more2:
			toggleShowType();
			break;
		
		// Steps forward through devices and wraps around. With three devices and currentIndex 3,
		// it goes to 1 and looks up key 0.
		case R.id.map_btnright:
			if (indexToIdMap.size() > 0) {
				if (currentIndex == indexToIdMap.size()) {
					currentIndex = 1;
				}else{
					currentIndex = currentIndex + 1;
				}
				getPathMapInfo(indexToIdMap.get(currentIndex - 1));
			}
		    break; 
		
		case R.id.show_monitor_list_device:
			if (1 == locationMode) {// 当前模式为目标模式，需要设置为位置模式
				showMonitorListDevice.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_monitor_by_position));
				locationMode = 2;
				moveCamera(lastLat, lastLng, 10);
			} else if (2 == locationMode) {// 当前模式为位置模式，需要设置为目标模式
				Toast.makeText(getActivity(), R.string.start_location, Toast.LENGTH_LONG).show();
				// Device mode is entered only after this location check or its dialog.
				checkLocationService(showMonitorListDevice.getContext());
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Centers on the phone's last known location rather than on a device.
	 */
	private void locateByDevice(){
		showMonitorListDevice.setBackgroundResource(R.drawable.bg_monitor_by_device);
		locationMode = 1;
		
		if (lastLocation != null) {
			moveCamera(lastLocation.getLatitude(), lastLocation.getLongitude(), 10);
		}
	}
	
	
	/**
	 * The zoom used is the current camera zoom when it is at least 12, and 12 otherwise. For
	 * example, a current zoom of 8 becomes 12, while 15 stays 15.
	 */
	private void moveCamera(double latitude, double longatude, float zoom){
		if(googleMap!=null){
			LatLng latLng = new LatLng(latitude,longatude);
			CameraPosition pos = googleMap.getCameraPosition();
			float zoomLevel = 12;
			if (pos != null && !(pos.zoom < 12)) {
				//缩放大小限制最低
				zoomLevel = pos.zoom;
			}
			CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel);
			googleMap.animateCamera(cameraUpdate);	
		}
	}
	
	/**
	 * On API 23 and above it checks only the GPS provider and either shows the GPS dialog or
	 * enters device mode. Below API 23 it enters device mode directly.
	 */
	private void checkLocationService(Context context) {
        //判断是否打开了定位计划
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //判断GPS是否正常启动
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            boolean isGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            LogUtils.i("检查GPS位置是否打开 : "+isGPS );
            if (!isGPS) {
                //弹出Dialog引导用户到设置中去设置
                showLocErrorDialog(context, 0);
            } else {
            	locateByDevice();
            }
        } else {
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            	showLocErrorDialog(context, 1);
            }else{
            	locateByDevice();
            }
        }
    }

	/**
	 * The device to reselect and center on after the next refresh.
	 */
	public void setDeviceId(int deviceId) {
		currentDeviceId = deviceId;
	}
	
	/**
	 * Returns true only when it switches to the normal map. Before the map is ready it does
	 * nothing and returns false.
	 */
	protected boolean toggleShowType(){
		if (googleMap!=null) {
			if (mapTypeMode==GoogleMap.MAP_TYPE_SATELLITE) {
				googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				mapTypeMode = GoogleMap.MAP_TYPE_NORMAL;
				return true;
			}else if(mapTypeMode==GoogleMap.MAP_TYPE_NORMAL){
				googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				mapTypeMode = GoogleMap.MAP_TYPE_SATELLITE;
				return false;
			}
		}
		return false;
	}

	/**
	 * Inflated once and reused by the adapter for every marker's window.
	 */
	private void initInfoViews() {
		markInfoView = (ViewGroup) getActivity().getLayoutInflater().inflate(
				R.layout.layout_mark_info_test, null);
		deviceNameView = (TextView) markInfoView
				.findViewById(R.id.tv_device_name);
		deviceStateView = (TextView) markInfoView
				.findViewById(R.id.tv_device_state);
		deviceTimeView = (TextView) markInfoView
				.findViewById(R.id.tv_device_titme);
		deviceAddrView = (TextView) markInfoView
				.findViewById(R.id.tv_device_addr);
		standbyView = (TextView) markInfoView.findViewById(R.id.tv_standby);
		standby1View = (TextView) markInfoView.findViewById(R.id.tv_standby1);
		carInfoView = (ImageView) markInfoView.findViewById(R.id.car_info);
		functionLayout = (LinearLayout) markInfoView.findViewById(R.id.function_text);
		trackingView = (TextView) markInfoView.findViewById(R.id.tracking);
		historyView = (TextView) markInfoView.findViewById(R.id.history);
		settingView = (TextView) markInfoView.findViewById(R.id.setting);
		viewButton = (ImageView) markInfoView.findViewById(R.id.view);
		
		deviceNameView.setVisibility(View.VISIBLE);
		deviceStateView.setVisibility(View.VISIBLE);
		deviceTimeView.setVisibility(View.VISIBLE);
		deviceAddrView.setVisibility(View.VISIBLE);
		carInfoView.setVisibility(View.VISIBLE);
		functionLayout.setVisibility(View.VISIBLE);
		viewButton.setVisibility(View.VISIBLE);
		
		mapWrapper.setPopupViewOnClick(this);
	}

	@Override
	public void viewOnClick(int viewId) {
		switch (viewId) {
		case R.id.car_info:
			startTargetActivity(CarInfoActivity.class);
			break;

		case R.id.tv_device_addr:
			String address = deviceAddrView.getText().toString().trim();
			if (address.equals(getString(R.string.get_address))) {
				PathMap infoWapper = new PathMap(selectedInfoJson);
				double lat = Double.parseDouble(infoWapper.getString("oLat"));
				double lng = Double.parseDouble(infoWapper.getString("oLng"));
				// The fetched address is written into this marker's snippet, so later windows for
				// it show the address without another request.
				requestAddress(selectedMarker,null, infoWapper, lat, lng);
			}
			break;
		case R.id.tracking:
			startTargetActivity(TrackingGmapActivity.class);
			break;
		case R.id.history:
			startTargetActivity(HistoryTrajectoryGmapActivity.class);
			break;
		case R.id.setting:
			startTargetActivity(CarAlarmSettingActivity.class);
			break;
		default:
			break;
		}
		
	}
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (hidden) {
			autoRefresh = false;	
			messageHandler.removeCallbacks(refreshTask);
		}else{
			autoRefresh = true;
		}
	}
	
	protected boolean isInfoWindow() {
		return selectedMarker != null?selectedMarker.isInfoWindowShown():false;
	}
	
	protected void hideInfoPopup(){
		if (selectedMarker!=null) {
			selectedMarker.hideInfoWindow();
		}
	}
	
	/**
	 * Sends the logged-in user's id and token. Only callers that pass true show the progress
	 * dialog, while timer reloads stay silent.
	 */
	public void initData(boolean isProgressVisible) {
		dataRequest=new DataRequest();
		PathMap params = new PathMap();
		
		User user = SessionStore.loadUser();
		params.put("UserID", user.userId);
		params.put("Token", user.token);
		if(isProgressVisible){
			progressDialog.show();
		}
		
		ResponseCallback callback = new ResponseCallback() {
			@Override
			public void onSuccess(PathMap response) {
				LogUtils.e("请求成功");
				pathMapList.clear();

				List<PathMap> tempList = response.getList("Item",PathMap.class);
				// An empty list is handled as no data: message 1 clears the markers, closes the
				// dialog and schedules the next refresh.
				if(tempList == null || tempList.size() == 0){
					messageHandler.sendEmptyMessage(1);
					return;
				}
				
				pathMapList.addAll(tempList);
				// Passes the work to messageHandler so the map updates on the main thread.
				messageHandler.sendEmptyMessage(0);
			}
			@Override
			public void onError(PathMap errorResponse) {
				messageHandler.sendEmptyMessage(1);
			};
		};
		
		// The tag lets onStop cancel this request through cancelAll.
		dataRequest.getMonitor(params, callback, "GoogleMapFragment", getActivity());
	}

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	Log.e("GoogleMapFragment", "onDestroy*************");
		//取消刷新
		autoRefresh = false;
		messageHandler.removeCallbacks(refreshTask);
    }
	
	/**
	 * 弹出定位设置框
	 */
	public void showLocErrorDialog(final Context context, final int type) {

        String title, content;
        if(type==0){
            title = getString(R.string.open_gps_tip);

            content = getString(R.string.gps_local_msg);
        }else{
            title = getString(R.string.open_location);

            content = getString(R.string.open_location_msg);
        }

        AlertDialog dialog = new AlertDialog(context).build().setTitle(title).setMessage(content);

        dialog.setPositiveButton(getString(R.string.later),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {	
                    	locateByDevice();
                    }
                }).setNegativeButton(getString(R.string.go_settings), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                if(type==0){
                    intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                }else{
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                }
                // NEW_TASK is set on the intent before it is started.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(intent);
                } catch(ActivityNotFoundException e) {
                    // Falls back to the general settings screen when no activity handles the more
                    // specific action.
                    intent.setAction(Settings.ACTION_SETTINGS);
                    try {
                        startActivity(intent);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }).show();

    }
	
	@Override
	public void onLocationChanged(Location location) {
		if(lastLocation!=null){
			lastLocation.setLatitude(location.getLatitude());
			lastLocation.setLongitude(location.getLongitude());
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onProviderDisabled(String provider) {
		
	}
	
	/**
	 * Registers for updates every 5000 ms or after 1 m of movement on the best enabled provider,
	 * refreshes the cached location, then turns polling back on and reloads with the dialog.
	 */
	@Override
	public void onResume() {
		super.onResume();
		//获得最好的定位方式
		String provider = getBestProvider();
		if (provider != null) {
			//监视地理位置变化
			locationManager.requestLocationUpdates(provider, 5000, 1, this);//5秒更新一次
	 	}
		updateLastLocation();
		
		//ajax刷新数据
		autoRefresh = true;
		initData(true);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		Log.e("GoogleMapFragment", "onStop*************");
		//取消刷新
		autoRefresh = false;
		TeldariaApplicaiton.getInstance().cancelAll("GoogleMapFragment");
		messageHandler.removeCallbacks(refreshTask);
		// onResume registers the location updates again.
		locationManager.removeUpdates(this);
		
		
	}

	@Override
	public void onMapReady(GoogleMap gMap) {
		googleMap = gMap;
		mapWrapper.init(googleMap, getActivity());
	       uiSettings = googleMap.getUiSettings();
			uiSettings.setMyLocationButtonEnabled(false);
			uiSettings.setZoomControlsEnabled(true);
			uiSettings.setMapToolbarEnabled(false);
			googleMap.setMyLocationEnabled(true);
			
			googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			
			googleMap.setOnMarkerClickListener(this);
	}
	
	@Override
	public boolean onMarkerClick(Marker marker) {
		selectMarker(marker);
		// Returning false keeps the map's default behavior of centering on the marker and opening
		// its info window.
		return false;
	}
	
	private float firstx, firsty;
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			firstx = x;
			firsty = y;
			break;
		case MotionEvent.ACTION_UP:
			upX = x;
			upY = y;
			Log.i("GoogleMapFragment", "滑动参值 x1="+firstx+"; x2="+upX);
			if(firstx == upX ){
				if (indexToIdMap.size() > 0) {
					if (currentIndex == 1) {
						currentIndex = indexToIdMap.size();
					}else{
						currentIndex = currentIndex - 1;
					}
					getPathMapInfo(indexToIdMap.get(currentIndex - 1));
				}
				return true;	
			}
			
			if (firstx != 0 && firsty != 0) {
				touchCallback.googleLeftOnTouch(firstx, upX);
			}
			return true;
		}
		return true;
	}

	

}
