/*
 * Shows one tracked device live on a Baidu map and polls its position on a timer. onResume calls
 * requestDeviceTrack, and its network callback posts the "Item" record to the handler. The handler
 * moves or creates the car marker, recentres the map, extends the red track line, can run nearby
 * searches, and calls scheduleRefresh. scheduleRefresh posts refreshTask, which requests again.
 * onPause cancels requests tagged with TAG and removes the pending refreshTask, so the loop only
 * restarts on the next onResume.
 */
package com.teldaria.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.teldaria.TeldariaApplicaiton;
import com.teldaria.R;
import com.teldaria.model.User;
import com.teldaria.network.DataRequest;
import com.teldaria.network.PathMap;
import com.teldaria.network.ResponseCallback;
import com.teldaria.util.PrefsHelper;
import com.teldaria.config.account.SessionStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TrackingBmapActivity extends BaiduMapBaseActivity implements View.OnClickListener{
    private RelativeLayout mapContainer;
    private int deviceId;
    private ImageView xunCheButton, moreButton;
    private ProgressDialog progressDialog;
    /**
     * Copy of the latest position record. It is cleared and refilled on each successful poll and
     * sent as the "markInfo" extra when xunche is tapped, and it is empty until the first poll
     * succeeds.
     */
    PathMap markInfo = new PathMap();
    private Marker carMarker;
    private TextView titleText;
    private ImageView backButton;
    private View titleLayout;
    private PolylineOptions trackLineOptions;
    private Polyline trackLine;
    private static String TAG = "TrackingActivity";
    public static final int GET_MONITOR_LIST_SUCC = 0; // 获取监控列表成功
    public static final int GET_LIST_FAIL = 1; // 获取数据失败

    /**
     * Network callbacks hand their results to this main-thread handler as messages. Only
     * GET_MONITOR_LIST_SUCC does map work. GET_LIST_FAIL only schedules the next poll and reaches
     * the dialog dismissal, so one failed poll does not stop live tracking.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case GET_MONITOR_LIST_SUCC:
                    PathMap gpsInfo = (PathMap) msg.obj;
                    markInfo.clear();
                    markInfo.putAll(gpsInfo);
                    Bundle cMarkerData = new Bundle();
                    cMarkerData.putSerializable("data", gpsInfo);
                    // thisOperation is a base-class field passed to showInfoPopup. It is set
                    // before both branches so the popup receives 3 either way.
                    thisOperation = 3;
                    // The first successful poll creates the marker through bAddOverlay. Later
                    // polls reuse it and update its position, icon, rotation and Bundle, so only
                    // one car marker ever exists.
                    if (carMarker != null) {
                        LatLng point = new LatLng(Double.valueOf(gpsInfo
                                .getString("baiduLat")), Double.valueOf(gpsInfo
                                .getString("baiduLng")));
                        carMarker.setPosition(point);
                        carMarker.setIcon(bitmap);
                        carMarker.setExtraInfo(cMarkerData);
                        // The course value is negated before it is used as the marker rotation,
                        // and the create branch negates it the same way.
                        carMarker.setRotate(-gpsInfo.getInt("course"));
                        showInfoPopup(gpsInfo,thisOperation);
                    } else {
                        carMarker = bAddOverlay(
                                Double.valueOf(gpsInfo.getString("baiduLat")),
                                Double.valueOf(gpsInfo.getString("baiduLng")),
                                R.drawable.icons_gz4, -gpsInfo.getInt("course"), cMarkerData);
                        showInfoPopup(gpsInfo,thisOperation);
                    }

                    // Recentring keeps the current zoom, so a zoom the user picked survives every
                    // refresh.
                    MapStatus mapStatus = bMap.getMapStatus();
                    if (mapStatus != null) {
                        locationLLLocation(Double.valueOf(gpsInfo.getString("baiduLat")), Double.valueOf(gpsInfo.getString("baiduLng")), mapStatus.zoom);
                    }
                    // When the interest-dots setting is "1", each poll searches around the map
                    // centre for gas stations, car parks and repair stations, passing the same
                    // 2000 and 0 arguments as the map-status listener.
                    if (interestDotsSetting.equals("1")) {
                        MapStatus ms = bMap.getMapStatus();
                        if (ms != null) {
                            poiSearchInstance(getString(R.string.text_gasstation), ms.target, 2000, 0);
                            poiSearchInstance(getString(R.string.text_carpark), ms.target, 2000, 0);
                            poiSearchInstance(getString(R.string.text_repairstattion), ms.target, 2000, 0);
                        }
                    }
                    showStatusInfo(gpsInfo);
                    // Scheduled once per completed poll, so each poll queues at most one
                    // refreshTask.
                    scheduleRefresh(); //查询下次位置
                    break;
                case GET_LIST_FAIL:
                    scheduleRefresh();
                    break;
                }
            // progressDialog is created in readIntentExtras during onCreate, which runs before any
            // message arrives, so it is non-null here.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    };
    /**
     * Stays true until the first requestDeviceTrack, so only the first request shows the progress
     * dialog and later polls update silently.
     */
    private boolean firstLoad = true;
    private boolean isResumed = true;
    private String interestDotsSetting = "2";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_tracking);
        mapContainer = (RelativeLayout) findViewById(R.id.root_map);
        xunCheButton = (ImageView) findViewById(R.id.xunche);
        moreButton = (ImageView) findViewById(R.id.img_more2);
        moreButton.setVisibility(View.VISIBLE);
        xunCheButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        rootMapAddView(mapContainer);
        initLocationBmap();
        mLocationClient.start();
        initTitleBar();
        readIntentExtras();

    }


    private void initTitleBar() {
        backButton = (ImageView) findViewById(R.id.imag_title_left);
        titleText = (TextView) findViewById(R.id.text_title_center);
        titleLayout = findViewById(R.id.title);

        String fullScreenModel = PrefsHelper.getString(this, "_KEY_FULL_SCREEN_MODEL", "2");
        if (fullScreenModel.equals("1")) {
            titleLayout.setVisibility(View.GONE);
        } else {
            titleLayout.setVisibility(View.VISIBLE);
        }

        backButton.setImageResource(R.drawable.icon_hands);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleText.setText(getString(R.string.text_real_time_track));
    }

    private void readIntentExtras() {
        // The device id is accepted under either "id" or "Id"; with neither key, deviceId stays 0.
        // A missing extra makes containsKey throw NullPointerException, and a value that is not an
        // Integer makes the cast throw ClassCastException.
        HashMap<String, Object> devicesMarkInfo = (HashMap<String, Object>)getIntent().getSerializableExtra("markInfo");
        if (devicesMarkInfo.containsKey("id")) {
            deviceId = (Integer)devicesMarkInfo.get("id");
        } else if (devicesMarkInfo.containsKey("Id")) {
            deviceId = (Integer)devicesMarkInfo.get("Id");
        }

        // The handler and every poll share this one dialog. It is created in onCreate, before
        // onResume first shows it.
        progressDialog = new ProgressDialog(this);
        // Read here so the setting is known before onResume calls setupPoiSearch and before any
        // poll result checks it.
        interestDotsSetting = PrefsHelper.getString(this, "_KEY_INSTEREST_DOTS", "2");
    }


    /**
     * Runs five seconds after the first map long click and flips the title bar back, undoing that
     * click's toggle. removeCallbacks drops any other queued copy.
     */
    Runnable hideTitleTask = new Runnable() {
        @Override
        public void run() {
            if (titleLayout.getVisibility() == View.GONE) {
                titleLayout.setVisibility(View.VISIBLE);
            } else if (titleLayout.getVisibility() == View.VISIBLE) {
                titleLayout.setVisibility(View.GONE);
            }
            handler.removeCallbacks(hideTitleTask);
        }
    };

    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            requestDeviceTrack();
        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.xunche:
                Intent intent = new Intent(this, XunCheBMapActivity.class);
                intent.putExtra("markInfo", markInfo);
                startActivity(intent);
                break;
            case R.id.img_more2:
                boolean isSatellite = toggleShowType();
                moreButton.setSelected(isSatellite);
                break;
        }
    }

    public void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            handler.removeCallbacks(refreshTask);
        }
    }

    /**
     * Cancelling by TAG drops a request still in flight, and removing refreshTask stops the timer.
     * Without both, a result or a new poll could arrive while the activity is in the background.
     */
    public void onPause() {
        isResumed = false;
        super.onPause();
        TeldariaApplicaiton.getInstance().cancelAll(TAG);
        if (handler != null) {
            handler.removeCallbacks(refreshTask);
        }
    }

    int longClickCount = 0;
    public void onResume() {
        isResumed = true;
        super.onResume();
        /*注册地图有关的监听，只有注册后，对应的监听才会生效*/
        setupPoiSearch();
        setupMapLongClick();
        // Each resume starts a new polling chain; onPause removed the previous one's pending task.
        requestDeviceTrack();
    }

    private void setupPoiSearch() {
        if (bMap != null && interestDotsSetting.equals("1")) {
            bMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
                @Override
                public void onMapStatusChangeStart(MapStatus mapStatus) {

                }

                @Override
                public void onMapStatusChange(MapStatus mapStatus) {

                }

                @Override
                public void onMapStatusChangeFinish(MapStatus mapStatus) {
                    poiSearchInstance(getString(R.string.text_gasstation), mapStatus.target, 2000, 0);
                    poiSearchInstance(getString(R.string.text_carpark), mapStatus.target, 2000, 0);
                    poiSearchInstance(getString(R.string.text_repairstattion), mapStatus.target, 2000, 0);
                }
            });
        }
    }

    /**
     * Each successful poll appends one point, and the list is never cleared. The track therefore
     * spans the whole life of this activity.
     */
    private List<LatLng> trackPoints = new ArrayList<>();
    private void showStatusInfo(PathMap gpsInfo) {
        LatLng point = new LatLng(Double.valueOf(gpsInfo.getString("baiduLat")), Double.valueOf(gpsInfo.getString("baiduLng")));
        trackPoints.add(point);
        // A polyline needs two points, so the first poll draws nothing. The second poll creates
        // the overlay, and later polls give it the whole list again; after five polls the line has
        // five vertices.
        if (trackPoints.size() >= 2) {
            if (trackLine != null) {
                trackLine.setPoints(trackPoints);
            } else {
                trackLineOptions = new PolylineOptions().width(4).color(Color.RED).points(trackPoints);
                trackLine = (Polyline)bMap.addOverlay(trackLineOptions);
            }
        }
    }

    /**
     * 监听手势操作
     */
    private void setupMapLongClick() {
        setMapLongClick(new MapLongClickCallback() {
            @Override
            public void onLongClick(LatLng latLng) {
                // Only the first long click (count 1) queues hideTitleTask; later long clicks just
                // toggle the bar. For example, with the bar visible, the first long click hides it
                // and five seconds later hideTitleTask shows it again.
                longClickCount ++;
                if (titleLayout.getVisibility() == View.GONE) {
                    titleLayout.setVisibility(View.VISIBLE);
                } else if (titleLayout.getVisibility() == View.VISIBLE) {
                    titleLayout.setVisibility(View.GONE);
                }
                if (longClickCount < 2) {
                    handler.postDelayed(hideTitleTask, 5000);
                }
            }
        });
    }

    /**
     * 根据用户设置的刷新频率，确定下次刷新设备的时间
     */
    private void scheduleRefresh() {
        // The interval is stored as a number followed by a seconds or minutes unit string, and
        // defaults to 10 seconds. The digits before the unit are parsed: 10 with seconds gives
        // 1000 × 10 = 10000 ms, and 5 with minutes gives 1000 × 60 × 5 = 300000 ms. A value with
        // neither unit schedules nothing, and a non-numeric prefix throws NumberFormatException.
        String timespace = PrefsHelper.getString(this, "_KEY_STRACK_REFRESH_TIMESPACE", "10" + getString(R.string.text_time_unit_second));
        if (timespace.contains(getString(R.string.text_time_unit_second))) {
            int index = timespace.indexOf(getString(R.string.text_time_unit_second));
            int durationTime = Integer.valueOf(timespace.substring(0, index));
            handler.postDelayed(refreshTask, 1000 * durationTime);
        } else if (timespace.contains(getString(R.string.text_time_unit_min))) {
            int index = timespace.indexOf(getString(R.string.text_time_unit_min));
            int durationTime = Integer.valueOf(timespace.substring(0, index));
            handler.postDelayed(refreshTask, 1000 * 60 * durationTime);
        }
    }

    private void requestDeviceTrack() {
        User user = SessionStore.loadUser();
        DataRequest dataRequest = new DataRequest();
        PathMap reqParams = new PathMap();
        reqParams.put("DeviceID", deviceId);
        reqParams.put("Token", user.token);
        if (firstLoad) {
            progressDialog.show();
        }
        dataRequest.getTrack(reqParams, new ResponseCallback() {
            @Override
            public void onSuccess(PathMap result) {
                // The response's "Item" record becomes the message object, so all map changes
                // happen on the handler's thread and not in this callback.
                PathMap dataItem = result.get("Item", PathMap.class);
                Message msg = new Message();
                msg.what = GET_MONITOR_LIST_SUCC;
                msg.obj = dataItem;
                handler.sendMessage(msg);
            }

            @Override
            public void onError(PathMap result) {
                handler.sendEmptyMessage(GET_LIST_FAIL);
            }
        }, TAG, this);
        firstLoad = false;
    }
}
