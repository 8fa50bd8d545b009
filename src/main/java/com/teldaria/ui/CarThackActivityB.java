/*
 * Shows a Baidu map from the car-track layout with scale and zoom controls enabled, and forwards
 * resume, pause and destroy to the map view. locationLLLocation moves the camera to a point at a
 * fixed zoom of 15.
 */
package com.teldaria.ui;

import android.os.Bundle;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.teldaria.R;
import com.lidroid.xutils.view.annotation.ViewInject;

public class CarThackActivityB extends MainBaseActivitty {

    /**
     * Taken from mapView in onCreate, so locationLLLocation must not run before onCreate.
     */
    BaiduMap baiduMap;
    @ViewInject(R.id.map)
    MapView mapView;

    @Override
    protected String getDiyTitle() { 
        return getResources().getString(R.string.text_car_track);
    }
    
    @Override
    protected int getContentView() {
        return R.layout.activity_car_track ;
    }
    

    /**
     * 定位到指定位置
     * 
     * @param lat
     *            纬度
     * @param lng
     *            经度
     */
    protected void locationLLLocation(double lat, double lng) {
        // Unlike the fragment version, the zoom is always 15 regardless of the current camera.
        LatLng llLocation = new LatLng(lat, lng);
        MapStatusUpdate update = MapStatusUpdateFactory.newLatLngZoom(
                llLocation, 15.0f);

        baiduMap.setMapStatus(update);
    }
    

    @Override
    protected void setConnectChangeReceiver() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        baiduMap = mapView.getMap();
        mapView.showScaleControl(true);
        mapView.showZoomControls(true);
        
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }
}
