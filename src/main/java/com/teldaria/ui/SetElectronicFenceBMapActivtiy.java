/*
 * Map screen for creating or editing a circular geofence for a device. Intent extras choose add or
 * edit mode, and the screen then loads either the device's position or the stored fence, centers
 * the map on it and sizes the shadow circle. The seek bar and the plus/minus buttons change the
 * radius in 100 m steps, kept at 200 m or more, with currentRadius shared with the map-status
 * listener. Saving asks for a name, converts the on-screen circle center from Baidu to GPS
 * coordinates and posts it. Network callbacks report back through handler messages 0 (saved), 1
 * (failed) and 2 (data loaded).
 */
package com.teldaria.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.model.LatLng;
import com.teldaria.R;
import com.teldaria.config.account.SessionStore;
import com.teldaria.model.User;
import com.teldaria.network.DataRequest;
import com.teldaria.network.FenceApi;
import com.teldaria.network.PathMap;
import com.teldaria.network.ResponseCallback;
import com.teldaria.util.PrefsHelper;
import com.teldaria.widget.CoordinateConverter;
import com.teldaria.widget.NiftyDialogBuilder;

/**
 * @ClassName: SetElectronicFenceBMapActivtiy
 * Description: 带阴影的设置和修改电子围栏
*/
public class SetElectronicFenceBMapActivtiy extends ElectronicShadowBMapActivity implements View.OnClickListener,SeekBar.OnSeekBarChangeListener {
	
 	private	RelativeLayout rootLayout;
	private ImageView  backButton;
	private TextView  titleView;
	private ImageView reduceButton;
	private SeekBar seekBar;
	private ImageView increaseButton;
	private Button setelctronicButton;
 
	private static String TAG = "TrackingActivity";

	private User user;
	private FenceApi fenceHttp;
	private ProgressDialog progressDialog;
	private int deviceId;
	private int geofenceId;
	private boolean  isAdd;
	 /**
	  * Converts a Baidu map point to GPS for sending to the server.
	  */
	 private CoordinateConverter.LatLngPoint toGpsCoordinate(LatLng latLng) {
		return CoordinateConverter.baiduToGps(new CoordinateConverter.LatLngPoint(latLng.latitude, latLng.longitude));
	}
	
	/**
	 * Reads the mode and ids from the intent, defaulting to add mode with ids of 0, creates the
	 * session, client and progress dialog, then starts the load.
	 */
	private void readIntentAndLoad() {
		Intent intent = getIntent();
		isAdd = intent.getBooleanExtra("ISADD", true);
		deviceId = intent.getIntExtra("DEVICEID", 0);
		geofenceId = intent.getIntExtra("GEOFENCEID", 0);
		user = SessionStore.loadUser();
		fenceHttp = new FenceApi();
		progressDialog = new ProgressDialog(this);
		loadFenceData();
	}
	
