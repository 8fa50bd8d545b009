/*
 * Shows the user's monitored vehicles as markers on a Baidu map and reloads them on a timer.
 * initData sends a request with the session user's credentials, and its callback fills the
 * inherited list and posts a message to handler. The handler reuses or creates markers, records
 * device ids in pathMapIds by display order, centres the map, opens the info popup, and then
 * schedules the next reload through refreshRunnable. Lifecycle methods switch refreshEnabled and
 * remove pending callbacks, which decides whether the polling chain continues. The left button's
 * touch handler and map_btnright move currentIndex backward and forward through pathMapIds, and
 * the popup actions open detail activities with the selected marker's extra info.
 */
package com.teldaria.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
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
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.model.LatLng;
import com.teldaria.TeldariaApplicaiton;
import com.teldaria.R;
import com.teldaria.util.PrefsHelper;
import com.teldaria.config.account.SessionStore;
import com.teldaria.model.User;
import com.teldaria.network.DataRequest;
import com.teldaria.network.PathMap;
import com.teldaria.network.ResponseCallback;
import com.teldaria.widget.AlertDialog;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页（地图）
 */
@SuppressLint({ "ValidFragment", "HandlerLeak", "ClickableViewAccessibility" })
public class HomeBaiduMapFragment extends BaiduMapBaseFragment implements View.OnTouchListener {
    // The injected views stay null until ViewUtils.inject runs in onCreateView. This layout hosts
    // the map view that initMap attaches.
    @ViewInject(R.id.root_map)
    RelativeLayout rootMapLayout;

    // Its selected state mirrors the value returned by toggleTrafficEnabled.
    @ViewInject(R.id.img_traffic)
    ImageView trafficImage;

    @ViewInject(R.id.img_more2)
    ImageView moreImage;

    // Touches on this button go to onTouch: a tap steps to the previous vehicle and a horizontal
    // swipe is passed to listener.
    @ViewInject(R.id.map_btnleft)
    ImageView leftButtonImage;

    // Its background shows the current viewMode.
    @ViewInject(R.id.show_monitor_list_device)
    ImageView monitorListImage;

    // Created lazily on the first initData(true) and reused after that.
    private ProgressDialog progressDialog;

    // Recorded on ACTION_DOWN and compared with the ACTION_UP values in onTouch.
    private float downX;
    private float downY;
    private float upX;
    private float upY;

    // The field is static, so every instance uses the listener passed to the most recent
    // getInstance call.
    private static LeftTouchListener listener;       //滑动监听

    //监控模式: 1 以本机位置为中心, 2 以设备位置为中心
    private int viewMode = 2;
    //是否允许定时刷新
    private boolean refreshEnabled = true;

    // Maps display position to device id, counting only vehicles with a status; for three such
    // vehicles the keys are 0, 1 and 2.
    private SparseArray<Integer> pathMapIds = new SparseArray<>();
    // A 1-based cursor into pathMapIds, so the key actually read is currentIndex - 1.
    private int currentIndex = 1;

    //最近一次加载的设备坐标
    double lastLatitude = 0.0f;
    // After a load, these hold the position of the last vehicle in list that has a status, and the
    // map centres there.
    double lastLongitude = 0.0f;

    private SparseArray<Marker> markers = new SparseArray<>();
    DataRequest requester = null;
    // Markers currently on the map, in the same order as the pathMapIds keys; the handler reuses
    // them by position on the next load.
    List<Marker> markerList = new ArrayList<>();

    // Implemented by the host to receive the start and end x of a swipe on the left button.
    public interface LeftTouchListener {
        void LeftOnTouch(float touchDownX, float touchUpX);
    }

    // Message codes that initData's callback sends to handler.
    public static final int GET_MONITOR_LIST_SUCC = 0;
    public static final int GET_MONITOR_LIST_FAIL = 1;

