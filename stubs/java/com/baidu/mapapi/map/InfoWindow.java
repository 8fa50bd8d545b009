/*
 * Stand-in for the Baidu Map SDK's InfoWindow (com.baidu.mapapi.map): a view shown over the map at
 * a position; BaiduMap.showInfoWindow puts the view in the map view.
 */
package com.baidu.mapapi.map;

import android.view.View;

import com.baidu.mapapi.model.LatLng;

public class InfoWindow {

    final View view;
    private final LatLng position;
    private final int yOffset;

    public InfoWindow(View view, LatLng position, int yOffset) {
        this.view = view;
        this.position = position;
        this.yOffset = yOffset;
    }

    public View getView() {
        return view;
    }
}
