/*
 * Base activity that hosts a Baidu MapView and gives subclasses helpers for adding markers,
 * centring the map, switching between satellite and normal views, toggling traffic, starting a
 * location client, nearby POI searches and reverse geocoding. rootMapAddView must run first,
 * because it inflates the view and sets bMap, which the other helpers use or check. Markers added
 * by bAddOverlay carry a Bundle. Tapping one either shows an InfoWindow built from the PathMap
 * stored under "data", laid out by the static thisOperation mode, or requests details for a POI
 * search result. The four popup actions called from the InfoWindow buttons have empty bodies here,
 * so their behaviour comes from overriding them.
 */
package com.teldaria.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiDetailSearchOption;
import com.baidu.mapapi.search.poi.PoiNearbySearchOption;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.teldaria.R;
import com.teldaria.map.PoiDetailOverlay;
import com.teldaria.network.PathMap;
import com.teldaria.util.DateUtils;
import com.google.android.gms.maps.MapFragment;
import com.lidroid.xutils.util.LogUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * 百度地图作为基础单元,供其它地图使用
 *
 */
public class BaiduMapBaseActivity extends FragmentActivity implements
    BaiduMap.OnMapLongClickListener {

  /**
   * 地图长按事件监听类
   */
  public interface MapLongClickCallback {
    /**
     * Receives the long-pressed map point that onMapLongClick forwards.
     */
    public void onLongClick(LatLng latLng);
  }

  /**
   * 定位SDK核心类
   */
  protected static LocationClient mLocationClient;
  /**
   * 定位监听类
   */
  protected BDLocationListener myListener;
  /**
   * 维度经度位置
   */
  protected static Double latitudePosition = 0.0, longitudePosition = 0.0;

  /**
   * 覆盖物图标
   *
   */
  public BitmapDescriptor bitmap;
  /**
   * 百度地图类对象
   */
  protected BaiduMap bMap;
  /**
   * 百度地图视图
   */
  protected MapView bMapView;
  /**
   * 地图View
   */
  protected MapFragment mapFragment = null;

  /**
   * Set through setMapLongClick. While it is null, long presses do nothing.
   */
  private MapLongClickCallback mapLongClickCallback;

  private int pageNo = 1;
  /**
   * Overwritten with the page count of each successful POI search result.
   */
  private int totalPages = 0;
  protected List<PathMap> list = new ArrayList<PathMap>();

  /**
   * A new instance is made on each poiSearchInstance call. onDestroy destroys the latest one, and
   * taps on POI markers use it to request details.
   */
  private PoiSearch poiSearch;
  /**
   * Rebuilt for every successful POI result. When a tapped marker has no PathMap,
   * markerClickListener treats the tap as a POI tap only if this is non-null.
   */
  private PoiDetailOverlay poiOverlay;
  private List<Overlay> overlays;
  /**
   * popup内容
   */
  private View infoContentView;
  /**
   * 弹出框中数据没有设备名时使用的设备名
   */
  private String popupDevName;
  /**
   * The marker most recently added by bAddOverlay. getMarkeExtraInfo falls back to its Bundle when
   * no popup data has been recorded.
   */
  private Marker lastMarker;
  /**
   * These popup views are looked up again each time showInfoPopup inflates a new window layout.
   * The show*Info methods write into them, so those methods only work after that lookup.
   */
  private TextView deviceNameView;
  private TextView stateView;
  private TextView timeView;
  private TextView addrView;
  private TextView standbyView;
  private TextView standby1View;
  private ImageView carInfoView;
  private LinearLayout functionTextView;
  private TextView trackingView;
  private TextView historyView;
  private TextView settingView;
  /**
   * Attached to each PoiSearch made by poiSearchInstance. Detail lookups are reported as toasts,
   * and nearby-search results are drawn as an overlay.
   */
  OnGetPoiSearchResultListener poiSearchListener = new OnGetPoiSearchResultListener() {

    /**
     * 获取POI详情搜索结果
     */
    @Override
    public void onGetPoiDetailResult(PoiDetailResult result) {
      // Any status other than NO_ERROR shows the not-found toast. Otherwise the POI's name and
      // address appear in a long toast.
      if (result.error != SearchResult.ERRORNO.NO_ERROR) {
        Toast.makeText(BaiduMapBaseActivity.this,
            R.string.sorry_could_not_find_the_result, Toast.LENGTH_SHORT)
            .show();
      } else {
        Toast.makeText(BaiduMapBaseActivity.this,
            result.getName() + ": " + result.getAddress(), Toast.LENGTH_LONG)
            .show();
      }
    }

    /**
     * 获取POI搜索结果
     */
    @Override
    public void onGetPoiResult(PoiResult result) {
      // A null result or RESULT_NOT_FOUND is only logged. Any other error status matches neither
      // check, so nothing is drawn.
      if (result == null
          || result.error == SearchResult.ERRORNO.RESULT_NOT_FOUND) {
        Log.e("MapShowActivity", "" + (result == null ? null : result.error));
        return;
      }

      if (result.error == SearchResult.ERRORNO.NO_ERROR) {
        totalPages = result.getTotalPageNum();
        // A new overlay is built for each result and registered as the map's marker click
        // listener. Its overlay list is copied before setResult, then it draws the markers and
        // zooms the map so they all fit.
        poiOverlay = new PoiDetailOverlay(bMap, poiSearch);
        overlays = new ArrayList<Overlay>();
        overlays.addAll(poiOverlay.getOverlays());
        poiOverlay.setResult(result);
        bMap.setOnMarkerClickListener(poiOverlay);
        poiOverlay.drawOverlays();
        poiOverlay.zoomToFit();

        return;
      }

    }

  };

  /**
   * Traffic layer state that toggleTrafficEnabled flips. It starts off.
   */
  private boolean trafficEnabled = false;
  /**
   * Current base map type. rootMapAddView applies it, and toggleShowType switches it between
   * normal and satellite.
   */
  private int mapShowType = BaiduMap.MAP_TYPE_NORMAL;
  /**
   * Installed by bAddOverlay for markers that carry a Bundle. A PathMap under "data" opens the
   * info popup in the static thisOperation mode. Otherwise, if a POI overlay exists, the Bundle's
   * "index" selects a POI from the current result, so it must fall within that result's list, and
   * a detail search for its uid begins. Returning true marks the tap as handled.
   */
  BaiduMap.OnMarkerClickListener markerClickListener = new BaiduMap.OnMarkerClickListener() {

    @Override
    public boolean onMarkerClick(Marker marker) {
      Bundle bundledata = marker.getExtraInfo();
      if (bundledata != null) {
        PathMap pathMap = (PathMap) bundledata.getSerializable("data");
        if (pathMap != null) {
          showInfoPopup(pathMap, thisOperation);
        } else {
          if (poiOverlay != null) {
            PoiInfo info = poiOverlay.getResult().getAllPoi()
                .get(marker.getExtraInfo().getInt("index"));
            poiSearch
                .searchPoiDetail((new PoiDetailSearchOption()).poiUid(info.uid));
          }
        }
      }
      return true;
    }
  };

  /**
   * popup 里点击事件
   *
   */
  class PopupClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      // Routes the popup's four clickable views by id to the matching popup hook. Any other id
      // does nothing.
      switch (v.getId()) {
      case R.id.car_info:
        popupCarInfo();
        break;
      case R.id.tracking:
        popupTracking();
        break;
      case R.id.history:
        popupHistory();
        break;
      case R.id.setting:
        popupSetting();
        break;
      default:
        break;
      }
    }
  }

  List<LatLng> latLngList = new ArrayList<LatLng>();
  /**
   * The PathMap shown in the latest popup. showInfoPopup and each show*Info method set it, and
   * getMarkeExtraInfo returns it first.
   */
  private PathMap infoData;

  /**
   * Static popup mode that marker taps pass to showInfoPopup: 1 is status, 2 is mileage, 3 is data
   * type. With the default 0, the window still appears but none of its fields are filled, so the
   * layout's own contents show.
   */
  protected static int thisOperation = 0;

  /**
   * 显示设备状态信息
   *
   * @param data
   */
  private void showStatusInfo(final PathMap data) {
    // Expects showInfoPopup to have bound the views. Every view is made visible first, and a line
    // is hidden below only when its data is empty.
    deviceNameView.setVisibility(View.VISIBLE);
    stateView.setVisibility(View.VISIBLE);
    timeView.setVisibility(View.VISIBLE);
    addrView.setVisibility(View.VISIBLE);
    carInfoView.setVisibility(View.VISIBLE);
    infoContentView.setVisibility(View.VISIBLE);
    functionTextView.setVisibility(View.VISIBLE);
    // 设备名称
    String deviceNameLiveState = data.getString("deviceName");
    // When the data has no deviceName, the name given through setPopupInfoDevName is used.
    if (!TextUtils.isEmpty(deviceNameLiveState)) {
      deviceNameView.setText(deviceNameLiveState);
    } else {
      deviceNameView.setText(popupDevName);
    }
    // 车辆状态
    String lStatusVal = data.getString("status");
    String lStatusDtVal = data.getString("stopTime");
    // Known status codes are replaced by localised text followed by the stop time or the speed.
    // For example, "Move" with speed "42" reads as the movement label, then the speed label, then
    // ":42km/h". An unrecognised code is shown as it is, and an empty status hides the state line.
    if (!TextUtils.isEmpty(lStatusVal)) {
      if (lStatusVal.equals("Arrears")) {
        lStatusVal = getString(R.string.car_owe) + "    " + lStatusDtVal;
      } else if (lStatusVal.equals("Move")) {
        lStatusVal = getString(R.string.car_movement) + "    "
            + getString(R.string.car_speed) + ":"
            + data.getString("speed")
            + "km/h";
      } else if (lStatusVal.equals("Stop")) {
        lStatusVal = getString(R.string.car_static) + "    " + lStatusDtVal;
      } else if (lStatusVal.equals("Offline")
          || lStatusVal.equals("LoggedOff")) {
        lStatusVal = getString(R.string.text_car_off_line) + "    "
            + lStatusDtVal;
      }
      stateView.setText(getString(R.string.state) + ": " + lStatusVal);
    } else {
      stateView.setVisibility(View.GONE);
    }
    String dataContext;
    // Without a dataContext key, the standby view keeps its visible state. A value of "1" shows
    // ACC on, any other non-empty value shows ACC off, and an empty value hides the line.
    if (data.containsKey("dataContext")) {
      dataContext = data.getString("dataContext");
      if (!TextUtils.isEmpty(dataContext)) {
        standbyView.setVisibility(View.VISIBLE);
        standbyView
            .setText(getString(R.string.acc_status)
                + ": "
                + (dataContext.equals("1") ? getString(R.string.acc_on)
                    : getString(R.string.acc_off)));
      } else {
        standbyView.setVisibility(View.GONE);
      }
    }
    // 時間
    String lLastUTCDtVal = data.getString("deviceUtcDate");
    // DateUtils.convertTimeZone turns the device time from yyyy/MM/dd HH:mm:ss text into
    // MM-dd-yyyy HH:mm:ss.
    lLastUTCDtVal = DateUtils.convertTimeZone(lLastUTCDtVal,
        "yyyy/MM/dd HH:mm:ss", "MM-dd-yyyy HH:mm:ss");
    timeView.setText(getString(R.string.time) + ": " + lLastUTCDtVal);

    // 地址
    String addressText = data.getString("addr");
    // With no stored address, the view shows the get-address prompt. Tapping it while the prompt
    // is showing starts a reverse geocode from baiduLat and baiduLng, which must parse as doubles.
    // The result is written into both the view and the PathMap, so a later popup for the same data
    // shows the address directly.
    if (TextUtils.isEmpty(addressText)) {
      addrView.setText(R.string.get_address);
    } else {
      addrView.setText(addressText);
    }
    addrView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        if (addrView.getText().toString().trim()
            .equals(getString(R.string.get_address))) {
          getAddressByLocation(addrView, data,
              Double.parseDouble(data.getString("baiduLat")),
              Double.parseDouble(data.getString("baiduLng")));
        }
      }
    });
    infoData = data;

  }

  /**
   * Mileage layout: the state, time, address and two standby views are reused to show speed,
   * single-trip mileage, cumulative mileage, course angle and device time.
   */
  private void showMileageInfo(final PathMap data) {
    deviceNameView.setVisibility(View.VISIBLE);
    stateView.setVisibility(View.VISIBLE);
    timeView.setVisibility(View.VISIBLE);
    addrView.setVisibility(View.VISIBLE);
    standbyView.setVisibility(View.VISIBLE);
    standby1View.setVisibility(View.VISIBLE);
    // 设备名
    String deviceName = data.getString("deviceName");
    if (!TextUtils.isEmpty(deviceName)) {
      deviceNameView.setText(deviceName);
    } else {
      deviceNameView.setText(popupDevName);
    }
    // 速度
    String speed = data.getString("speed");
    stateView.setText(getString(R.string.car_speed) + ":" + speed + "km/h");
    // 单次里程
    double singleMileage = data.getDouble("singleMileage");
    // The "#.00" pattern prints no integer digit for values below 1, so 0.5 formats as ".50". The
    // leading zero is added back, giving "0.50km". A value such as 12.5 formats as "12.50" and
    // gets no prefix.
    DecimalFormat df1 = new DecimalFormat("#.00");
    String singleMileageDft = df1.format(singleMileage);
    String leadingZero = "";
    if (singleMileage < 1) {
      leadingZero = "0";
    }
    timeView.setText(getString(R.string.car_single_mileage) + ":" + leadingZero
        + singleMileageDft + "km");
    // 累計里程
    double distance = data.getDouble("distance");
    DecimalFormat df11 = new DecimalFormat("#.00");
    String dftMileage = df11.format(distance);
    addrView.setText(getString(R.string.car_cumulative_mileage) + ":"
        + dftMileage + "km");
    // 航向角
    int course = data.getInt("course");
    standbyView.setText(getString(R.string.car_course_angle) + ":" + course);
    // 時間
    String lLastUTCDtVal = data.getString("deviceUtcDate");
    lLastUTCDtVal = DateUtils.convertTimeZone(lLastUTCDtVal,
        "yyyy/MM/dd HH:mm:ss", "MM-dd-yyyy HH:mm:ss");
    standby1View
        .setText(getString(R.string.time) + ": " + lLastUTCDtVal);
    infoData = data;
  }

  /**
   * 显示数据类型对应的状态信息
   *
   * @param data
   */
  private void showDataTypeInfo(final PathMap data) {
    // Only four views are made visible here, and the time line has no label, unlike
    // showStatusInfo.
    deviceNameView.setVisibility(View.VISIBLE);
    stateView.setVisibility(View.VISIBLE);
    timeView.setVisibility(View.VISIBLE);
    addrView.setVisibility(View.VISIBLE);
    // 设备名
    String deviceNameLiveState = data.getString("deviceName");
    if (!TextUtils.isEmpty(deviceNameLiveState)) {
      deviceNameView.setText(deviceNameLiveState);
    } else {
      deviceNameView.setText(popupDevName);
    }
    // 状态
    String lStatusVal = data.getString("stopTime");
    // dataType 1 with a positive speed reads as moving with that speed, and dataType 1 with zero
    // speed as static plus stopTime. Any other dataType reads as offline plus stopTime. With no
    // dataType key, the state view keeps the layout's text.
    if (data.containsKey("dataType")) {
      if (data.getInt("dataType") == 1) {
        if (data.getInt("speed") > 0) {
          lStatusVal = getString(R.string.car_movement) + "      "
              + getString(R.string.car_speed) + ":"
              + data.getString("speed")
              + "km/h";
        } else {
          lStatusVal = getString(R.string.car_static) + "      " + lStatusVal;
        }
        stateView.setText(getString(R.string.state) + ": " + lStatusVal);
      } else {
        lStatusVal = getString(R.string.text_car_off_line) + "      "
            + lStatusVal;
        stateView.setText(getString(R.string.state) + ": " + lStatusVal);
      }
    }

    // 時間
    String lLastUTCDtVal = data.getString("deviceUtcDate");
    lLastUTCDtVal = DateUtils.convertTimeZone(lLastUTCDtVal,
        "yyyy/MM/dd HH:mm:ss", "MM-dd-yyyy HH:mm:ss");
    timeView.setText(lLastUTCDtVal);
    String dataContext;
    if (data.containsKey("dataContext")) {
      dataContext = data.getString("dataContext");
      if (!TextUtils.isEmpty(dataContext)) {
        standbyView.setVisibility(View.VISIBLE);
        standbyView
            .setText(getString(R.string.acc_status)
                + ": "
                + (dataContext.equals("1") ? getString(R.string.acc_on)
                    : getString(R.string.acc_off)));
      } else {
        standbyView.setVisibility(View.GONE);
      }
    }
    // 地址
    String addressText = data.getString("addr");
    if (TextUtils.isEmpty(addressText)) {
      addrView.setText(R.string.get_address);
    } else {
      addrView.setText(addressText);
    }
    // The same tap-to-geocode behaviour as in showStatusInfo: the address is fetched only while
    // the prompt text is showing.
    addrView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        if (addrView.getText().toString().trim()
            .equals(getString(R.string.get_address))) {
          getAddressByLocation(addrView, data,
              Double.parseDouble(data.getString("baiduLat")),
              Double.parseDouble(data.getString("baiduLng")));
        }
      }
    });
    infoData = data;
  }

  /**
   * 在百度地图上创建一个覆盖物
   *
   * @param lat
   *        纬度
   * @param lng
   *        经度
   * @param icon
   *        覆盖物对应的图标id
   * @param dire
   *        旋转角度
   * @param info
   *        对应覆盖物的信息
   */
  protected Marker bAddOverlay(final double lat, final double lng,
      final int icon, final float dire, final Bundle info) {
    // Before the map exists nothing is added, and the previous lastMarker, possibly null, is
    // returned. A non-null info Bundle is attached to the marker and makes markerClickListener the
    // map's marker handler, which reads "data" or "index" from it.
    if (bMap != null) {
      LatLng ll = new LatLng(lat,
          lng);

      // The public bitmap field is replaced on each call, so it holds only the latest marker's
      // icon.
      bitmap = BitmapDescriptorFactory
          .fromResource(icon);
      MarkerOptions ooA = new MarkerOptions().position(ll).icon(bitmap)
          .rotate(dire).extraInfo(info);
      lastMarker = (Marker) (bMap.addOverlay(ooA));
      if (info != null) {
        bMap.setOnMarkerClickListener(markerClickListener);
      }
    }
    return lastMarker;
  }

  /**
   * Starts an asynchronous reverse geocode for the point, using a new GeoCoder on each call. On
   * success the address is stored under "addr" in data and shown in addressText. Failures, and any
   * forward-geocode callback, are only logged.
   */
  protected void getAddressByLocation(final TextView addressText,
      final PathMap data, double lat, double lng) {
    // 初始化搜索模块，注册事件监听
    GeoCoder mSearch = GeoCoder.newInstance();
    OnGetGeoCoderResultListener listener = new OnGetGeoCoderResultListener() {

      @Override
      public void onGetGeoCodeResult(GeoCodeResult result) {
        if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
          LogUtils.e("MapShowActivity : " + result);
        } else {
          LogUtils.e("MapShowActivity : " + result.getLocation());
        }
      }

      @Override
      public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
        if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
          LogUtils.e("MapShowActivity : " + result);
        } else {
          data.put("addr", result.getAddress());
          addressText.setText(result.getAddress());
        }
      }
    };
    LatLng ptCenter = new LatLng(lat,lng);
    mSearch.setOnGetGeoCodeResultListener(listener);
    mSearch.reverseGeoCode(new ReverseGeoCodeOption()
        .location(ptCenter));
  }

  /**
   * Returns the latest popup data. Only when none has been recorded does it fall back to the
   * PathMap under "data" in the last marker's Bundle, which may itself be null.
   */
  protected PathMap getMarkeExtraInfo() {
    if (infoData == null && lastMarker != null && lastMarker.getExtraInfo() != null) {
      return (PathMap) (lastMarker.getExtraInfo()
          .getSerializable("data"));
    } else {
      return infoData;
    }
  }

  /**
   * Builds the shared static LocationClient with high-accuracy mode, bd09ll coordinates, a scan
   * span of 0 and GPS on, and asks for address, location description and POI list. It registers
   * LocationReceiver to put fixes on the map. The client is not started in this method.
   */
  protected void initLocationBmap() {
    mLocationClient = new LocationClient(this); // 声明LocationClient类
    LocationClientOption option = new LocationClientOption();
    option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
    option.setCoorType("bd09ll");// 坐标类型
    option.setScanSpan(0);
    option.setIsNeedAddress(true);// 需要地址信息
    option.setOpenGps(true);// 使用gps
    option.setLocationNotify(false);
    option.setIsNeedLocationDescribe(true);// 需要位置语义化结果
    option.setIsNeedLocationPoiList(true);// 需要POI结果
    option.setIgnoreKillProcess(false);
    option.SetIgnoreCacheException(false);
    option.setEnableSimulateGps(false);
    mLocationClient.setLocOption(option);
    mLocationClient.registerLocationListener(new LocationReceiver());
  }

  /**
   * Needs bMapView and bMap, as set by rootMapAddView. It turns on the scale and zoom controls, 3D
   * buildings and the my-location layer.
   */
  public void intBmapShow() {
    bMapView.showScaleControl(true);// 展示地图比例尺
    bMapView.showZoomControls(true);// 是否显示地图缩放控件
    bMap.setBuildingsEnabled(true);// 显示3D建筑
    bMap.setMyLocationEnabled(true);// 是否显示当前位置
  }

  /**
   * 百度地图，定位到指定位置
   *
   */
  protected void locationLLLocation(final double lat, final double lng,
      final float intLeve) {
    // Does nothing until the map exists. Otherwise it moves to the point and applies zoom level
    // intLeve in one map status update.
    if (bMap != null && bMapView != null) {
      LatLng ll = new LatLng(lat,lng);
      MapStatusUpdate msu = MapStatusUpdateFactory.newLatLngZoom(ll,
          intLeve);
      if (msu != null) {
        bMap.setMapStatus(msu);
      }
    }
  }

  /**
   * Teardown runs only while the map view still exists. It stops the static location client, turns
   * off the my-location layer, destroys the MapView and the latest PoiSearch. Setting bMapView to
   * null also makes LocationReceiver drop any later fixes.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    if (bMapView != null) {
      if (mLocationClient != null)
        mLocationClient.stop();
      bMap.setMyLocationEnabled(false);
      bMapView.onDestroy();
      bMapView = null;
      if (poiSearch != null)
        poiSearch.destroy();
    }
  }

  /**
   * Registered by rootMapAddView. Long presses reach the callback given to setMapLongClick and are
   * ignored when none is set.
   */
  @Override
  public void onMapLongClick(LatLng latLng) {
    if (mapLongClickCallback != null)
      mapLongClickCallback.onLongClick(latLng);
  }

  @Override
  public void onPause() {
    super.onPause();
    // The MapView follows the activity's pause and resume. The null check covers an activity that
    // never called rootMapAddView.
    if (bMapView != null)
      bMapView.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    if (bMapView != null)
      bMapView.onResume();
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  /**
   * Starts an asynchronous nearby keyword search around latLng within radius metres, for page
   * pageNum at 10 POIs per page. A new PoiSearch replaces the field on each call, and its results
   * arrive in poiSearchListener, which draws them.
   */
  protected void poiSearchInstance(final String keyword, final LatLng latLng,
      final int radius, final int pageNum) {
    // 初始化搜索模块，注册搜索事件监听
    poiSearch = PoiSearch.newInstance();
    poiSearch
        .searchNearby((new PoiNearbySearchOption()) // 百度地图poi搜索，检索附近的poi点
            .keyword(keyword)
            .location(latLng) // 检索的中心点
            .radius(radius) // 单位：米
            .pageNum(pageNum) // 页码
            .pageCapacity(10)); // 每页poi数量
    poiSearch.setOnGetPoiSearchResultListener(poiSearchListener);
  }

  /**
   * Called from the popup's car-info icon. Its body is empty here, so the action only does
   * something when overridden.
   */
  public void popupCarInfo() {

  }

  /**
   * Called from the popup's history button. Its body is empty here.
   */
  public void popupHistory() {

  }

  /**
   * Called from the popup's setting button. Its body is empty here.
   */
  public void popupSetting() {

  }

  /**
   * Called from the popup's tracking button. Its body is empty here.
   */
  public void popupTracking() {

  }

  /**
   * Inflates the MapView, binds bMap and adds the view to viewGroup. This must come before the
   * other map helpers, since most of them skip their work while bMap is null. A tap on empty map
   * closes any open InfoWindow, a tap on a map POI is consumed with no action, the stored map type
   * is reapplied, and long presses go to onMapLongClick.
   */
  protected void rootMapAddView(ViewGroup viewGroup) {
    LogUtils.e("加载百度地图");
    bMapView = (MapView) getLayoutInflater().inflate(R.layout.layout_map_baidu,
        null);
    bMap = bMapView.getMap();
    intBmapShow();
    viewGroup.addView(bMapView);
    bMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
      // 点击空白处
      @Override
      public void onMapClick(LatLng latLng) {
        bMap.hideInfoWindow();
      }

      // 点击poi
      @Override
      public boolean onMapPoiClick(MapPoi poi) {
        return true;
      }

    });
    setMapShowType(mapShowType);
    // 开启默认定位图层
    bMap.setMyLocationConfigeration(new MyLocationConfiguration(
        MyLocationConfiguration.LocationMode.NORMAL, true, null));
    bMap.setOnMapLongClickListener(this);
  }

  public void setMapLongClick(MapLongClickCallback mapClickCallback) {
    mapLongClickCallback = mapClickCallback;
  }

  protected void setMapShowType(final int intMapType) {
    if (bMap != null) {
      bMap.setMapType(intMapType);
    }
  }

  /**
   * Name the popup shows when a PathMap has no deviceName.
   */
  public void setPopupInfoDevName(final String devName) {
    popupDevName = devName;
  }

  /**
   * 设置路况信息显示
   *
   * @param iStatus
   *        true:表示允许,false:表示禁止
   */
  protected void setTrafficEnabled(final boolean iStatus) {
    if (bMap != null)
      bMap.setTrafficEnabled(iStatus);
  }

  /**
   * 可现实的弹出框
   *
   * @param data
   *        设备数据
   * @param operation
   *        1:设备状态, 2:里程, 3:数据类型
   *
   */
  protected void showInfoPopup(final PathMap data, final int operation) {
    // A fresh layout is inflated on each call and every view field is rebound to it, so the
    // show*Info helpers write into the new window. baiduLat and baiduLng must parse as doubles,
    // because they place the window, which is shown with a y offset of -30. Operation values other
    // than 1 to 3 fill no fields.
    infoData = data;
    // 创建InfoWindow展示的view
    View infoPopupView = getLayoutInflater().inflate(R.layout.layout_mark_info,
        null);
    deviceNameView = (TextView) infoPopupView
        .findViewById(R.id.tv_device_name);
    stateView = (TextView) infoPopupView.findViewById(R.id.tv_device_state);
    timeView = (TextView) infoPopupView.findViewById(R.id.tv_device_titme);
    addrView = (TextView) infoPopupView.findViewById(R.id.tv_device_addr);
    standbyView = (TextView) infoPopupView.findViewById(R.id.tv_standby);
    standby1View = (TextView) infoPopupView.findViewById(R.id.tv_standby1);
    carInfoView = (ImageView) infoPopupView.findViewById(R.id.car_info);
    functionTextView = (LinearLayout) infoPopupView
        .findViewById(R.id.function_text);
    trackingView = (TextView) infoPopupView.findViewById(R.id.tracking);
    historyView = (TextView) infoPopupView.findViewById(R.id.history);
    settingView = (TextView) infoPopupView.findViewById(R.id.setting);
    infoContentView = infoPopupView.findViewById(R.id.view);
    // These locals shadow the static latitudePosition and longitudePosition fields, which stay
    // unchanged.
    double latitudePosition = Double.parseDouble(data.getString("baiduLat"));
    double longitudePosition = Double.parseDouble(data.getString("baiduLng"));
    LatLng latLng = new LatLng(latitudePosition, longitudePosition);

    if (operation == 1) {
      showStatusInfo(infoData);
    } else if (operation == 2) {
      showMileageInfo(infoData);
    } else if (operation == 3) {
      showDataTypeInfo(infoData);
    }
    InfoWindow mInfoWindow = new InfoWindow(infoPopupView, latLng, -30);
    // Each clickable view gets its own PopupClickListener, and all of them route through the same
    // id switch.
    trackingView.setOnClickListener(new PopupClickListener());// 跟踪
    historyView.setOnClickListener(new PopupClickListener());// 历史
    settingView.setOnClickListener(new PopupClickListener());// 设置
    carInfoView.setOnClickListener(new PopupClickListener());// 车辆信息
    bMap.showInfoWindow(mInfoWindow);
  }

  /**
   * Switches between normal and satellite, returning true when satellite is now shown. With no
   * map, or when mapShowType holds any other type, nothing changes and false is returned.
   */
  protected boolean toggleShowType() {
    if (bMap != null) {
      if (mapShowType == BaiduMap.MAP_TYPE_NORMAL) {
        setMapShowType(BaiduMap.MAP_TYPE_SATELLITE);
        mapShowType = BaiduMap.MAP_TYPE_SATELLITE;
        return true;
      } else if (mapShowType == BaiduMap.MAP_TYPE_SATELLITE) {
        setMapShowType(BaiduMap.MAP_TYPE_NORMAL);
        mapShowType = BaiduMap.MAP_TYPE_NORMAL;
        return false;
      }
    }
    return false;
  }

  /**
   * The traffic state is flipped and applied only when the map exists. Either way, the current
   * state is returned.
   */
  protected boolean toggleTrafficEnabled() {
    if (bMap != null) {
      trafficEnabled = !trafficEnabled;
      setTrafficEnabled(trafficEnabled);
    }
    return trafficEnabled;
  }

  /**
   * Each fix shows a toast and draws the position on the my-location layer with a fixed direction
   * of 100. It also stores the coordinates in the static latitudePosition and longitudePosition,
   * which all instances share. Fixes that arrive after onDestroy are dropped because bMapView is
   * null by then.
   */
  public class LocationReceiver implements BDLocationListener {

    @Override
    public void onReceiveLocation(BDLocation location) {
      if (location == null || bMapView == null)
        return;

      Toast.makeText(BaiduMapBaseActivity.this, R.string.locate_succeed,
          Toast.LENGTH_LONG).show();

      MyLocationData locData = new MyLocationData.Builder()
          .accuracy(location.getRadius()).direction(100)
          .latitude(location.getLatitude())
          .longitude(location.getLongitude()).build();
      bMap.setMyLocationData(locData);

      latitudePosition = location.getLatitude();
      longitudePosition = location.getLongitude();
    }
  }

}
