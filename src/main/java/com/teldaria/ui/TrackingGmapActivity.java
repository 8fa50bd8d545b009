/*
 * Shows one tracked device live on a Google map and polls its position on a timer. onResume
 * requests the track and registers map listeners. The network callback posts the "Item" record to
 * the handler, which moves or creates the car marker, recentres at zoom 10, opens the marker's
 * popup, extends the red track line and calls scheduleRefresh, which posts refreshTask for the
 * next poll. isResumed gates both the callback and refreshTask, and onPause cancels TAG requests
 * and removes refreshTask, so polling runs only in the foreground.
 */
package com.teldaria.ui;

import android.annotation.SuppressLint;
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

import com.teldaria.TeldariaApplicaiton;
import com.teldaria.R;
import com.teldaria.model.User;
import com.teldaria.network.DataRequest;
import com.teldaria.network.PathMap;
import com.teldaria.network.ResponseCallback;
import com.teldaria.util.PrefsHelper;
import com.teldaria.config.account.SessionStore;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressLint("HandlerLeak")
public class TrackingGmapActivity extends GoogleMapBaseActivity implements View.OnClickListener,
                                        GoogleApiClient.ConnectionCallbacks,
                                        GoogleApiClient.OnConnectionFailedListener{
    private RelativeLayout mapContainer;
    private int deviceId;
    private ImageView xunCheButton, moreButton;
    private View titleLayout;
    private ProgressDialog progressDialog;
    private TextView titleText;
    private ImageView backButton;
    /**
     * Latest position record. It is cleared and refilled on each successful poll, and onClick only
     * forwards it once it holds entries.
     */
    PathMap markInfo = new PathMap();
    private Marker carMarker;
    private Polyline trackLine;
    private PolylineOptions trackLineOptions;

    private static String TAG = "TrackingActivity";
    public static final int GET_MONITOR_LIST_SUCC = 0; // 获取监控列表成功
    public static final int GET_LIST_FAIL = 1; // 获取数据失败

    /**
     * Only GET_MONITOR_LIST_SUCC updates the map. GET_LIST_FAIL dismisses the dialog and, while
     * the screen is shown, schedules the next poll.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GET_MONITOR_LIST_SUCC:
                    PathMap gpsInfo = (PathMap) msg.obj;
                    markInfo.clear();
                    markInfo.putAll(gpsInfo);
                    thisOperation = 3;
                    // The first success creates the marker through bAddOverlay with the whole
                    // record. Later polls reuse it, rewriting its position, its snippet as the
                    // record's JSON, and its rotation from course.
                    if (carMarker != null) {
                        LatLng point = new LatLng(Double.valueOf(gpsInfo
                                .getString("oLat")), Double.valueOf(gpsInfo
                                .getString("oLng")));
                        carMarker.setPosition(point);
                        carMarker.setSnippet(gpsInfo.json());
                        carMarker.setRotation(gpsInfo.getInt("course"));
                    } else {
                        carMarker = bAddOverlay(
                                Double.valueOf(gpsInfo.getString("oLat")),
                                Double.valueOf(gpsInfo.getString("oLng")),
                                R.drawable.icons_gz4, gpsInfo, gpsInfo.getInt("course"));
                    }
                    // The zoom is fixed at 10 on every poll, so any zoom the user chose is reset
                    // at each refresh.
                    showLocation(Double.valueOf(gpsInfo.getString("oLat")),
                            Double.valueOf(gpsInfo.getString("oLng")),
                            10.0F);
                    // The popup is driven by the marker, whose snippet was just set to the latest
                    // record.
                    showInfoPopup(carMarker);
                    addTrackPoint(gpsInfo);
                    scheduleRefresh(); //查询下次位置
                    break;
                case GET_LIST_FAIL:
                    if (isResumed) {
                        scheduleRefresh();
                    }
                    break;
                }
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    };
    private boolean firstLoad = true;
    /**
     * Becomes true in onResume and false in onPause. The network callback and refreshTask check
     * it, so no map work or new poll starts while paused.
     */
    private boolean isResumed = false;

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
        addGoogleMapView(mapContainer);
        initInfoPopu();
        initTitleBar();
        readIntentExtras();
    }

    @Override
    public void onConnected(Bundle arg0) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult arg0) {

    }

    @Override
    public void onConnectionSuspended(int arg0) {

    }

    private void initTitleBar() {
        backButton = (ImageView) findViewById(R.id.imag_title_left);
        titleText = (TextView) findViewById(R.id.text_title_center);
        titleLayout = findViewById(R.id.title);

        String fullScreenModel = PrefsHelper.getString(TrackingGmapActivity.this, "_KEY_FULL_SCREEN_MODEL", "2");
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
        // The device id is accepted under "id" or "Id", and stays 0 when both are absent. A
        // missing extra throws NullPointerException, and a non-Integer value throws
        // ClassCastException.
        HashMap<String, Object> devicesMarkInfo = (HashMap<String, Object>)getIntent().getSerializableExtra("markInfo");
        if (devicesMarkInfo.containsKey("id")) {
            deviceId = (Integer)devicesMarkInfo.get("id");
        } else if (devicesMarkInfo.containsKey("Id")) {
            deviceId = (Integer)devicesMarkInfo.get("Id");
        }

        // Created in onCreate so it exists before onResume's first request and before the handler
        // dismisses it.
        progressDialog = new ProgressDialog(this);
    }

    int longClickCount = 0;
    /**
     * Runs five seconds after the first long click and toggles the title bar back.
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

    /**
     * Registers the map listeners once the map is ready and on every later onResume. The
     * long-click listener toggles the title bar, and only the first long click (count 1) queues
     * hideTitleTask.
     */
    private void registerMapListeners() {
        if (mGoogleMap != null) {
            /*注册地图有关的监听，只有注册后，对应的监听才会生效*/
            mGoogleMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
                @Override
                public void onMapLongClick(LatLng latLng) {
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

            mGoogleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition cameraPosition) {

                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.xunche:
                // Taps are ignored until a poll has filled markInfo, so the car-finding screen
                // never receives an empty record.
                if (markInfo != null && markInfo.size() > 0) {
                    Intent intent = new Intent(this, XunCheGMapActivity.class);
                    intent.putExtra("markInfo", markInfo);
                    startActivity(intent);
                }
                break;
            case R.id.img_more2:
                boolean switchedToNormal = toggleShowType();
                moreButton.setSelected(switchedToNormal);
                break;
        }
    }

    public void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            handler.removeCallbacks(refreshTask);
        }
    }

    public void onPause() {
        isResumed = false;
        super.onPause();
        // Cancelling by TAG drops a request still in flight, and removing refreshTask stops the
        // timer while the activity is hidden.
        TeldariaApplicaiton.getInstance().cancelAll(TAG);
        if (handler != null) {
            handler.removeCallbacks(refreshTask);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        super.onMapReady(googleMap);
        registerMapListeners();
    }

    public void onResume() {
        isResumed = true;
        super.onResume();
        // Each resume starts a fresh poll, and only the very first one shows the dialog.
        requestDeviceTrack();
        registerMapListeners();
    }

    private List<LatLng> trackPoints = new ArrayList<>();
    /**
     * Each successful poll appends one point, and the list is never cleared. The line is added
     * once two points exist; after that, setPoints replaces its vertices with the whole list.
     */
    private void addTrackPoint(PathMap gpsInfo) {
        LatLng point = new LatLng(Double.valueOf(gpsInfo.getString("oLat")), Double.valueOf(gpsInfo.getString("oLng")));
        trackPoints.add(point);
        if (trackPoints.size() >= 2) {
            if (trackLine != null) {
                trackLine.setPoints(trackPoints);
            } else {
                trackLineOptions = new PolylineOptions().width(4).color(Color.RED).addAll(trackPoints);
                trackLine = mGoogleMap.addPolyline(trackLineOptions);
            }
        }
    }

    private void scheduleRefresh() {
        // The interval is a number followed by a seconds or minutes unit string, defaulting to 10
        // seconds. The digits before the unit are parsed, so 10 with seconds gives 10000 ms and 2
        // with minutes gives 120000 ms. A value with neither unit schedules nothing.
        String timespace = PrefsHelper.getString(TrackingGmapActivity.this, "_KEY_STRACK_REFRESH_TIMESPACE", "10" + getString(R.string.text_time_unit_second));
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

    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // A task that fires after onPause does nothing, so the chain ends instead of polling
            // in the background.
            if (isResumed) {
                requestDeviceTrack();
            }
        }
    };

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
                // Results that arrive after onPause are dropped, so the handler neither touches
                // the map nor schedules another refresh.
                if (isResumed) {
                    PathMap dataItem = result.get("Item", PathMap.class);
                    Message msg = new Message();
                    msg.what = GET_MONITOR_LIST_SUCC;
                    msg.obj = dataItem;
                    handler.sendMessage(msg);
                }
            }

            @Override
            public void onError(PathMap result) {
                handler.sendEmptyMessage(GET_LIST_FAIL);
            }
        }, TAG, this);
        firstLoad = false;
    }
}
