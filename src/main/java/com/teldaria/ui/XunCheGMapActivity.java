/*
 * Shows a car's position on a Google map with a straight blue line from the phone's location to it
 * and a marker at each end. onCreate sets up the map view and title bar, and initRoute reads the
 * car's coordinates from the intent's "markInfo" map. onMapReady later adds the long-press
 * handler, draws the line and centres the map on the car. If markInfo is missing or empty, destLat
 * and destLng stay 0 and everything is drawn at 0,0. Long presses and hideTitleTask share the
 * title bar and clickCount.
 */
package com.teldaria.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.teldaria.R;
import com.teldaria.util.PrefsHelper;

import java.util.Arrays;
import java.util.HashMap;

/**
 * 寻车：谷歌地图上画出从手机位置到车辆位置的路线（谷歌地图无路线搜索，画直线）
 */
public class XunCheGMapActivity extends GoogleMapBaseActivity {

	private ImageView backButton;
	private TextView titleText;
	private View titleBar;
	private double destLat, destLng;
	private RelativeLayout rootLayout;
	/*
	 * 地图长按次数
	 */
	int clickCount = 0;
	Handler handler = new Handler();
	/*
	 * 切换标题栏显示的任务
	 */
	Runnable hideTitleTask = new Runnable() {

		@Override
		public void run() {
			// Each run flips the bar's visibility, so the same task can both hide and show it.
			if (titleBar.getVisibility() == View.GONE) {
				titleBar.setVisibility(View.VISIBLE);

			} else if (titleBar.getVisibility() == View.VISIBLE) {
				titleBar.setVisibility(View.GONE);
			}

			// Drops any other pending post of this task, so it cannot flip the bar a second time.
			handler.removeCallbacks(hideTitleTask);
		}
	};

	private void initTitle() {
		backButton = (ImageView) findViewById(R.id.imag_title_left);
		titleText = (TextView) findViewById(R.id.text_title_center);
		titleBar = findViewById(R.id.title);
		String menuDisMode = PrefsHelper.getString(this,
				"_KEY_FULL_SCREEN_MODEL", "2");
		// "1" means full-screen mode with the bar hidden; the default "2", or any other value,
		// shows it.
		if (menuDisMode.equals("1")) {
			// 全屏模式
			titleBar.setVisibility(View.GONE);
		} else {
			// 正常模式
			titleBar.setVisibility(View.VISIBLE);
		}
		backButton.setImageResource(R.drawable.icon_hands);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleText.setText(getString(R.string.looking_for_car));
	}

	private void initRoute() {
		@SuppressWarnings("unchecked")
		HashMap<String, Object> markInfo = (HashMap<String, Object>) getIntent()
				.getSerializableExtra("markInfo");
		if (markInfo != null && markInfo.size() > 0) {
			// String.valueOf lets a coordinate stored as a number or as text parse the same way.
			destLat = Double.parseDouble(String.valueOf(markInfo.get("oLat")));
			destLng = Double.parseDouble(String.valueOf(markInfo.get("oLng")));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_tracking);
		rootLayout = (RelativeLayout) findViewById(R.id.root_map);
		findViewById(R.id.xunche).setVisibility(View.GONE);
		addGoogleMapView(rootLayout);
		initTitle();
		initRoute();
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		super.onMapReady(googleMap);
		/* 长按地图切换标题栏 */
		mGoogleMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
			@Override
			public void onMapLongClick(LatLng latLng) {
				// clickCount only grows, so it counts every long press since the screen opened.
				clickCount++;
				if (titleBar.getVisibility() == View.GONE) {
					titleBar.setVisibility(View.VISIBLE);
				} else if (titleBar.getVisibility() == View.VISIBLE) {
					titleBar.setVisibility(View.GONE);
				}
				// Only the first long press schedules the flip back. For example, if the bar
				// starts hidden, the first press shows it and the task hides it 5000 ms later;
				// later presses only toggle it.
				if (clickCount < 2) {
					// 5秒隐藏标题
					handler.postDelayed(hideTitleTask, 5000);
				}
			}
		});
		// drawRoute reads destLat and destLng, so initRoute must have run in onCreate first;
		// showLocation then centres on the car at zoom 5.
		drawRoute();
		/* 定位到终点位置 */
		showLocation(destLat, destLng, 5f);
	}

	/**
	 * 画出从手机位置到车辆位置的路线，两端加标记
	 */
	private void drawRoute() {
		// Without a phone location there is no start point, so the user gets a toast and only the
		// car's marker is drawn.
		if (mLocation == null) {
			Toast.makeText(this, R.string.sorry_could_not_find_the_result,
					Toast.LENGTH_SHORT).show();
			bAddOverlay(destLat, destLng, R.drawable.alarm_marker, null, 0f);
			return;
		}
		LatLng startLatLng = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
		LatLng endLatLng = new LatLng(destLat, destLng);
		// With just two points the polyline is a single straight segment, not a road route.
		mGoogleMap.addPolyline(new PolylineOptions().width(8).color(Color.BLUE)
				.addAll(Arrays.asList(startLatLng, endLatLng)));
		bAddOverlay(startLatLng.latitude, startLatLng.longitude, R.drawable.alarm_marker, null, 0f);
		bAddOverlay(destLat, destLng, R.drawable.alarm_marker, null, 0f);
	}
}
