/*
 * Stand-in for Google Maps' Polyline (com.google.android.gms.maps.model): keeps a copy of its
 * points, since the app goes on changing the list it passes.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public class Polyline {

    private List<LatLng> points;

    public Polyline(PolylineOptions options) {
        setPoints(options.points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    public List<LatLng> getPoints() {
        return points;
    }
}