	/**
	 * Message 2 picks the center and radius. In add mode, the radius comes from a saved preference
	 * (default "200") and the Baidu coordinates are used as sent. In edit mode, the stored radius
	 * is used and the GPS coordinates are converted to Baidu.
	 */
	private Handler handler = new Handler(){
		@Override public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: 
				progressDialog.dismiss();
				Toast.makeText(SetElectronicFenceBMapActivtiy.this, R.string.set_success, Toast.LENGTH_SHORT).show();
				finish();
			case 1: 
				progressDialog.dismiss();
				break;
			case 2://load data
				PathMap item = (PathMap) msg.obj;
				float radius;
				double lat;
				double lng;
				if(isAdd){
					radius = Float.parseFloat(PrefsHelper.getString(SetElectronicFenceBMapActivtiy.this, "_KEY_FENCE_RADIUS", "200"));
					lat = Double.valueOf(item.getString("baiduLat"));
					lng = Double.valueOf(item.getString("baiduLng"));
				}else{
					radius = Float.parseFloat(item.getString("_Radius"));
					double gpsLat = Double.valueOf(item.getString("_Latitude"));
					double gpsLng = Double.valueOf(item.getString("_Longitude"));
					LatLng gpsLocation = new LatLng(gpsLat,gpsLng);
					CoordinateConverter.LatLngPoint point = toBaiduCoordinate(gpsLocation);
					lat = point.lat;
					lng = point.lng;
				}
				showFence(lat,lng,radius);
				progressDialog.dismiss();
				break;
			default:break;
			}
		}
	};
	
	/**
	 * Radius in meters most recently set by the seek bar or by showFence; the map listener uses it
	 * to redraw after panning or zooming.
	 */
	private float currentRadius = 0;
	
	/**
	 * Centers the map at the current zoom and draws the circle when a map status is available. It
	 * also syncs the shadow and seek bar once the map finishes loading, because the meter-to-pixel
	 * conversion depends on the loaded map.
	 */
	private void showFence(double lat,double lng, float radius) {
		MapStatus mapStatus = bMap.getMapStatus();
		if(mapStatus != null){
			locationLLLocation(lat, lng,mapStatus.zoom);
			addCircleOptions(new LatLng(lat,lng),radius);
		}
		
		bMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
			@Override
			public void onMapLoaded() {
				centerShadow.setparcelArea((int) radius);
				seekBar.setProgress((int) radius);
				centerShadow.setShadowRadius(meterToPixels(bMap, radius));
			}
		});
		currentRadius = radius;
		watchMapStatus(radius);
	}
	
	 /**
	  * Recomputes the shadow's pixel radius after every pan or zoom, since meters per pixel change
	  * with zoom. The user's currentRadius is used if it differs from the loaded radius.
	  */
	 private void watchMapStatus(final float radius) {
		bMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
			@Override
			public void onMapStatusChangeStart(MapStatus arg0) {
			}
			
			@Override
			public void onMapStatusChangeFinish(MapStatus arg0) {
				if(currentRadius == radius){
					centerShadow.setShadowRadius(meterToPixels(bMap, radius));
					centerShadow.setparcelArea((int) radius);
					seekBar.setProgress((int) radius);
				}else{
					centerShadow.setShadowRadius(meterToPixels(bMap, currentRadius));
					centerShadow.setparcelArea((int) currentRadius);
					seekBar.setProgress((int) currentRadius);
				}
			}
			
			@Override
			public void onMapStatusChange(MapStatus arg0) {
			}
		});
	}
	
	/**
	 * Reads the shadow center's screen point as a map position, converts it to GPS, and sends
	 * GeofenceID 0 in add mode or the existing id in edit mode. The name is used for both name and
	 * description, and the radius comes from the shadow's parcel area.
	 */
	private void saveFence(String name){
		progressDialog.show();
		CoordinateConverter.LatLngPoint gps = toGpsCoordinate(getfromScreenLocation(bMap, centerShadow.getcircleCenter()));
		PathMap pathMap = new PathMap();
		pathMap.put("DeviceID", deviceId);
		pathMap.put("Token", user.token);
		if(isAdd){
			pathMap.put("GeofenceID", 0);
		}else{
			pathMap.put("GeofenceID", geofenceId);
		}
		pathMap.put("GeofenceName", name);
		pathMap.put("GeofenceDesc", name);
		pathMap.put("GeofenceRadius", centerShadow.getParcelArea());
		pathMap.put("GeofenceLat", gps.lat);
		pathMap.put("GeofenceLng", gps.lng);
		fenceHttp.setGeofence(pathMap, new ResponseCallback() {

			@Override
			public void onError(PathMap item) {
				handler.sendEmptyMessage(1);
			}

			@Override
			public void onSuccess(PathMap object) {
				 handler.sendEmptyMessage(0);
			}
		}, TAG);
	}
	
	 private CoordinateConverter.LatLngPoint toBaiduCoordinate(LatLng latLng) {
		return CoordinateConverter.gpsToBaidu(new CoordinateConverter.LatLngPoint(latLng.latitude, latLng.longitude));
	}
	
	
	
	/**
	 * In add mode, the device's location is queried by DeviceID; in edit mode, the fence is
	 * queried by GeofenceID. Both share one callback that forwards the "Item" map as message 2.
	 */
	private void loadFenceData() {
		progressDialog.show();
		DataRequest dataRequest = new DataRequest();
		PathMap pathMap = new PathMap();
		pathMap.put("Token", user.token);
		if(isAdd){
			pathMap.put("DeviceID",deviceId);
		}else{
			pathMap.put("GeofenceID",geofenceId);
		}
		ResponseCallback requestCallback = new ResponseCallback() {
			@Override
			public void onError(PathMap item) {
				handler.sendEmptyMessage(1);
			}

			@Override
			public void onSuccess(PathMap object) {
			  PathMap item = object.get("Item", PathMap.class);
				Message msg = new Message();
				msg.what = 2;
				msg.obj = item;
				handler.sendMessage(msg);
			}
		};
		if(isAdd){
			dataRequest.getTrack(pathMap, requestCallback, TAG, this);
		}else{
			fenceHttp.getGeofence(pathMap, requestCallback, TAG);
		}
	}
	
	  private void setupTitleBar() {
		 
		backButton.setImageResource(R.drawable.icon_hands);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				finish();
			}
		});
		titleView.setText(R.string.set_electronic_fence);
	}

	/**
	 * The first listener only closes the dialog. The second checks the string from dialog.getInputText(): if
	 * it is non-empty, saveFence runs with it and the dialog closes; otherwise a toast shows and
	 * the dialog stays open.
	 */
	private void showNameDialog(){
	  final NiftyDialogBuilder dialog = new NiftyDialogBuilder(this, R.style.dialog_untran);
	  dialog.withTitle(getString(R.string.geo_fence_name)).withTitleColor("#000000").withDividerColor("#FFFFFF")
	  		.isCancelableOnTouchOutside(true).withMessageColor("#FFFFFFFF").withDialogColor("#FFFFFF").isCancelable(true)
	  		.withDuration(700).withButton1Text(getString(R.string.cancel))
	  		.withButton2Text(getString(R.string.sure))
	  		.setButton1Click(new View.OnClickListener() {
				@Override public void onClick(View v) {
					dialog.dismiss();
				}
			}).setButton2Click(new View.OnClickListener() {
				@Override public void onClick(View v) {
				String txt = dialog.getInputText();
				if(!TextUtils.isEmpty(txt)){
					saveFence(txt);
					dialog.dismiss();
				}else{
					Toast.makeText(SetElectronicFenceBMapActivtiy.this, R.string.geo_fence_name, Toast.LENGTH_SHORT).show();
				}
				}
			}).show();
	}
	
	/**
	 * The buttons change the radius by 100 through setProgress, so onProgressChanged applies its
	 * rounding. Reduce works only above 200 and increase only below 5000, e.g. 300 goes to 200,
	 * and a toast shows at either limit.
	 */
	@Override
	public void onClick(View view) {
		int  radius = centerShadow.getParcelArea();
		switch (view.getId()) {
		case R.id.image_reduce:
			if (radius > 200) {
				seekBar.setProgress(radius - 100);
			} else {
				Toast.makeText(this, R.string.text_radius_of_200_5000_meters, Toast.LENGTH_SHORT)
						.show();
			}
			break;
		case R.id.image_increase:
			if (radius < 5000) {
				seekBar.setProgress(radius + 100);
			} else {
				Toast.makeText(this, R.string.text_radius_of_200_5000_meters, Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.setelectronic_fence:
			showNameDialog();
			break;
		}
	}
	
	/**
	 * Views are bound and listeners attached before readIntentAndLoad, so the seek bar and
	 * shadow exist when the loaded data arrives.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setelectronic_fence_activity);
		rootLayout = (RelativeLayout) findViewById(R.id.root_map);
		backButton = (ImageView)findViewById(R.id.imag_title_left);
		titleView = (TextView)findViewById(R.id.text_title_center);
		reduceButton = (ImageView) findViewById(R.id.image_reduce);
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		increaseButton = (ImageView) findViewById(R.id.image_increase);
		setelctronicButton = (Button) findViewById(R.id.setelectronic_fence);
		addViewGroup(rootLayout);
		bMapView.showZoomControls(false);
		seekBar.setOnSeekBarChangeListener(this);
		reduceButton.setOnClickListener(this);
		increaseButton.setOnClickListener(this);
		setelctronicButton.setOnClickListener(this);
		setupTitleBar();
		readIntentAndLoad();
	}

 
  /**
   * Keeps the radius at a multiple of 100 m with a 200 m floor. Values below 200 become 200,
   * multiples of 100 are used as they are, and other values round to the nearest hundred, e.g.
   * 1249 becomes 1200 and 1250 becomes 1300.
   */
  @Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if (progress < 200) {
			centerShadow.setShadowRadius(meterToPixels(bMap, 200));
			centerShadow.setparcelArea(200);
			currentRadius = 200;
		}else {
		    if(progress % 100 == 0){
				centerShadow.setShadowRadius(meterToPixels(bMap, progress));
				centerShadow.setparcelArea(progress);
				currentRadius = progress;
			}else{
				String radius = String.valueOf(progress);
				// Progress is at least 200 here, so the string has three or more digits and the
				// last two are the remainder to round on.
				String last = radius.substring(radius.length() - 2, radius.length());
			 	radius = radius.substring(0, radius.length() - 2);
			 	int length = Integer.parseInt(radius + "00");
			 	if(Integer.valueOf(last) >= 50){
			 		length += 100;
			 	}
		 		centerShadow.setShadowRadius(meterToPixels(bMap, length));
				centerShadow.setparcelArea(length);
				currentRadius = length;
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

}
