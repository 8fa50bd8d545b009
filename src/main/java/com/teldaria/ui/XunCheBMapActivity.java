/*
 * Finds the car by planning a driving route on a Baidu map from the current position to the
 * vehicle. onCreate builds the map layout and sets up the title bar. It also reads
 * baiduLat/baiduLng from the intent's "markInfo", starts a RoutePlanSearch driving search and
 * moves the map to the destination. The search answers in onGetDrivingRouteResult, which draws the
 * first route line and zooms to fit. A long press on the map toggles the title bar, and the first
 * long press also schedules a toggle back after 5 seconds.
 */
package com.teldaria.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.route.BikingRouteResult;
import com.baidu.mapapi.search.route.DrivingRoutePlanOption;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.teldaria.R;
import com.teldaria.map.DrivingRouteOverlay;
import com.teldaria.map.WalkingRouteOverlay;
import com.teldaria.util.PrefsHelper;

import java.util.HashMap;

/**
 * 寻车：规划到车辆位置的驾车路线
 */
public class XunCheBMapActivity extends BaiduMapBaseActivity implements
		OnGetRoutePlanResultListener {

	private ImageView backButton;
	private TextView titleText;
	private View titleBar;
	/**
	 * The destination is 0,0 unless markInfo supplies coordinates.
	 */
	private double destLat, destLng;
	private RoutePlanSearch routeSearch;
	private RelativeLayout rootLayout;
	/*
	 * 地图长按次数
	 */
	int clickCount = 0;
	/**
	 * The Handler is created with the activity on the main thread, so hideTitleTask runs on the UI
	 * thread.
	 */
	Handler handler = new Handler();
	/*
	 * 切换标题栏显示的任务
	 */
	Runnable hideTitleTask = new Runnable() {

		@Override
		public void run() {
			// This toggles rather than only hides: it undoes the long press that scheduled it.
			if (titleBar.getVisibility() == View.GONE) {
				titleBar.setVisibility(View.VISIBLE);

			} else if (titleBar.getVisibility() == View.VISIBLE) {
				titleBar.setVisibility(View.GONE);
			}

			// Drops any other pending copy of this task so it does not toggle again.
			handler.removeCallbacks(hideTitleTask);
		}
	};

	private void initTitle() {
		backButton = (ImageView) findViewById(R.id.imag_title_left);
		titleText = (TextView) findViewById(R.id.text_title_center);
		titleBar = findViewById(R.id.title);
		// A missing preference defaults to "2", so the title bar shows unless the value is exactly
		// "1".
		String menuDisMode = PrefsHelper.getString(this,
				"_KEY_FULL_SCREEN_MODEL", "2");
		if (menuDisMode.equals("1")) {
			// 全屏模式
			findViewById(R.id.title).setVisibility(View.GONE);

		} else {
			// 正常模式
			findViewById(R.id.title).setVisibility(View.VISIBLE);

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
		// A null or empty map leaves the destination at 0,0, and the route is still requested.
		if (markInfo != null && markInfo.size() > 0) {
			destLat = (Double) markInfo.get("baiduLat");
			destLng = (Double) markInfo.get("baiduLng");
		}
		// The map is moved to the destination right away with zoom 5f, without waiting for the
		// asynchronous route result.
		planDrivingRoute();
		/* 定位到终点位置 */
		locationLLLocation(destLat, destLng, 5f);

	}

	/*
	 * 监听长时间的点击事件
	 */
	private void setupMapLongClick() {
		setMapLongClick(new MapLongClickCallback() {

			@Override
			public void onLongClick(LatLng latLng) {
				// clickCount is never reset, so only the first long press schedules the 5-second
				// toggle back. For example, press 1 hides the bar and it reappears after 5 s,
				// while press 2 hides it with no timer.
				clickCount++;
				if (titleBar.getVisibility() == View.GONE) {
					titleBar.setVisibility(View.VISIBLE);

				} else if (titleBar.getVisibility() == View.VISIBLE) {
					titleBar.setVisibility(View.GONE);
				}

				if (clickCount < 2) {
					// 5秒隐藏标题
					handler.postDelayed(hideTitleTask, 5000);

				}
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature is called before setContentView, as Android requires for window
		// features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_tracking);
		rootLayout = (RelativeLayout) findViewById(R.id.root_map);
		// Hides the view with id xunche in the shared activity_tracking layout.
		findViewById(R.id.xunche).setVisibility(View.GONE);
		rootMapAddView(rootLayout);
		initTitle();
		initRoute();
	}

	/*
	 * ===============路径规划相关代码============
	 */
	/**
	 * 发起驾车路线规划搜索
	 */
	private void planDrivingRoute() {
		// 初始化搜索模块，注册事件监听,路线搜索实例
		routeSearch = RoutePlanSearch.newInstance();
		routeSearch.setOnGetRoutePlanResultListener(this);
		// The start point is the base class's latitudePosition/longitudePosition as they stand
		// when the search is issued.
		LatLng startLatLng = new LatLng(latitudePosition, longitudePosition);
		LatLng endLatLng = new LatLng(destLat, destLng);
		PlanNode stNode = PlanNode.withLocation(startLatLng);
		PlanNode enNode = PlanNode.withLocation(endLatLng);
		routeSearch.drivingSearch((new DrivingRoutePlanOption())
				.from(stNode).to(enNode));
	}

	/**
	 * 步行规划路线结果回调
	 */
	@Override
	public void onGetWalkingRouteResult(WalkingRouteResult result) {
		if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
			Toast.makeText(this, R.string.sorry_could_not_find_the_result,
					Toast.LENGTH_SHORT).show();
		}
		if (result.error == SearchResult.ERRORNO.AMBIGUOUS_ROURE_ADDR) {
			// 起终点或途经点地址有岐义
			return;
		}
		// Only the first route line is drawn, and the map is zoomed to fit it.
		if (result.error == SearchResult.ERRORNO.NO_ERROR) {
			WalkingRouteOverlay overlay = new WalkingRouteOverlay(bMap);
			overlay.setData(result.getRouteLines().get(0));
			overlay.drawOverlays();
			overlay.zoomToFit();
		}
	}

	/**
	 * 开车规划路线结果回调
	 */
	@Override
	public void onGetDrivingRouteResult(DrivingRouteResult result) {

		DrivingRouteOverlay drivingOverlay = new DrivingRouteOverlay(bMap);
		// With no result or no route lines nothing is drawn; the overlay created above is simply
		// unused.
		if (result == null || result.getRouteLines() == null
				|| result.getRouteLines().size() <= 0) {
			return;
		}
		// The route's markers use the alarm_marker drawable.
		drivingOverlay.setMarkerIcon(R.drawable.alarm_marker);
		drivingOverlay.setData(result.getRouteLines().get(0));
		drivingOverlay.drawOverlays();
		drivingOverlay.zoomToFit();
	}

	/**
	 * This callback and the transit one are required by OnGetRoutePlanResultListener and do
	 * nothing, since only driving searches are issued.
	 */
	@Override
	public void onGetBikingRouteResult(BikingRouteResult result) {
	}

	/**
	 * 公交路线规划结果回调
	 */
	@Override
	public void onGetTransitRouteResult(TransitRouteResult result) {
	}

	@Override
	public void onResume() {
		super.onResume();
		// The long-click listener is set again on every resume.
		setupMapLongClick();
	}


}
