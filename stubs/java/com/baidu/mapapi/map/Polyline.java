/*
 * Stand-in for the Baidu Map SDK's Polyline (com.baidu.mapapi.map): keeps a copy of its points,
 * since the app goes on changing the list it passes.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class Polyline extends Overlay {

    private List<LatLng> points;

    Polyline(List<LatLng> points) {
        setPoints(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    public List<LatLng> getPoints() {
        return points;
    }
}