    /**
     * 处理监控列表请求结果
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GET_MONITOR_LIST_SUCC:
                    // Counts only the vehicles that get a marker, and becomes their key in
                    // pathMapIds.
                    int count = 0;
                    pathMapIds.clear();
                    List<Marker> iconsList = new ArrayList<>();
                    // Whether earlier markers exist decides between updating them in place and
                    // creating new overlays.
                    boolean isEmpty = markerList.isEmpty();
                    int num = !isEmpty ? markerList.size() : 0;
                    try {
                        // list is the inherited collection that onSuccess refilled just before
                        // posting this message.
                        for (int i = 0; i < list.size(); i++) {
                            PathMap pathMap = list.get(i);
                            // A missing or non-numeric coordinate throws, which lands in the catch
                            // below and clears all marker state.
                            double lat = Double.parseDouble(pathMap.getString("baiduLat"));
                            double lon = Double.parseDouble(pathMap.getString("baiduLng"));
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("data", pathMap);
                            String status = pathMap.getString("status");
                            // The course is passed negated as the marker rotation.
                            double course = pathMap.getDouble("course");
                            // Vehicles with an empty status are skipped, so they get no marker, no
                            // pathMapIds entry, and no effect on the last position.
                            if (!TextUtils.isEmpty(status)) {
                                // Gray is the default, so any status other than Move or Stop also
                                // shows gray.
                                int icon = R.drawable.car_gray;

                                if (!TextUtils.isEmpty(status)) {
                                    if (status.equals("Move")) {//运动
                                        icon = R.drawable.car_green;
                                    } else if (status.equals("Stop")) {//停止
                                        icon = R.drawable.car_blue;
                                    } else if (status.equals("Offline")) {//离线
                                        icon = R.drawable.car_gray;
                                    }
                                }

                                Marker marker;
                                if (count < num) {
                                    // Reuses the marker at the same position (counted like the
                                    // pathMapIds keys), replacing its icon, data bundle, position
                                    // and rotation.
                                    marker = markerList.get(count);
                                    marker.setIcon(BitmapDescriptorFactory.fromResource(icon));
                                    marker.setExtraInfo(bundle);
                                    marker.setPosition(new LatLng(lat, lon));
                                    marker.setRotate(-(float) course);
                                } else {
                                    // On the first load, or past the markers that remain, a new
                                    // overlay is created for the vehicle.
                                    marker = bAddOverlay(lat, lon, icon, -(float) course, bundle);
                                }

                                iconsList.add(marker);

                                // Keyed by count rather than i, so skipped vehicles leave no gaps
                                // in the keys.
                                pathMapIds.put(count, pathMap.getInt("id"));
                                count++;

                                lastLatitude = lat;
                                lastLongitude = lon;
                            }
                        }

                        // Markers left over from a longer earlier load come off the map.
                        for (int j = count; j < num; j++) {
                            markerList.get(j).remove();
                        }
                        // The new marker list replaces the old one only after the whole loop
                        // succeeds.
                        markerList.clear();
                        markerList.addAll(iconsList);
                        iconsList.clear();
                    } catch (Exception e) {
                        e.printStackTrace();
                        markerList.clear();
                        iconsList.clear();
                        pathMapIds.clear();
                        if (bMap != null) {
                            markerList.clear();
                            bMap.hideInfoWindow();
                            bMap.clear();
                        }
                    }

                    // Centres at zoom 12 on the last loaded vehicle, or on the stored values if
                    // nothing was loaded.
                    locationLLLocation(lastLatitude, lastLongitude, 12.0f);

                    //车辆信息弹框(气泡框)
                    if (deviceId != 0) {
                        getPathMapInfo(deviceId);//刷新当前显示车辆数据
                    } else {
                        showInfoPopup(list.get(0));
                    }

                    //切换按钮的状态
                    monitorListImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_monitor_by_position));
                    // Every successful load returns the view to device-centred mode 2.
                    viewMode = 2;
                    break;
                case GET_MONITOR_LIST_FAIL:
                    // A failed request empties the ids and the map, but keeps the last stored
                    // coordinates.
                    Toast.makeText(getActivity(), R.string.text_no_data, Toast.LENGTH_SHORT).show(); //没有查询到数据
                    pathMapIds.clear();
                    if (bMap != null) {
                        markerList.clear();
                        bMap.hideInfoWindow();
                        bMap.clear();
                    }
                    break;
                default:
                    break;
            }

            // Runs for both success and failure, so polling continues after a failed request.
            scheduleRefresh();

            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    };

    /**
     * 设置监听器
     */
    public static HomeBaiduMapFragment getInstance(LeftTouchListener onLeftTouchListner) {
        // The fragment takes no arguments; the only input is the listener, which is stored
        // statically.
        HomeBaiduMapFragment fragment = new HomeBaiduMapFragment();
        listener = onLeftTouchListner;
        return fragment;
    }

    @OnClick({ R.id.show_monitor_list_device, R.id.map_btnright, R.id.img_traffic, R.id.img_more2 })
    public void OnClick(View view) {
        switch (view.getId()) {
            case R.id.img_more2://显示/隐藏类型
                toggleShowType();
                break;
            case R.id.map_btnright: //车辆信息弹出框中 右切换
                // Steps forward with wrap-around; for example, with 3 ids and currentIndex 3 it
                // goes to 1 and reads key 0. A currentIndex left past the end by a reload with
                // fewer vehicles wraps the same way.
                if (pathMapIds.size() > 0) {
                    if (currentIndex >= pathMapIds.size()) {
                        currentIndex = 1;
                    } else {
                        currentIndex++;
                    }
                    // The get may return null for a missing key, which is why the null check
                    // guards the lookup.
                    Integer id = pathMapIds.get(currentIndex - 1);
                    if (id != null) {
                        getPathMapInfo(id);
                    }
                }
                break;
            case R.id.img_traffic://路况
                // toggleTrafficEnabled returns the new traffic-layer state.
                boolean selected = toggleTrafficEnabled();
                //切换按钮背景
                trafficImage.setSelected(selected);
                break;
            case R.id.show_monitor_list_device://切换监控模式
                // From own-location mode 1, the map returns to the last loaded vehicle at the
                // closer zoom of 15.
                if (1 == viewMode) {//切回设备位置
                    monitorListImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_monitor_by_position));
                    viewMode = 2;
                    locationLLLocation(lastLatitude, lastLongitude, 15.0f);
                } else if (2 == viewMode) {//定位本机位置
                    Toast.makeText(getActivity(), R.string.start_location, Toast.LENGTH_LONG).show();
                    // From device mode 2, it first checks location availability before switching
                    // to mode 1.
                    checkLocationAndLocate(monitorListImage.getContext());
                }
                break;
        }
    }

    /**
     * 1.根据id获取车辆信息，地图显示此车辆信息
     */
    public void getPathMapInfo(int id) {
        // Scans list for the matching id, centres the map on that vehicle at the current zoom,
        // shows its popup and remembers it in deviceId. Parse errors, or a null bMap, are
        // swallowed by the catch.
        try {
            for (PathMap pathMap : list) {
                if (id == pathMap.getInt("id")) {
                    //设置地图的缩放级别 和 缩放的中心点
                    locationLLLocation(Double.parseDouble(pathMap.getString("baiduLat")),
                            Double.parseDouble(pathMap.getString("baiduLng")), bMap.getMapStatus().zoom);
                    showInfoPopup(pathMap);
                    deviceId = id;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 2.加载地图数据
     */
    public void initData(boolean isProgressDialog) {
        // Each call creates a new DataRequest.
        requester = new DataRequest();
        PathMap params = new PathMap();
        // Only calls that ask for it show the dialog: onResume passes true and the timer passes
        // false.
        if (isProgressDialog) {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(getActivity());
            }
            progressDialog.show();
        }

        // The request carries the stored user's id and token.
        User user = SessionStore.loadUser();
        params.put("UserID", user.userId);
        params.put("Token", user.token);

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(PathMap response) {
                LogUtils.e("请求成功");
                // With a missing or empty Item array, list is left empty and handler takes it as a
                // failed load, so the map is emptied, the dialog closes and polling goes on.
                list.clear();
                List<PathMap> data = response.getList("Item", PathMap.class);
                if (data == null || data.size() == 0) {
                    handler.sendEmptyMessage(GET_MONITOR_LIST_FAIL);
                    return;
                }

                list.addAll(data);
                // Hands the result to handler so the marker work runs on the thread where the
                // handler was created.
                handler.sendEmptyMessage(GET_MONITOR_LIST_SUCC);
            }

            @Override
            public void onError(PathMap response) {
                handler.sendEmptyMessage(GET_MONITOR_LIST_FAIL);
            }
        };
        // This tag is what onStop and onTouch pass to cancelAll to drop in-flight requests.
        requester.getMonitor(params, callback, "HomeBaiduMapFragment", getActivity());
    }

    /**
     * 按设置的刷新间隔安排下一次刷新
     */
    private void scheduleRefresh() {
        // The stored interval is a number followed by a localised unit string, defaulting to 10
        // seconds. For example, 30 with the seconds unit gives 30000 ms and 2 with the minutes
        // unit gives 120000 ms. A value with neither unit schedules nothing.
        String refreshTimespace = PrefsHelper.getString(getActivity(),
                "_KEY_MONITOR_REFRESH_TIMESPACE",
                "10" + getString(R.string.text_time_unit_second));
        if (refreshTimespace.contains(getString(R.string.text_time_unit_second))) {
            // Integer.valueOf throws if the text before the unit is not a number.
            int timespace = Integer.valueOf(refreshTimespace.substring(0, refreshTimespace
                    .indexOf(getString(R.string.text_time_unit_second))));

            handler.postDelayed(refreshRunnable, timespace * 1000);
        } else if (refreshTimespace.contains(getString(R.string.text_time_unit_min))) {
            int timespace = Integer.valueOf(refreshTimespace.substring(0, refreshTimespace
                    .indexOf(getString(R.string.text_time_unit_min))));
            handler.postDelayed(refreshRunnable, timespace * 60 * 1000);
        }
    }

    // When refreshEnabled is false the run does nothing and schedules nothing, so the chain stops
    // until something calls initData or scheduleRefresh again.
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (refreshEnabled) {
                initData(false);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with the activity's inflater and no parent, so the layout's own root params are
        // not applied against the container.
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_home, null);
        ViewUtils.inject(this, view);

        //调整按钮的上边距
        RelativeLayout.LayoutParams broadLp = (RelativeLayout.LayoutParams) moreImage.getLayoutParams();
        // Halves the top margin of the more button and keeps the other margins.
        broadLp.setMargins(broadLp.leftMargin, broadLp.topMargin / 2, broadLp.rightMargin, broadLp.bottomMargin);
        moreImage.setLayoutParams(broadLp);

        initMap();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Also removes any pending reload so a destroyed view is not refreshed.
        refreshEnabled = false;

        if (handler != null) {
            handler.removeCallbacks(refreshRunnable);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // When the fragment is hidden, the pending reload is removed and refreshing is disabled;
        // when it is shown, refreshing is enabled.
        if (hidden) {
            handler.removeCallbacks(refreshRunnable);
            refreshEnabled = false;
        } else {
            refreshEnabled = true;
        }
    }

    @SuppressLint("NewApi")
    private void initMap() {
        // Left button touches are handled by onTouch below.
        leftButtonImage.setOnTouchListener(this);
        rootMapAddView(rootMapLayout);

        // The base-class setup must run before the next lines, which use bMapView, bMap and
        // mLocationClient.
        initLocationBmap(true);

        bMapView.setActivated(true);
        bMap.setMyLocationEnabled(true);
        mLocationClient.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume starts a new polling chain with a visible progress dialog.
        refreshEnabled = true;
        //请求后台 地图数据信息
        initData(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        refreshEnabled = false;
        // Cancels in-flight requests carrying this fragment's tag and the pending reload.
        TeldariaApplicaiton.getInstance().cancelAll("HomeBaiduMapFragment");
        handler.removeCallbacks(refreshRunnable);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float currentX = event.getX();
        float currentY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = currentX;
                downY = currentY;
                break;
            case MotionEvent.ACTION_UP:
                upX = currentX;
                upY = currentY;
                Log.i("HomeBaiduMapFragment", "滑动参值 x1=" + downX + "; x2=" + upX);
                // Exactly equal down and up x counts as a tap and steps backward with wrap-around;
                // for example, with 3 ids and currentIndex 1 it goes to 3 and reads key 2. A
                // currentIndex left past the end by a reload with fewer vehicles goes to the last.
                if (downX == upX) {//点击: 上一辆车
                    if (pathMapIds.size() > 0) {
                        if (currentIndex == 1 || currentIndex > pathMapIds.size()) {
                            currentIndex = pathMapIds.size();
                        } else {
                            currentIndex--;
                        }

                        //获取车辆信息，地图显示此车信息
                        getPathMapInfo(pathMapIds.get(currentIndex - 1));

                        // Drops any in-flight reload and restarts the refresh interval from this
                        // tap.
                        TeldariaApplicaiton.getInstance().cancelAll("HomeBaiduMapFragment");
                        handler.removeCallbacks(refreshRunnable);
                        scheduleRefresh();
                    }
                } else if (downX != 0 && downY != 0) {
                    listener.LeftOnTouch(downX, upX);     //滑动交给监听器处理
                }
                break;
        }

        // Returning true consumes every event, so the button receives the full gesture and no
        // click of its own.
        return true;
    }

    @Override
    public void popupCarInfo() {
        super.popupCarInfo();

        Intent intent = new Intent(getActivity(), CarInfoActivity.class);
        intent.putExtra("markInfo", getMarkeExtraInfo());
        startActivity(intent);
    }

    @Override
    public void popupHistory() {
        super.popupHistory();

        Intent intent = new Intent(getActivity(), HistoryTrajectoryBmapActivity.class);
        intent.putExtra("markInfo", getMarkeExtraInfo());
        startActivity(intent);
    }

    @Override
    public void popupSetting() {
        super.popupSetting();

        Intent intent = new Intent(getActivity(), CarAlarmSettingActivity.class);
        intent.putExtra("markInfo", getMarkeExtraInfo());
        startActivity(intent);
    }

    @Override
    public void popupTracking() {
        super.popupTracking();

        Intent intent = new Intent(getActivity(), TrackingBmapActivity.class);
        intent.putExtra("markInfo", getMarkeExtraInfo());
        startActivity(intent);
    }


    /**
     * 切换到本机定位模式
     */
    private void switchToDeviceMode() {
        //改变监控模式
        monitorListImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_monitor_by_device));
        // Mode 1 centres on the device's own location and shows the location layer.
        viewMode = 1;
        //开始定位,并确定定位图标
        if (latitudePosition > 0.0f && longitudePosition > 0.0f) {
            locationLLLocation(latitudePosition, longitudePosition, 19.0f);
        }
        // NORMAL mode with the direction shown and the default location icon.
        bMap.setMyLocationConfigeration(new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, true, null));
    }

    private void checkLocationAndLocate(Context context) {
        // On API 23 and above, an off GPS provider shows the type 0 dialog instead of switching;
        // on lower versions it switches directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            LogUtils.i("检查GPS位置是否打开 : " + gps);
            if (!gps) {
                showLocErrorDialog(context, 0);
            } else {
                switchToDeviceMode();
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                showLocErrorDialog(context, 1);
            } else {
                switchToDeviceMode();
            }
        }
    }

    /**
     * 定位异常时候弹框提示
     * @param type 0是位置没有打开的提示， 1是位置权限没打开的提示
     */
    public void showLocErrorDialog(Context context, final int type) {
        // Type 0 points to the location source settings and any other type points to this app's
        // details page. Choosing later still switches to own-location mode.
        AlertDialog alert = new AlertDialog(context).build()
                .setTitle(type == 0 ? getString(R.string.open_gps_tip) : getString(R.string.open_location))
                .setMessage(type == 0 ? getString(R.string.gps_local_msg) : getString(R.string.open_location_msg))
                .setPositiveButton(getString(R.string.later), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        switchToDeviceMode();
                    }
                }).setNegativeButton(getString(R.string.go_settings), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        if (type == 0) {
                            intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        } else {
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        }

                        // NEW_TASK lets the settings screen start as its own task.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            intent.setAction(Settings.ACTION_SETTINGS);
                            try {
                                startActivity(intent);
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                });
        alert.show();
    }
}
